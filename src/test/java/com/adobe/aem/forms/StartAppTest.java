/*
 * Robolectric tests of how MainActivity starts and how it is left, using the activity and Cordova
 * view that the test base prepares for each test. The start must put the web view inside
 * MainActivity.view, set a fixed user agent, load the bundled launch page in portrait, and
 * register each plugin class under its service name. They also check that starting clears cookies,
 * and that a failed security-provider install shows a dialog or a toast. Back press and the
 * minimizeApp action must both move the task to the back.
 */
package com.adobe.aem.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.adobe.aem.forms.phonegap.plugins.FormUtility;
import com.adobe.aem.forms.phonegap.plugins.LCAccountManager;
import com.adobe.aem.forms.phonegap.plugins.LCChildBrowser;
import com.adobe.aem.forms.phonegap.plugins.LCReachabilityPlugin;
import com.adobe.aem.forms.phonegap.plugins.NativeUtils;
import com.adobe.aem.forms.phonegap.plugins.TaskPinPlugin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Start the app, leave it. */
public class StartAppTest extends AppTestBase {

    @Test
    public void startsCordovaInItsViewAndLoadsTheLaunchUrl() {
        // The cast holds only because this Cordova engine draws into a plain WebView, whose shadow
        // records the last loaded URL.
        WebView web = (WebView) appView.getView();
        assertSame(MainActivity.view, web.getParent());
        assertEquals("Forms-Mobile *", web.getSettings().getUserAgentString());
        assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // A LinkedHashMap keeps insertion order, so the printed plugin list follows the order
        // written here.
        Map<String, Class<?>> services = new LinkedHashMap<>();
        services.put("AndroidKeychainPlugin", LCAccountManager.class);
        services.put("ChildBrowserCommand", LCChildBrowser.class);
        services.put("TaskPinPlugin", TaskPinPlugin.class);
        services.put("FormUtility", FormUtility.class);
        services.put("LCReachabilityPlugin", LCReachabilityPlugin.class);
        services.put("NativeUtils", NativeUtils.class);
        for (Map.Entry<String, Class<?>> service : services.entrySet()) {
            // The key is the assertion message, so a mismatch names the service whose registered
            // plugin is not exactly that class.
            assertSame(service.getKey(), service.getValue(), plugin(service.getKey()).getClass());
        }
        System.out.println("MainActivity loaded " + shadowOf(web).getLastLoadedUrl()
                + " with user agent \"" + web.getSettings().getUserAgentString() + "\"; plugins: " + services.keySet());
    }

    @Test
    public void startClearsStoredCookies() {
        // The cookie is set before a fresh activity is built, so only that start can have removed
        // it.
        CookieManager.getInstance().setCookie("http://127.0.0.1/", "session=1");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Draining the main looper runs whatever the start posted, so the check sees the finished
        // result.
        ShadowLooper.idleMainLooper();
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));
    }

    @Test
    public void failedProviderInstallShowsTheDialogWhoseResultRetriesElseAToast() {
        WebView web = (WebView) appView.getView();
        // Loading a blank page first means the launch URL asserted below proves a reload and not
        // the first load.
        web.loadUrl("about:blank");
        // GoogleApiAvailability counts codes 1 to 3 as user-resolvable, so code 2 must open the
        // error dialog and raise no toast.
        activity.onProviderInstallFailed(2, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        // A RESULT_OK answer to the Play services request is what makes the activity load the
        // launch page again.
        activity.onActivityResult(MainActivity.REQUEST_GOOGLE_PLAY_SERVICES, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());

        dialog.dismiss();
        // Code 9 is not resolvable, so its error string becomes a toast. The latest dialog is
        // still the one dismissed above, because no new dialog opens.
        activity.onProviderInstallFailed(9, null);
        assertEquals("SERVICE_INVALID", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backPressMovesTheTaskToTheBack() {
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void minimizeAppMovesTheTaskToTheBack() throws Exception {
        Calls calls = exec("NativeUtils", "minimizeApp");
        assertTrue(calls.ok());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
