/*
 * Shared helpers for form tests serve a form page and its offline manifest, cache it through
 * ChildBrowserCommand and show it for pinned task t1, in that order. Later steps read the last URL
 * loaded into the child form WebView or the main app WebView, call the page bridge "fb" by
 * reflection, press dialog buttons or tap views. Each of these idles the main looper, so posted UI
 * work finishes before the test asserts.
 */
package com.adobe.aem.forms;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Serves forms and their manifests, caches them and shows them through ChildBrowserCommand. */
public abstract class FormTestBase extends AppTestBase {

    /** Serves a form page and its ".offline" manifest listing the given entries. */
    protected String form(String name, long time, String... entries) {
        // The body holds the name and the time, so tests can tell which page version was loaded,
        // for example "f1 1000".
        serve("/content/forms/" + name + ".html",
                "<html><head><title>" + name + "</title></head><body>" + name + " " + time + "</body></html>");
        // The manifest records the modified time in a comment line, then lists the given entries
        // under CACHE.
        StringBuilder manifest = new StringBuilder("CACHE MANIFEST\n# formLastModifiedTime:" + time + "\nCACHE:\n");
        for (String entry : entries) {
            manifest.append(entry).append('\n');
        }
        // Every other request is left to the network, with a fallback page for the content path.
        manifest.append("\nNETWORK:\n*\nFALLBACK:\n/content/ /offline.html\n");
        serve("/content/forms/" + name + ".offline.html", manifest.toString());
        return host + "/content/forms/" + name + ".html";
    }

    protected JSONObject cacheForm(String url, String type, String children) throws Exception {
        // The last argument is passed as "false". The helper waits until a result of type 3 or 4
        // arrives and returns it, preferring type 3.
        Calls calls = exec("ChildBrowserCommand", "cacheForm", url, type, children, "false");
        await(() -> calls.typed(3) != null || calls.typed(4) != null);
        return calls.typed(3) != null ? calls.typed(3) : calls.typed(4);
    }

    /** Signs in, pins task t1, caches the form and shows it with the given options. */
    protected Calls openTask(String url, String type, String children, String... options) throws Exception {
        signIn();
        exec("TaskPinPlugin", "createTaskDirectory", "t1");
        cacheForm(url, type, children);
        JSONObject o = new JSONObject().put("formUrl", url).put("taskId", "t1").put("taskFormType", type)
                .put("isOffline", "false").put("isForm", "true");
        // Options are read as key and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < options.length; i += 2) {
            o.put(options[i], options[i + 1]);
        }
        Calls shown = exec("ChildBrowserCommand", "showForm", o);
        // Focus is set only when a child WebView was actually shown.
        if (child() != null) {
            shadowOf(activity).setCurrentFocus(child()); // the user works in the form
        }
        return shown;
    }

    protected WebView child() {
        return MainActivity.view.findViewById(R.id.webView);
    }

    protected String childJs() {
        // Only loadUrl calls are seen here; evaluateJavascript calls need
        // getLastEvaluatedJavascript.
        return shadowOf(child()).getLastLoadedUrl();
    }

    protected String mainJs() {
        return shadowOf((WebView) appView.getView()).getLastLoadedUrl();
    }

    /** Calls a method of the object that LCChildBrowser adds to its WebView as "fb", as the page does. */
    protected void fb(String method, Object... args) throws Exception {
        Object fb = shadowOf(child()).getJavascriptInterface("fb");
        // The first declared method with this name and argument count is chosen. Argument types
        // are not checked, and null arguments pass through as null.
        for (Method m : fb.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // Needed because the bridge class need not be public.
                m.setAccessible(true);
                m.invoke(fb, args);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("fb has no " + method);
    }

    protected AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }
}
