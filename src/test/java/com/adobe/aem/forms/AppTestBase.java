/*
 * Base for Robolectric tests that drive the app end to end. Before each test it clears the stored
 * key, builds and starts MainActivity, drains the main looper, pulls the activity's Cordova web
 * view out by reflection and starts an HTTP server on a free local port. Tests fill served with
 * bodies and read requests to see what the app asked for, call plugins through exec, and poll with
 * await for answers produced on other threads. Two shadows make the WebView report full load
 * progress and turn a chooser result into a single picked URI.
 */
package com.adobe.aem.forms;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.adobe.aem.forms.common.SimpleCryptoHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity as the launcher does and reaches the plugins through its PluginManager, as
 * the JavaScript layer does; serves the test's files from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestBase.LoadedWebView.class, AppTestBase.ChooserResult.class})
public abstract class AppTestBase {
    protected MainActivity activity;
    protected CordovaWebView appView;
    protected HttpServer server;
    protected String host;
    // Response bodies keyed by request URI with its query, or by path alone; a concurrent map
    // because the server's handler thread reads it while the test writes.
    protected final Map<String, byte[]> served = new ConcurrentHashMap<>();
    // Every request URI in arrival order, including ones answered with 404.
    protected final List<String> requests = new CopyOnWriteArrayList<>();

    /** A WebView that reports its page fully loaded, as a real one does once it has finished. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    /** The device WebView's reading of a file chooser's result: the picked URI, none if cancelled. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    /** Records what a plugin sends back, from any thread. */
    public static class Calls extends CallbackContext {
        /**
         * Copy-on-write so that plugins answering from worker threads can add results while the
         * test iterates.
         */
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Calls(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /** What a Cordova callback hands on: the results up to the first that does not keep it. */
        public List<PluginResult> delivered() {
            List<PluginResult> delivered = new ArrayList<>();
            for (PluginResult r : results) {
                delivered.add(r);
                // Example: results keep, keep, final, extra give the first three; if every result
                // keeps the callback, all are returned.
                if (!r.getKeepCallback()) {
                    break;
                }
            }
            return delivered;
        }

        public PluginResult first() {
            // Throws IndexOutOfBoundsException when the plugin has not answered yet.
            return results.get(0);
        }

        public String text() {
            return first().getStrMessage();
        }

        public boolean ok() {
            // PluginResult stores its status as the enum's ordinal, so the comparison uses
            // ordinal().
            return first().getStatus() == PluginResult.Status.OK.ordinal();
        }

        /** Waits for a JSON result whose "type" is the given one. */
        public JSONObject awaitType(int type) throws Exception {
            await(() -> typed(type) != null);
            return typed(type);
        }

        public JSONObject typed(int type) {
            for (PluginResult r : results) {
                if (r.getMessageType() == PluginResult.MESSAGE_TYPE_JSON) {
                    try {
                        JSONObject o = new JSONObject(r.getMessage());
                        // Because of the -1 default, awaitType(-1) also matches a JSON object that
                        // has no type field.
                        if (o.optInt("type", -1) == type) {
                            return o;
                        }
                    } catch (Exception e) {
                        // not an object
                    }
                }
            }
            return null;
        }
    }

    @Before
    public void startApp() throws Exception {
        SimpleCryptoHelper.clearKey(RuntimeEnvironment.getApplication()); // each test starts as a new process
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work that startup posted to the main thread before the test begins.
        ShadowLooper.idleMainLooper();
        appView = ReflectionHelpers.getField(activity, "appView");
        // Port 0 lets the system pick a free port; the real one is read back to build host.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            requests.add(uri);
            byte[] body = served.get(uri);
            if (body == null) {
                // Falls back to the bare path, so one body can answer any query string on that
                // path.
                body = served.get(exchange.getRequestURI().getPath());
            }
            // A length of -1 sends the headers with no body, which the 404 needs.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    protected <T extends CordovaPlugin> T plugin(String service) {
        // The cast is unchecked, so a wrong T fails with ClassCastException only where the result
        // is used.
        return (T) appView.getPluginManager().getPlugin(service);
    }

    /** Calls a plugin action by its service name, as cordova.exec does. */
    protected Calls exec(String service, String action, Object... args) throws Exception {
        Calls calls = new Calls(appView);
        plugin(service).execute(action, new JSONArray(Arrays.asList(args)), calls);
        // Delivers results that a plugin posted to the main thread; results from background
        // threads need await.
        ShadowLooper.idleMainLooper();
        return calls;
    }

    /** Stores the credentials of user alice on server srv, whose URL is the test's server. */
    protected void signIn() throws Exception {
        // Username goes first because CredentialsAndDeviceTest shows that the other keys are
        // refused until an account exists.
        exec("AndroidKeychainPlugin", "setForKey", "username", "alice", "LCCapture");
        exec("AndroidKeychainPlugin", "setForKey", "serverName", "srv", "LCCapture");
        exec("AndroidKeychainPlugin", "setForKey", "serverURL", host, "LCCapture");
    }

    /** The URL of a local port that nothing listens on. */
    protected static String closedServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            // The socket closes on leaving the try, so the returned port has no listener.
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    protected File docs() {
        // The folder for server srv and user alice, matching what signIn stores.
        return new File(activity.getFilesDir(), "srv/alice/Documents");
    }

    protected String serve(String path, String body) {
        served.put(path, body.getBytes(StandardCharsets.UTF_8));
        return host + path;
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    protected static void write(File file, String text) throws IOException {
        // Creates missing parent folders so a test can write to a new path in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected static void await(BooleanSupplier condition) {
        // Fails the test if the condition is still false after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling on each pass lets main-thread work posted by background threads run, and the
            // condition may depend on that work.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle delivers anything posted just as the condition became true.
        ShadowLooper.idleMainLooper();
    }
}
