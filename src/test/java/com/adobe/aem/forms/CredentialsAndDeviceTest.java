/*
 * Checks, through the Cordova plugins, how credentials live in a single account of type LCCapture,
 * how the reachability plugin probes a server, and the device utilities for locale, version,
 * restart and saving images. Credential checks read values back through getForKey and also inspect
 * the account directly. Server checks use the base class's local server and its request log, or a
 * closed port for failures.
 */
package com.adobe.aem.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.adobe.aem.forms.common.AuthenticationService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Credentials, server checks, device utilities. */
public class CredentialsAndDeviceTest extends AppTestBase {

    private Account[] accounts() {
        return AccountManager.get(activity).getAccountsByType("LCCapture");
    }

    private String get(String key) throws Exception {
        Calls calls = exec("AndroidKeychainPlugin", "getForKey", key, "LCCapture");
        // Errors come back as "ERROR " plus the message, so one string comparison checks both the
        // status and the text.
        return calls.ok() ? calls.text() : "ERROR " + calls.text();
    }

    @Test
    public void keepsCredentialsInTheAccount() throws Exception {
        exec("AndroidKeychainPlugin", "setForKey", "username", "alice", "LCCapture");
        assertTrue(exec("AndroidKeychainPlugin", "setForKey", "password", "s3cret", "LCCapture").ok());
        exec("AndroidKeychainPlugin", "setForKey", "serverName", "srv", "LCCapture");

        // One account, named after the username.
        assertEquals(1, accounts().length);
        assertEquals("alice", accounts()[0].name);
        // The account's stored password is not the plain text, yet getForKey returns the plain
        // text.
        assertNotEquals("s3cret", AccountManager.get(activity).getPassword(accounts()[0]));
        assertEquals("s3cret", get("password"));
        assertEquals("alice", get("username"));
        assertEquals("srv", get("serverName"));

        assertTrue(exec("AndroidKeychainPlugin", "removeForKey", "username", "LCCapture").ok());
        // Removing the username removes the whole account, so every key then reads as missing.
        assertEquals(0, accounts().length);
        assertEquals("ERROR No credentials stored in keychain", get("username"));
    }

