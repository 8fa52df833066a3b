/*
 * Refreshes the offline copy of a form and reconciles its prefill panels with the server, as a
 * Cordova plugin. execute routes the updateForms action to updateForms, which returns a pending
 * result at once and runs asyncUpdateForms on an AsyncTask. That method caches the form itself
 * through updateResources, then for the two task-form templates counts panel names on each side,
 * builds update, add and delete lists, and applies them through the shared LCChildBrowser and its
 * dbHandler. updateResources turns a form URL into its offline resource URL, has LCChildBrowser
 * cache the manifest, and uses the form's last-modified marker to decide whether a sync is needed.
 */
package com.adobe.aem.forms.phonegap.plugins;

import android.os.AsyncTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormUtility extends CordovaPlugin {
    private LCChildBrowser lcChildBrowser;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        PluginResult.Status status = PluginResult.Status.ERROR;
        String message = "Action not supported in FormUtility";
        // The shared browser is obtained here, before any action runs, and the later methods use
        // this field without checking it.
        if (lcChildBrowser == null) {
            lcChildBrowser = LCChildBrowser.getSharedInstance();
        }
        // Any other action gets an ERROR result with the message above, and execute returns false.
        if ("updateForms".equals(action)) {
            callbackContext.sendPluginResult(updateForms(args, callbackContext));
            return true;
        }

        PluginResult pluginResult = new PluginResult(status, message);
        callbackContext.sendPluginResult(pluginResult);
        return false;
    }

    /**
     * Returns at once with NO_RESULT and keepCallback, so the JS callback stays open. The work
     * runs in an AsyncTask, and asyncUpdateForms sends the later OK result, or JSON_EXCEPTION when
     * an argument is missing or is not JSON.
     */
    private PluginResult updateForms(final JSONArray args, final CallbackContext callbackContext) {
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT, "Caching prefill resources");
        result.setKeepCallback(true);
        AsyncTask<Void, Void, Void> updateInAsyncMode = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                asyncUpdateForms(args, callbackContext);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        };

        updateInAsyncMode.execute();

        return result;
    }

    /**
     * args holds "formUrl,template" at index 0 and JSON objects of current and server panels at 1
     * and 2; a missing index or invalid JSON ends in the JSON_EXCEPTION result below.
     */
    private void asyncUpdateForms(JSONArray args, final CallbackContext callbackContext) {

        try {
            String formUrlAndTemplate = args.getString(0);
            String currentForms = args.getString(1);
            String serverForms = args.getString(2);
            String[] params = formUrlAndTemplate.split(",");
            String cacheFormURL = params[0];
            String selectedTemplate = params[1];


            if (selectedTemplate.equals("FormSetTaskForm")) {
                if (cacheFormURL.indexOf("dataRef") != -1) {
                    //remove dataRef param
                    cacheFormURL = cacheFormURL.substring(0, (cacheFormURL.indexOf("dataRef")) - 1);
                }
            }

            // The form itself is cached first for every template, with isPrefill false.
            updateResources(cacheFormURL, selectedTemplate, false);
            if (selectedTemplate.equals("FormSetTaskForm") || (selectedTemplate.equals("AdaptiveTaskForm"))) {
                // Panel names are counted rather than stored as a set because one panel can appear
                // several times.
                HashMap<String, Integer> currentPrefills = new HashMap<>();
                HashMap<String, Integer> serverPrefills = new HashMap<>();

                JSONObject currentJson = new JSONObject(currentForms);
                Iterator<String> keys = currentJson.keys();
                while (keys.hasNext()) {
                    // The panel name is the value, not the key; the keys only serve to iterate.
                    String panelName = currentJson.getString(keys.next());
                    if (currentPrefills.containsKey(panelName)) {
                        currentPrefills.put(panelName, currentPrefills.get(panelName) + 1);
                    } else {
                        currentPrefills.put(panelName, 1);
                    }
                }

                JSONObject serverJson = new JSONObject(serverForms);
                keys =serverJson.keys();
                while (keys.hasNext()) {
                    String panelName = serverJson.getString(keys.next());
                    if (serverPrefills.containsKey(panelName)) {
                        serverPrefills.put(panelName, serverPrefills.get(panelName) + 1);
                    } else {
                        serverPrefills.put(panelName, 1);
                    }
                }

                ArrayList<String> toBeUpdated = new ArrayList<>();
                ArrayList<String> toBeAdded = new ArrayList<>();
                ArrayList<String> toBeDeleted = new ArrayList<>();

                // Example: current {A:2, B:1} and server {A:3, C:1} give A added once and B
                // deleted once here, and C added once by the next loop, with nothing to update.
                for (Map.Entry<String, Integer> entry: currentPrefills.entrySet()) {
                    String key = entry.getKey();
                    if (serverPrefills.containsKey(key)) {
                        //if number is preserved in server's list, only update, else remove/add to match server
                        int occurrencesDifference = serverPrefills.get(key) - currentPrefills.get(key);
                        if (occurrencesDifference == 0) {
                            toBeUpdated.add(key);
                        } else if (occurrencesDifference > 0) {
                            //server has more occurrences, add the remaining ones
                            for (int i = 0; i < occurrencesDifference; i++) {
                                toBeAdded.add(key);
                            }
                        } else {
                            int extraOccurrences = -1*occurrencesDifference;
                            //extra occurrences on the client, remove extra prefills
                            for (int i = 0; i < extraOccurrences; i++) {
                                toBeDeleted.add(key);
                            }
                        }
                    } else {
                        //panel is not present in server anymore, remove all instances
                        int occurrences = currentPrefills.get(key);
                        for (int i = 0; i < occurrences; i++) {
                            toBeDeleted.add(key);
                        }
                    }
                }
                //Caching prefills which are not present/missing in the client
                for (Map.Entry<String, Integer> entry: serverPrefills.entrySet()) {
                    String key = entry.getKey();
                    if (!currentPrefills.containsKey(key)) {
                        int occurrences = serverPrefills.get(key);
                        for (int i = 0; i < occurrences; i++) {
                            toBeAdded.add(key);
                        }
                    }
                }

                // For FormSetTaskForm each panel name is itself a form URL cached through
                // updateResources; otherwise the panel's HTML and JSON are cached under the form
                // URL, with the last argument false for updates and true for additions.
                for (int i = 0; i < toBeUpdated.size(); i++) {
                    //call update
                    if (selectedTemplate.equals("FormSetTaskForm")) {
                        updateResources(toBeUpdated.get(i), selectedTemplate, false);
                    } else {
                        lcChildBrowser.cacheHtmlAndJsonOfPanel(cacheFormURL, toBeUpdated.get(i), false);
                    }
                }

                for (int i = 0; i < toBeAdded.size(); i++) {
                    //call add
                    if (selectedTemplate.equals("FormSetTaskForm")) {
                        updateResources(toBeAdded.get(i), selectedTemplate, true);
                    } else {
                        lcChildBrowser.cacheHtmlAndJsonOfPanel(cacheFormURL, toBeAdded.get(i), true);
                    }
                }

                // The syncing icon is shown here only when there are deletions; updates and
                // additions show it through the calls above when a sync is needed.
                if (toBeDeleted.size() > 0) {
                    lcChildBrowser.setSyncingIconForCurrentlyUpdatingForm();
                }

                for (int i = 0; i < toBeDeleted.size(); i++) {
                    // removeEntry runs once per surplus occurrence, so two extra copies of a panel
                    // cause two calls.
                    lcChildBrowser.dbHandler.removeEntry(toBeDeleted.get(i), selectedTemplate, null);
                }
            }
            JSONObject object = new JSONObject();
            // The JS callback gets an object with type 2, and keepCallback stays true so the
            // callback remains registered.
            object.put("type", 2);
            sendUpdate(callbackContext, object, true);

        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        }

    }

    void updateResources(String cacheFormURL, String selectedTemplate, boolean isPrefill) {
        URL url = null;
        try {
            url = new URL(cacheFormURL);
            String serverURL = url.getProtocol() + "://" + url.getAuthority();
            String urlpath = url.getPath();
            int last = urlpath.lastIndexOf(".");
            String formResourcePath = urlpath.substring(0, last) + ".offline" + urlpath.substring(urlpath.lastIndexOf("."));
            String query = url.getQuery();
            if (query != null && !query.isEmpty()) {
                formResourcePath = formResourcePath + "?" + query;
            }
            // This runs after the query is appended, so a dataRef parameter and everything after
            // it are removed from the resource URL.
            if(formResourcePath.indexOf("dataRef") != -1) {
                //remove dataRef param
                formResourcePath = formResourcePath.substring(0, (formResourcePath.indexOf("dataRef")) - 1);
            }

            // The returned list is searched below for the form's last-modified marker and is then
            // passed on to cacheUrl.
            ArrayList<String> cacheMisses = lcChildBrowser.cacheManifestResources(formResourcePath, serverURL, isPrefill, true);
            int cacheMissesSize = cacheMisses.size();
            boolean isSyncRequired = false;
            for (int i = 0; i < cacheMissesSize; i++) {
                String resource = cacheMisses.get(i);
                if (resource.indexOf("formLastModifiedTime") != -1) {
                    // Example: the entry "formLastModifiedTime:42" makes the key
                    // "url\n#lastModifiedTime:42", the same shape CacheManager builds from an
                    // entry and its comment line, so isSyncRequired compares like keys.
                    cacheFormURL = cacheFormURL + "\n#lastModifiedTime:" + resource.split(":")[1];
                    isSyncRequired = lcChildBrowser.dbHandler.isSyncRequired(cacheFormURL);
                    // Only the first marker is used; with none, isSyncRequired stays false and
                    // cacheUrl is told no sync is needed.
                    break;
                }
            }

            if (isSyncRequired) {
                lcChildBrowser.setSyncingIconForCurrentlyUpdatingForm();
            }
            lcChildBrowser.cacheUrl(cacheFormURL, selectedTemplate, formResourcePath, cacheMisses, isSyncRequired, isPrefill);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }
    /**
     * Sends an OK result carrying info; with keepCallback true the JS side can receive further
     * results on the same callback.
     */
    public void sendUpdate(CallbackContext callbackContext, JSONObject info, boolean keepCallback) {

        PluginResult result = new PluginResult(PluginResult.Status.OK, info);
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }
}
