/*
 * Probes a server from the device: whether it answers at all, and whether it accepts the WebView's
 * cookies for it. execute dispatches hostReachable, isAuthenticationRequired and
 * setForceOfflineStatus; the first two each run an HTTP request on a new thread and join it, so
 * the calling thread blocks until the request ends or times out. Both record the status in the
 * shared responseCode field, which each probe resets to -1 and which stays -1 when no response
 * arrives. isForceOfflineStatus, set through setForceOfflineStatus, makes hostReachable answer
 * Inaccessible without any request.
 */
package com.adobe.aem.forms.phonegap.plugins;

import android.webkit.CookieManager;

import com.adobe.aem.forms.common.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class LCReachabilityPlugin extends CordovaPlugin {
    private static final String LOG_TAG = "LCReachabilityPlugin";
    private boolean isForceOfflineStatus = false;
    /**
     * Written by the worker thread and read after join, which makes the write visible to the
     * caller.
     */
    private int responseCode = -1;
    /**
     * Used as both the connect and the read timeout, 5000 ms each.
     */
    private int timeOutInMilliSeconds = 5*1000;
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        PluginResult.Status status = PluginResult.Status.OK;
        String message = "Inaccessible";
        PluginResult pluginResult = null;
        if ("hostReachable".equals(action)) {
            try {
                // A missing argument falls through to the generic reply below: OK with
                // "Inaccessible".
                pluginResult = hostReachable(args.getString(0));
                callbackContext.sendPluginResult(pluginResult);
                return true;
            } catch (JSONException e) {
            }
        } else if ("setForceOfflineStatus".equals(action)) {
           try {
                // Any value other than "true" clears the flag; a missing argument leaves it
                // unchanged but still replies "offline status set".
                if (args.getString(0).equals("true")) {
                    isForceOfflineStatus = true;
                }
                else {
                    isForceOfflineStatus = false;
                }
            }
            catch(JSONException e) {
            }
            message = "offline status set";
        } else if ("isAuthenticationRequired".equals(action)) {
            try {
                pluginResult = isAuthenticationRequired(args.getString(0));
                callbackContext.sendPluginResult(pluginResult);
                return true;
            }
            catch(JSONException e) {
            }
        } else {
            // Unknown actions get INVALID_ACTION with the "Inaccessible" message; execute returns
            // true in every case.
            status = PluginResult.Status.INVALID_ACTION;
        }

        PluginResult pluginResultError = new PluginResult(status, message);
        callbackContext.sendPluginResult(pluginResultError);
        return true;

    }

    /**
     * Replies OK with the response code as text, such as "200", "401", or "-1" when no response
     * was obtained.
     */
    private PluginResult isAuthenticationRequired(final String hostname) {
        PluginResult.Status status = PluginResult.Status.OK;
        String reason = "";
        // Reset as hostReachable does, so that a failed request is not reported as the last status.
        responseCode = -1;
        Thread authThread;
            try {
                authThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HttpURLConnection urlConnection = null;
                        try {
                            URL url = new URL(hostname + "/rest/services/ProcessManagementQueueService.getAllQueues.json");
                            urlConnection = (HttpURLConnection)url.openConnection();

                            CookieManager cookieManager = CookieManager.getInstance();
                            String cookie = cookieManager.getCookie(hostname);
                            if (cookie != null) {
                                urlConnection.setRequestProperty("Cookie", cookie);
                            } else {
                                // Without a cookie no request is made and 401 is reported.
                                responseCode = 401; //no cookie hence treat as Not-Authenticated
                                return;
                            }

                            urlConnection.setRequestMethod("GET");
                            urlConnection.setReadTimeout(timeOutInMilliSeconds);
                            urlConnection.setConnectTimeout(timeOutInMilliSeconds);
                            urlConnection.addRequestProperty("Accept-Language", Utils.getDeviceLanguage());

                            urlConnection.connect();

                            responseCode = urlConnection.getResponseCode();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }
                    }
                });
                authThread.start();
                // join blocks until the request finishes; any exception from starting or joining
                // is ignored and the current responseCode is reported.
                authThread.join();
            } catch (Exception e) {

            }
        reason = String.valueOf(responseCode);
        return new PluginResult(status, reason);
    }

    /**
     * Any HTTP status, 404 or 500 included, counts as reachable; only an IOException leaves -1 and
     * the "Inaccessible" reply, whose status is always OK.
     */
    public PluginResult hostReachable(final String hostname)  {
        PluginResult.Status status = PluginResult.Status.OK;
        String message = "Inaccessible";
        responseCode = -1;
        try { 
            if(isForceOfflineStatus == false) {
                Thread checkHostReachableThread = new Thread(new Runnable()  {
                    @Override
                    public void run() {
                        HttpURLConnection urlConnection = null;
                        try
                        {
                            urlConnection = (HttpURLConnection)(new URL(hostname + "/soap/services/AuthenticationManagerService?wsdl").openConnection());
                            urlConnection.setReadTimeout(timeOutInMilliSeconds);urlConnection.setConnectTimeout(timeOutInMilliSeconds);
                            urlConnection.addRequestProperty("Accept-Language", Utils.getDeviceLanguage());
                            urlConnection.connect();
                            responseCode = urlConnection.getResponseCode();
                        }
                        catch (IOException e)
                        {
                        }
                        finally
                        {
                            if (urlConnection != null)
                                urlConnection.disconnect();
                        }
                    }
                });
                checkHostReachableThread.start();
                checkHostReachableThread.join();

                // A thread interrupted during join reaches this test with -1 and still replies OK
                // with "Inaccessible".
                if(responseCode != -1)
                    message = "IsReachable";
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return new PluginResult(status, message);
    }

}