    @Test
    public void withoutAnAccountValuesAreErrors() throws Exception {
        assertEquals("ERROR No credentials stored in keychain", get("password"));
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                exec("AndroidKeychainPlugin", "setForKey", "password", "x", "LCCapture").first().getStatus());
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                exec("AndroidKeychainPlugin", "setForKey", "serverName", "x", "LCCapture").first().getStatus());
        assertEquals(0, accounts().length);
        // Unknown actions answer INVALID_ACTION.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(),
                exec("AndroidKeychainPlugin", "listKeys").first().getStatus());
    }

    @Test
    public void anUnreadableKeyFileGivesErrorsForThePassword() throws Exception {
        // A directory where the key file would go makes storing the password fail, and nothing
        // readable is left behind.
        assertTrue(new File(activity.getFilesDir(), "account.manager").mkdirs());
        exec("AndroidKeychainPlugin", "setForKey", "username", "alice", "LCCapture");
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                exec("AndroidKeychainPlugin", "setForKey", "password", "pw", "LCCapture").first().getStatus());
        assertEquals("ERROR No credentials stored in keychain", get("password"));
    }

    @Test
    public void anotherUsernameReplacesTheAccountAndTheSameOneAfterRemovalAddsItAgain() throws Exception {
        exec("AndroidKeychainPlugin", "setForKey", "username", "alice", "LCCapture");
        // A second username replaces the first: there is still one account, now named bob.
        exec("AndroidKeychainPlugin", "setForKey", "username", "bob", "LCCapture");
        assertEquals(1, accounts().length);
        assertEquals("bob", accounts()[0].name);

        exec("AndroidKeychainPlugin", "removeForKey", "username", "LCCapture");
        // After removal the same name adds a fresh account that accepts a password.
        exec("AndroidKeychainPlugin", "setForKey", "username", "bob", "LCCapture");
        exec("AndroidKeychainPlugin", "setForKey", "password", "pw", "LCCapture");
        assertEquals(1, accounts().length);
        assertEquals("pw", get("password"));
    }

    @Test
    public void authenticationServiceBindsTheAuthenticator() throws Exception {
        IBinder binder = Robolectric.buildService(AuthenticationService.class).create().get().onBind(new Intent());
        // The service's binder must speak the framework's authenticator interface.
        assertEquals("android.accounts.IAccountAuthenticator", binder.getInterfaceDescriptor());
    }

    @Test
    public void hostReachableAsksTheServerUnlessForcedOffline() throws Exception {
        assertEquals("IsReachable", exec("LCReachabilityPlugin", "hostReachable", host).text());
        // The probe is a request for the authentication service WSDL on the given host.
        assertEquals("/soap/services/AuthenticationManagerService?wsdl", requests.get(0));

        exec("LCReachabilityPlugin", "setForceOfflineStatus", "true");
        // When forced offline the answer is Inaccessible without contacting the server, so the
        // request count stays at 1.
        assertEquals("Inaccessible", exec("LCReachabilityPlugin", "hostReachable", host).text());
        assertEquals(1, requests.size());

        exec("LCReachabilityPlugin", "setForceOfflineStatus", "false");
        assertEquals("IsReachable", exec("LCReachabilityPlugin", "hostReachable", host).text());

        // A refused connection also gives Inaccessible.
        assertEquals("Inaccessible", exec("LCReachabilityPlugin", "hostReachable", closedServer()).text());
    }

    @Test
    public void isAuthenticationRequiredGivesTheStatusWithACookieAnd401Without() throws Exception {
        assertEquals("401", exec("LCReachabilityPlugin", "isAuthenticationRequired", host).text());
        // Without a cookie for the host the answer is 401 and no request is made.
        assertTrue(requests.isEmpty());

        android.webkit.CookieManager.getInstance().setCookie(host, "login-token=abc");
        serve("/rest/services/ProcessManagementQueueService.getAllQueues.json", "[]");
        // With a cookie the queue listing is requested and its HTTP status is returned as text:
        // 200 when served, 404 once served is cleared.
        assertEquals("200", exec("LCReachabilityPlugin", "isAuthenticationRequired", host).text());
        served.clear();
        assertEquals("404", exec("LCReachabilityPlugin", "isAuthenticationRequired", host).text());

        String closed = closedServer();
        android.webkit.CookieManager.getInstance().setCookie(closed, "login-token=abc");
        // A connection failure gives -1.
        assertEquals("-1", exec("LCReachabilityPlugin", "isAuthenticationRequired", closed).text());
    }

    @Test
    public void deviceUtilities() throws Exception {
        assertEquals(Locale.getDefault().getLanguage(), exec("NativeUtils", "getDeviceLocale").text());
        assertEquals(activity.getString(R.string.app_versionName), exec("NativeUtils", "getAppVersion").text());

        Intent started = activity.getIntent();
        // Restart finishes this activity and starts one with the same component as the launching
        // intent.
        assertTrue(exec("NativeUtils", "restartApp").ok());
        assertTrue(activity.isFinishing());
        assertEquals(started.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void saveImageToLibraryWritesPngAndJpeg() throws Exception {
        // Images go to LCWorkspaceImages under the public Pictures folder.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LCWorkspaceImages");
        for (String type : new String[] {"PNG", "JPEG"}) {
            BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, type.toLowerCase(), bytes);
            // A 4 by 4 image encoded in the named format, sent as Base64 together with the format
            // name.
            Calls calls = exec("NativeUtils", "saveImageToLibrary", Base64.getEncoder().encodeToString(bytes.toByteArray()), type);
            assertEquals("Image saved to gallery.", calls.text());
            // Filtering by extension finds exactly one file per pass, since each pass saves a
            // different type.
            File[] saved = dir.listFiles((d, name) -> name.endsWith("." + type.toLowerCase()));
            assertEquals(1, saved.length);
            assertTrue(saved[0].length() > 0);
        }
    }
}
