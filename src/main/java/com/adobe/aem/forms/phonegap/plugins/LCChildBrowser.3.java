package com.adobe.aem.forms.phonegap.plugins;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.adobe.aem.forms.common.CustomAdapter;
import com.adobe.aem.forms.common.LCSQLiteDBHandler;
import com.adobe.aem.forms.common.Utils;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCChildBrowser extends CordovaPlugin {

    ////MWS Starts plugin communication structure

    public static int FORM_DONE_EVENT = 2;

    // Form types: AdaptiveTaskForm, FormSetTaskForm, NewHtmlTaskForm
    private static String ADAPTIVE_FORM = "AdaptiveTaskForm";
    private static String FORM_SET = "FormSetTaskForm";
    private static String SWIPE_RIGHT_COMMAND = "swipeRight";
    private static String MOBILE_FORM = "NewHtmlTaskForm";

    private String formType;
    private String serverUrl;
    private JSONObject listOfForms;

    private static int CONNECTION_TIMEOUT = 10000;

    ////MWS Ends plugin communication structure

    private WebView webview;

    private LinearLayout topBar;

    private TextView formTitle;

    private ImageButton backButton;

    private ImageButton forwardButton;

    private String myAppDocsPath;

    private String myTaskId;

    private String myFormDom = null;

    private String myFileAttachmentMap = null;

    private String myFormDomFile = null;

    private String myAttachmentMapFile = null;

    private String myGuideValueMapFile = null;

    private String signedPdf;

    public LCSQLiteDBHandler dbHandler;

    private ImageButton downButton;

    EditText filterText;

    ListView listView;

    private Dialog dialog;

    private WebView attachmentWebview;

    private String attachmentPathForIntent;

    private ImageView overlayImage;

    private boolean isListVisible;

    private String commentGlobal;

    private boolean hideToolBar;

    private String routeSelectedGlobal = "";

    private Boolean isCommentAllowed = false;

    private int pressedStateColor = Color.argb(38, 255, 255, 255);

    private boolean isAutoSave = false;

    private static int READ_TIMEOUT = 180000;

    private String optionClickedGlobal = "";

    private String isDraftTemplate = "false";

    private boolean isForm = false;

    private boolean isAttachment = false;

    private PluginResult getAttachmentPath(String fetchOpCode, CallbackContext callbackContext) {
        String fileName = fetchOpCode;
        String attachmentFilePath = getAppDocsPath() + "/" + fileName;
        JSONObject callbackObj = new JSONObject();
        try {
            callbackObj.put("attachmentFilePath", attachmentFilePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, callbackObj);
        result.setKeepCallback(true);
        return result;

    }

    private PluginResult clearForm(JSONArray args, CallbackContext callbackContext) {

        this.cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (webview != null) {
                    webview.loadUrl("about:blank");// clear form
                }

            }
        });
        PluginResult result = new PluginResult(PluginResult.Status.OK, "Web view cleared.");
        return result;
    }

    private PluginResult updateFileList(JSONArray args, CallbackContext callbackContext) {

        final String attachmentFilePath;
        String tempPath = null;
        try {
            tempPath = args.getString(0);

        } catch (JSONException e) {
            e.printStackTrace();

        }

        attachmentFilePath = copyFileToTempDataFolder(tempPath);

        this.cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (webview != null) {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(attachmentFilePath);

                    MimeTypeMap mime = MimeTypeMap.getSingleton();

                    String type = mime.getMimeTypeFromExtension(extension);

                    int idx = attachmentFilePath.lastIndexOf("/");
                    String fileName = attachmentFilePath.substring(idx + 1);
                    Date date = new Date();
                    long timeMilli = date.getTime();
                    String filePath = "fileupload" + timeMilli + "/" + fileName;

                    webview.loadUrl("javascript: var fileList = window.mwsFileAttachmentContext.values;" +
                            "console.log('filelist: ' + fileList);" +
                            "if (fileList.length > 0) {" +
                            "var val = fileList[0], i;" +
                            "for( i =1; i< fileList.length; i++) {" +
                            "val += '\\n' + fileList[i];" +
                            "}" +
                            "window.mwsFileAttachmentContext.value(val + '\\n' + '" + attachmentFilePath + "'); } " +
                            "else {" +
                            " window.mwsFileAttachmentContext.value('" + attachmentFilePath + "'); }");

                    String fileNeedsToBeAddedInJsonJS = "javascript: window.plugins.childBrowser.updateAttachmentsInFormJson('" + filePath + "','" + attachmentFilePath + "','" + type + "','" + myTaskId + "');";
                    webView.loadUrl(fileNeedsToBeAddedInJsonJS);// update the file attachment in the form json
                }

            }
        });
        PluginResult result = new PluginResult(PluginResult.Status.OK, "Web view file list updated.");
        return result;
    }

    private void releaseResources() {
        stopAutoSaveTimer();
        if (webview != null) {
            isForm = false;
            ViewGroup vg = (ViewGroup) webview.getParent();
            if (vg != null) {
                vg.removeView(this.webview);
            }
            webview.removeJavascriptInterface("fb");
            webview.removeAllViews();

            webview.clearHistory();
            webview.loadUrl("about:blank");
            webview.freeMemory();
            webview.clearCache(true);
            myTaskId = null;
            myFormDom = null;
            myAttachmentMapFile = null;
            myFormDomFile = null;
            commentGlobal = "";
            routeSelectedGlobal = "";
            isCommentAllowed = false;
            webview.destroy();
            webview = null;
            if (topBar != null) {
                topBar.destroyDrawingCache();
                if (vg != null) {
                    vg.removeView(this.topBar);
                }

                topBar = null;
            }

            if (formTitle != null) {
                formTitle.destroyDrawingCache();
                if (vg != null) {
                    vg.removeView(this.formTitle);
                }

                formTitle = null;
            }

            if (formType.equals(FORM_SET) || (formType.equals(ADAPTIVE_FORM) && hideToolBar)) {
                backButton.destroyDrawingCache();
                forwardButton.destroyDrawingCache();
                if (vg != null) {
                    vg.removeView(backButton);
                    vg.removeView(forwardButton);
                }

                backButton = null;
                forwardButton = null;
                if (formType.equals(FORM_SET)) {
                    downButton.destroyDrawingCache();
                    filterText.destroyDrawingCache();
                    listView.destroyDrawingCache();
                    overlayImage.destroyDrawingCache();
                    if (vg != null) {
                        vg.removeView(downButton);
                        vg.removeView(filterText);
                        vg.removeView(listView);
                        vg.removeView(overlayImage);
                    }
                    downButton = null;
                    filterText = null;
                    listView = null;
                    overlayImage = null;
                }

            }
            hideToolBar = false;
            dbHandler.close();
        }
    }

    private void closeDialog() {

        if (dialog != null) {
            if (attachmentWebview != null) {
                attachmentWebview.stopLoading();
            }
            dialog.dismiss();
        } else if (webview != null) {
            webview.stopLoading();
        }

    }

    private void onFormDoneClick(String optionClicked, String isValidForm, String modifiedStepName) {
        try {

            optionClickedGlobal = "";
            isDraftTemplate = "false";
            JSONObject o = new JSONObject();
            o.put("type", FORM_DONE_EVENT);
            o.put("message", "Successfully done post form done processing..");
            o.put("formData", optionClicked);
            o.put("swipeCommand", SWIPE_RIGHT_COMMAND);
            o.put("isValidForm", isValidForm);
            o.put("modifiedStepName", modifiedStepName);
            o.put("comment", commentGlobal);
            if (this.signedPdf != null) {
                o.put("signedPdf", this.signedPdf);
            }
            this.sendUpdate(o, true);

        } catch (JSONException e) {
        }
    }

    private String readMultipleTemplateJson() {

        JSONObject jsonObj = new JSONObject();
        try {
            if (this.listOfForms != null) {

                Iterator<String> keys = this.listOfForms.keys();

                while (keys.hasNext()) {

                    String formID = keys.next();
                    String catagoryId = this.listOfForms.getString(formID);
                    String filePath = dbHandler.getFilePath(catagoryId);
                    if (filePath == null) {
                        break;
                    }

                    try {
                        BufferedReader br = new BufferedReader(new FileReader(filePath));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();
                        String json = sb.toString();
                        JSONObject temp = new JSONObject(json);
                        if (temp.has("json")) {
                            String tempJson = temp.getString("json");
                            tempJson = tempJson.replaceAll("\\\\", "\\\\\\\\");
                            json = tempJson.replaceAll("'", "\\\\'");
                        }
                        jsonObj.put(formID, json);
                    } catch (Exception e) {

                    }
                }
            }

        } catch (JSONException e) {
        }
        return jsonObj.toString();
    }

    private String readFormData(String formDDomFile) {
        String fileData = null;

        InputStream input;

        try {
            input = new FileInputStream(formDDomFile);

            byte[] buffer = new byte[1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (int len; (len = input.read(buffer)) != -1; )
                output.write(buffer, 0, len);

            input.close();

            if (formType.equals(ADAPTIVE_FORM) || formType.equals(FORM_SET)) {

                fileData = new String(output.toByteArray(), "UTF-8");

            } else if (formType.equals(MOBILE_FORM)) {
                fileData = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            }

            output.close();
        } catch (IOException e) {
        }

        return fileData;
    }

    private String readfileAttachmentMapData(String fileAttachmentMap) {

        String fileData = null;

        InputStream input;
        try {
            input = new FileInputStream(fileAttachmentMap);

            byte[] buffer = new byte[1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (int len; (len = input.read(buffer)) != -1; )
                output.write(buffer, 0, len);

            input.close();

            fileData = new String(output.toByteArray(), "UTF-8");

            output.close();
        } catch (IOException e) {
        }
        return fileData;

    }

    public GradientDrawable getBackgroundColor() {

        // Get the screen's density scale
        final float scale = this.cordova.getActivity().getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor("#505050"));
        shape.setCornerRadius((int) (4 * scale + 0.5f));
        return shape;
    }

    public GradientDrawable getButtonBackGroundForPressedState() {

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(pressedStateColor);
        shape.setCornerRadius(40);

        return shape;
    }

    private String getAppDocsPath() {

        LCAccountManager am = (LCAccountManager) webView.getPluginManager().getPlugin("AndroidKeychainPlugin");
        String serverName = null;
        String userName = null;
        PluginResult result;
        result = am.getValueForKey("serverName", "LCCapture");
        if (result.getStatus() == PluginResult.Status.OK.ordinal()) {
            serverName = result.getMessage();
            serverName = serverName.substring(1, serverName.length() - 1);
        }
        result = am.getValueForKey("username", "LCCapture");
        if (result.getStatus() == PluginResult.Status.OK.ordinal()) {
            userName = result.getMessage();
            userName = userName.substring(1, userName.length() - 1);
        }
        result = am.getValueForKey("serverURL", "LCCapture");
        if (result.getStatus() == PluginResult.Status.OK.ordinal()) {
            this.serverUrl = result.getMessage();
            this.serverUrl = this.serverUrl.substring(1, this.serverUrl.length() - 1);
            this.serverUrl = this.serverUrl.replaceAll("\\\\", "");
        }
        if (serverName != null && userName != null) {
            myAppDocsPath = cordova.getActivity().getFilesDir().getAbsolutePath();
            myAppDocsPath = myAppDocsPath + "/" + serverName + "/" + userName + "/Documents";
        }

        return myAppDocsPath;

    }

    private PluginResult deleteTempAttachmentData(JSONArray args, CallbackContext callbackContext) {
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT, "deleting temp attachment data");
        result.setKeepCallback(true);

        try {

            String tempPath = args.getString(0);
            File tempFile = new File(tempPath);

            tempFile.delete();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private PluginResult generateFilePathFromContentURL(JSONArray args, CallbackContext callbackContext) {
        Uri contentID = null;
        try {
            contentID = Uri.parse(args.getString(0));

        } catch (JSONException e) {
            e.printStackTrace();

        }

        final String selectedAttachmentPath;

        selectedAttachmentPath = "file://" + FileUtils.getPath(cordova.getActivity(), contentID);

        // Fall back to the text after the last dot when no extension is found in the URL
        String extension = MimeTypeMap.getFileExtensionFromUrl(selectedAttachmentPath);

        if (extension == "") {
            extension = selectedAttachmentPath.substring(selectedAttachmentPath.lastIndexOf(".") + 1);
        }

        MimeTypeMap mime = MimeTypeMap.getSingleton();

        String type = mime.getMimeTypeFromExtension(extension.toLowerCase());

        JSONObject callbackObj = new JSONObject();
        try {

            callbackObj.put("filePath", selectedAttachmentPath);
            callbackObj.put("mimeType", type);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, callbackObj);
        result.setKeepCallback(true);
        return result;
    }

    private PluginResult getPrefillData(final JSONArray args, final CallbackContext callbackContext) {

        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT, "Caching prefill resources");
        result.setKeepCallback(true);

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                int status = -1;
                String resultMsg = "Failed to cache the prefill data";
                try {
                    String url = args.getString(0);
                    String taskID = args.getString(1);
                    String formTypeLocal = args.getString(2);
                    String appDocsPathLocal = getAppDocsPath();
                    String taskSpecificDir = appDocsPathLocal + "/" + taskID;
                    if (!isWithinDirectory(new File(String.valueOf(appDocsPathLocal)), new File(taskSpecificDir), true)) {
                        throw new IOException("Task directory is outside the documents directory");
                    }

                    URL getUrl = new URL(url);
                    URLConnection connection = getUrl.openConnection();
                    connection.setConnectTimeout(CONNECTION_TIMEOUT);
                    connection.setReadTimeout(READ_TIMEOUT);
                    String cookieString = CookieManager.getInstance().getCookie(url);
                    connection.setRequestProperty("Cookie", cookieString);
                    connection.setRequestProperty("Accept-Language",Utils.getDeviceLanguage());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    reader.close();
                    String prefilldata = sb.toString();
                    if (prefilldata != null && prefilldata.length() != 0) {
                        if (formTypeLocal.equals(FORM_SET)) {
                            JSONObject responseData = new JSONObject(prefilldata);
                            JSONObject renderContexts = null;
                            if (responseData.has("renderContext")) {
                                renderContexts = responseData.getJSONObject("renderContext");
                            }
                            if (renderContexts != null) {
                                String rcFile = "form.json";
                                File formJsonFile = new File(taskSpecificDir + "/" + rcFile);
                                FileOutputStream formFos;
                                formFos = new FileOutputStream(formJsonFile);
                                formFos.write(renderContexts.toString().getBytes("UTF-8"));
                                formFos.close();
                            }
                            JSONArray prefillFilesArray = null;
                            if (responseData.has("formjson")) {
                                prefillFilesArray = responseData.getJSONArray("formjson");
                            }
                            for (int j = 0; j < prefillFilesArray.length(); j++) {
                                JSONObject prefillJsonObj = prefillFilesArray.getJSONObject(j);
                                String prefillFileName = taskSpecificDir + "/" + prefillJsonObj.getString("formNumber") + "prefillData.json";
                                if (!isWithinDirectory(new File(taskSpecificDir), new File(prefillFileName), false)) {
                                    throw new IOException("Prefill file is outside the task directory");
                                }
                                String prefillString = prefillJsonObj.getString("prefillJson");
                                if (prefillString != null && prefillString.length() > 0 && !prefillString.equals("null")) {
                                    File prefillFile = new File(prefillFileName);
                                    FileOutputStream prefillFos;
                                    prefillFos = new FileOutputStream(prefillFile);
                                    prefillFos.write(prefillString.getBytes("UTF-8"));
                                    prefillFos.close();
                                }

                            }
                        } else if (formTypeLocal.equals(ADAPTIVE_FORM) || formTypeLocal.equals(MOBILE_FORM)) {
                            if (formTypeLocal.equals(MOBILE_FORM)) {
                                JSONObject formObject = new JSONObject();
                                formObject.put("xfaDom", prefilldata);
                                prefilldata = formObject.toString();
                            }

                            String formJsonFileString = "form.json";
                            File formJsonFile = new File(taskSpecificDir + "/" + formJsonFileString);
                            FileOutputStream formFos;
                            formFos = new FileOutputStream(formJsonFile);
                            formFos.write(prefilldata.getBytes("UTF-8"));
                            formFos.close();
                        }
                    }
                    status = 10;
                    resultMsg = "Cached the prefill Data";
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MalformedURLException urlException) {
                    urlException.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                onPrefillDataCached(callbackContext, status, resultMsg);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        }.execute();

        return result;
    }

    private boolean queryFormDomFileName(boolean forPrefill) {

        boolean isFormDOMFilePresent = false;
        String appDocsPath = getAppDocsPath();

        if (appDocsPath != null) {
            String saveFileName = null;
            if (isDraftTemplate.contentEquals("false")) {
                saveFileName = appDocsPath + "/" + myTaskId;
            } else {
                saveFileName = appDocsPath + "/" + "TemplateFormJson";
            }
            myFormDomFile = saveFileName + "/" + "~form.json";
            myAttachmentMapFile = saveFileName + "/" + "~fileAttachmentMap.json";
            myGuideValueMapFile = saveFileName + "/" + "guideMap.json";
            File f = new File(myFormDomFile);
            // Use form.json instead of `~form.json` when neither flag is set, or when `~form.json` doesn't exist for prefill
            if ((!forPrefill && !isAutoSave) || (forPrefill && !f.exists())) {
                myFormDomFile = saveFileName + "/" + "form.json";
                myAttachmentMapFile = saveFileName + "/" + "fileAttachmentMap.json";
            }

            myFormDom = readFormData(myFormDomFile);

            if (isForm && formType.equals(ADAPTIVE_FORM)) {
                myFileAttachmentMap = readfileAttachmentMapData(myAttachmentMapFile);
            }
            isFormDOMFilePresent = true;


        }
        return isFormDOMFilePresent;
    }

    private static boolean isWithinDirectory(File base, File target, boolean allowSame) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (allowSame && targetPath.equals(basePath)) {
            return true;
        }
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    private String getBaseUrlFromUrl(URL url) {

        if (url != null) {
            return url.getProtocol() + "://" + url.getAuthority() + "/";
        }

        return null;
    }

    private void disableNavButtons() {

        if (!isAttachment) {
            if (backButton != null) {
                backButton.setAlpha(0.5f);
                backButton.setClickable(false);
                backButton.setEnabled(false);
            }
            if (forwardButton != null) {
                forwardButton.setAlpha(0.5f);
                forwardButton.setClickable(false);
                forwardButton.setEnabled(false);
            }

            if (formType.equals(FORM_SET)) {
                if (downButton != null) {
                    downButton.getBackground().setColorFilter(Integer.MAX_VALUE, PorterDuff.Mode.SRC_ATOP);
                    downButton.setClickable(false);
                    downButton.setEnabled(false);
                }
                if (filterText != null) {
                    filterText.setClickable(false);
                    filterText.setEnabled(false);
                }
                if (listView != null) {
                    listView.setVisibility(View.INVISIBLE);
                }
                if (overlayImage != null) {
                    overlayImage.setVisibility(View.INVISIBLE);
                }
                isListVisible = false;
            }
        }
    }

    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        CustomAdapter listAdapter = (CustomAdapter) listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount() > 6 ? 6 : listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }


    private File createImageFile() throws IOException {

        File cacheFolder = null;

        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            cacheFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + this.cordova.getActivity().getPackageName() + "/cache/");
        } else {
            cacheFolder = this.cordova.getActivity().getCacheDir();
        }

        cacheFolder.mkdirs();

        File file = new File(cacheFolder.getAbsolutePath(), imageFileName);

        return file;

    }

    public String getAttachmentPathForIntent() {
        return attachmentPathForIntent;
    }

    private void setAttachmentPathForIntent(String attachmentPathForIntent) {
        this.attachmentPathForIntent = attachmentPathForIntent;
    }

}
