package com.adobe.aem.forms.phonegap.plugins;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.adobe.aem.forms.R;
import com.adobe.aem.forms.common.LCSQLiteDBHandler;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that shows task forms in a WebView. It serves cached files when it can, enforces
 * a load timeout and runs bridge scripts for each form type.
 */
public class LCChildBrowser extends CordovaPlugin {
    private static String FORM_DOM_SAVE_FAILURE = "NetworkConnectionTimeout";
    private static String MOBILE_FORM="NewHtmlTaskForm" ;
    private static String ADAPTIVE_FORM="AdaptiveTaskForm";
    private static String FORM_SET="FormSetTaskForm";
    public static int FORM_LOADED = 5;
    private static String TIMEOUT_MESSAGE = "<html><body style='text-align:center'><span style='height: 200px; width: 200px; font-size: 50px;'>%s</span></body></html>";

    private CallbackContext loadFormCallbackContext;
    public LCSQLiteDBHandler dbHandler;
    private WebView webview;
    private CallbackContext browserCallbackContext = null;
    private boolean isAttachment = false;
    private boolean serverReachable = false;
    private boolean isForm=false;
    private boolean isReadOnlyForm=false;
    private boolean isAutoSave=false;
    private boolean hideToolBar;
    private String myTaskId;
    private String formType;
    private String optionClickedGlobal= "";
    private String stepNameGlobal= "";

    /**
     * Sends an update to the browser callback, if there is one.
     *
     * @param obj
     * @param keepCallback
     */
    private void sendUpdate(JSONObject obj, boolean keepCallback) {
        // Updates are dropped when no browser callback is set.
        if (browserCallbackContext != null) {
            sendUpdate(browserCallbackContext, obj, keepCallback);
        }
    }

    /**
     * Sends an update back to the JS with full PluginResult object.
     *
     * @param cb
     * @param obj
     * @param keepCallback
     */
    public void sendUpdate(CallbackContext cb, JSONObject obj, boolean keepCallback) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
        result.setKeepCallback(keepCallback);
        cb.sendPluginResult(result);
    }

    /**
     * The webview client receives notifications about appView
     */
    public class ChildBrowserClient extends WebViewClient {
        private final List<String> fontExtensions = Collections.unmodifiableList(Arrays
                .asList("eot", "svg", "ttf", "woff", "woff2"));

        private AsyncTask<Void, Void, Void> timeoutTask;
        private boolean loadFailed = false;
        /**
         * Milliseconds. The default 20000 is 20 seconds.
         */
        private int timeoutValue = 20000;

        public void setTimeoutValue(int timeoutValue){
            this.timeoutValue = timeoutValue;
        }

        public void resetBrowserCleint()
        {
        	// Clearing timeoutTask lets the next onPageStarted arm a new timer.
        	timeoutTask = null;
            loadFailed = false;
        }

        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded it is doubled, e.g. 5 MB becomes 10 MB. A current
            // quota of 0 stays 0.
            quotaUpdater.updateQuota(currentQuota * 2);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url){
           try{
            // Throws for malformed URLs
            new URI(url);
            String filePath = dbHandler.getFilePath(url);
            if(filePath == null) {
                // Take care of font files
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                // Font urls get a second lookup without their query string, so a font requested
                // with a query still finds a file cached under its bare url.
                if (extension != null && isFontFile(extension)){
                    filePath = getCachedResposeFromFileSystemForUrlWithoutQuery(url);
                }
                if (filePath == null) {
                    return getWebResourceResponseBasedOnServerReachable(url);
                }
            }
            File file = new File(filePath);
            // A recorded path whose file no longer exists is treated as not cached.
            if(!file.exists()) {
                return getWebResourceResponseBasedOnServerReachable(url);
            }
            // The stream is handed to the WebView to read and is not closed here.
            FileInputStream fileis = new FileInputStream(file);
            // Any extension not listed below is served as "text/js". Every response declares
            // UTF-8, images included.
            String mimetype = "text/js";
            if(file.getPath().endsWith(".js")){
                mimetype = "text/javascript";
            }else if(file.getPath().endsWith(".css")){
                mimetype = "text/css";
            }else if(file.getPath().endsWith(".png")){
                mimetype = "image/png";
            }else if(file.getPath().endsWith(".jpg")){
                mimetype = "image/jpeg";
            }else if(file.getPath().endsWith(".gif")){
                mimetype = "image/gif";
            }else if(file.getPath().endsWith(".tiff")){
                mimetype = "image/tiff ";
            }else if(file.getPath().endsWith(".tif")){
                mimetype = "image/tiff";
            }else if(file.getPath().endsWith("jpeg")){
                mimetype = "image/jpeg";
            }else if(file.getPath().endsWith(".bmp")){
                mimetype = "image/bmp";
            }else if(file.getPath().endsWith(".svg")){
                mimetype = "image/svg+xml";
            }
            return new WebResourceResponse(mimetype, "UTF-8", fileis);
        }catch(Exception e){
            return getWebResourceResponseBasedOnServerReachable(url);
        }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shows a timeout page if the form has not loaded within timeoutValue ms
            if (!isAttachment && timeoutTask == null) {
                loadFailed = false;
                timeoutTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // cancel(true) interrupts this sleep, and the interruption is ignored. A
                        // cancelled AsyncTask calls onCancelled rather than onPostExecute, and the
                        // isCancelled check below also guards the UI step.
                        Thread.sleep(timeoutValue);
                    } catch (InterruptedException e) {
                        // We don't have to take care of this exception.
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (!isCancelled() && webview != null) {
                                // If the page is still under 100% after the timeout, loading stops
                                // and the timeout page replaces it. Setting loadFailed makes
                                // onDoneClick report a failure, and makes onPageFinished skip the
                                // form scripts when the timeout page finishes.
                                if (webview.getProgress() != 100) {
                                    loadFailed = true;
                                    webview.stopLoading();
                                    webview.loadData(String.format(TIMEOUT_MESSAGE, cordova.getActivity().getResources().getString(R.string.network_timeout)), "text/html", "utf-8");
                                }
                                else {
                                     if (formType.equals(MOBILE_FORM)) {
                                        //Used to hide the submit buttons and the toolbar
                                        webview.loadUrl("javascript:window.formBridge.connect(function(){ window.formBridge.hideSubmitButtons();if(window.formBridge.hideToolbar) { window.formBridge.hideToolbar(); }});");
                                    }
                                    else if(formType.equals(ADAPTIVE_FORM)){
                                        if (isForm) {
                                            webview.loadUrl("javascript: window.guideBridge.connect(function() {window.guideBridge.hideSubmitButtons();window.guideBridge.hideSaveButtons();window.guideBridge.hideSummaryPanel();window.guideBridge.hideFileAttachmentListingButtons();if (typeof window.guideBridge.hideResetButtons === 'function') { window.guideBridge.hideResetButtons();}});");
                                        }
                                        else {
                                            // hideToolBar is concatenated as the JS literal true
                                            // or false.
                                            webview.loadUrl("javascript: window.guideBridge.connect(function() {window.guideBridge.hideSubmitButtons();window.guideBridge.hideSaveButtons();window.guideBridge.hideFileAttachmentListingButtons();window.guideBridge.hideFileAttachments();window.guideBridge.hideSummaryPanel();if(" + hideToolBar +") { window.guideBridge.hideGlobalToolbar();}if (typeof window.guideBridge.hideResetButtons === 'function') { window.guideBridge.hideResetButtons();}});");
                                        }
                                    } else if(formType.equals(FORM_SET)){
                                        webview.loadUrl("javascript: window.formsetBridge.getNavigator().hideNavigator();window.formsetBridge.getNavigator().disableSwipe();");
                                    }
                                    JSONObject obj = new JSONObject();
                                    try {
                                        obj.put("type", FORM_LOADED);
                                    } catch (JSONException ex) {
                                          ex.printStackTrace();
                                    }
                                    // keepCallback is true, so loadFormCallbackContext can receive
                                    // further updates. This overload sends to the given context
                                    // without a null check.
                                    sendUpdate(loadFormCallbackContext, obj, true);
                                }
                            }
                        }
                    });
                }
            }.execute();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs only once the page reports full progress and no timeout or error has marked the
            // load as failed. So neither the timeout page nor a partly loaded page gets the form
            // scripts.
            if (!isAttachment && !loadFailed && webview != null && webview.getProgress() == 100) {
            	startAutoSaveTimer();
                 if (timeoutTask != null) {
                     // Cancelled so the timer cannot later replace a form that has loaded.
                     timeoutTask.cancel(true);
                 }
                if (formType.equals(MOBILE_FORM)) {
                     //Used to hide the submit buttons and the toolbar
                    webview.loadUrl("javascript:window.formBridge.connect(function(){ window.formBridge.hideSubmitButtons();window.fb.enableNavButton();if(window.formBridge.hideToolbar) { window.formBridge.hideToolbar(); }});");
                }
                else if(formType.equals(ADAPTIVE_FORM)){
                     String setDisable="";
                     // disableForm sits outside the connect callback, so it runs as soon as the
                     // script loads.
                     if(isReadOnlyForm){
                         setDisable = "window.guideBridge.disableForm(); ";
                     }
                    if (isForm) {
                        webview.loadUrl("javascript: "+setDisable+"window.guideBridge.connect(function() {window.guideBridge.hideSubmitButtons();window.guideBridge.hideSaveButtons();window.guideBridge.hideSummaryPanel();window.guideBridge.hideFileAttachmentListingButtons();if (typeof window.guideBridge.hideResetButtons === 'function') { window.guideBridge.hideResetButtons();} window.fb.enableNavButton();});");
                    }
                    else {
                        webview.loadUrl("javascript: "+setDisable+"window.guideBridge.connect(function() {window.guideBridge.hideSubmitButtons();window.guideBridge.hideSaveButtons();window.guideBridge.hideFileAttachmentListingButtons();window.guideBridge.hideFileAttachments();window.guideBridge.hideSummaryPanel();window.fb.enableNavButton();if(" + hideToolBar +") { window.guideBridge.hideGlobalToolbar();} if (typeof window.guideBridge.hideResetButtons === 'function') { window.guideBridge.hideResetButtons();}});");
                    }
                }else if(formType.equals(FORM_SET)){
                    webview.loadUrl("javascript: window.formsetBridge.getNavigator().hideNavigator();window.formsetBridge.getNavigator().disableSwipe();window.fb.enableNavButton();");
                }
                JSONObject obj = new JSONObject();
                try {
                    obj.put("type", FORM_LOADED);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                sendUpdate(loadFormCallbackContext, obj, true);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On an error the timer is cancelled and the timeout page is shown. FORM_LOADED is
            // still sent, so that type alone does not mean the form loaded.
            loadFailed = true;
            if (timeoutTask != null) {
                timeoutTask.cancel(true);
            }
            view.loadData(String.format(TIMEOUT_MESSAGE, cordova.getActivity().getResources().getString(R.string.network_timeout)), "text/html", "utf-8");
            JSONObject obj = new JSONObject();
            try {
                obj.put("type", FORM_LOADED);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            sendUpdate(loadFormCallbackContext, obj, true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Open links in an external browser
            if(!url.equals("about:blank")){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;
            } else{
                return false;
            }
        }
        private WebResourceResponse getWebResourceResponseBasedOnServerReachable(String url) {
            // blob: urls always take the default response, whether or not the server is reachable.
            // Other uncached urls get an empty body when the server is unreachable.
            if (serverReachable || (url != null && url.indexOf("blob:") == 0)) {
                return getDefaultWebResourceResponse();
            } else {
                return getEmptyWebResourceResponse();
            }
        }
        private WebResourceResponse getEmptyWebResourceResponse() {
            ByteArrayInputStream is = new ByteArrayInputStream("".getBytes());
            String mimetype = "text/plain";
            return new WebResourceResponse(mimetype, "UTF-8", is);
        }

        private boolean isFontFile(String extension) {
            boolean isFontFile = false;
            // The match is exact and case-sensitive against the listed lowercase extensions.
            if (fontExtensions.contains(extension)) {
                isFontFile = true;
            }
            return isFontFile;
        }

        /*
         * Looks up the cached file for the url with its query string removed.
         */
        private String getCachedResposeFromFileSystemForUrlWithoutQuery(String url){
            String filePath = null;
            try {
                URL urlObj = new URL(url);
                String query = urlObj.getQuery();
                if (query != null && !query.isEmpty()) {
                    int queryStartIndex = url.indexOf(query);
                    int urlEndIndex = queryStartIndex - 1; // drops the '?' before the query
                    String urlWithoutQuery = url.substring(0, urlEndIndex);
                    filePath = dbHandler.getFilePath(urlWithoutQuery);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return filePath;
        }
         public boolean isFormDataValidationRequired(){
            // Validation is skipped for auto-save and when the chosen option is "isDraft" or
            // "isTemplate".
            return !isAutoSave && !optionClickedGlobal.equals("isDraft")
            && !optionClickedGlobal.equals("isTemplate");
        }
        /*
        Loads the javascript that collects the form data, validating it where required,
        and passes it back to the native layer.
         */
        public void onDoneClick() {
            if (!loadFailed) {
                if(webview != null) {
                	if (isAutoSave != true){
                		// Skipped during auto-save, so focus is left where it is. Otherwise the
                		// focused field is blurred before the state is read.
                		webview.loadUrl("javascript: window.document.activeElement.blur();");
                	}
                    if (formType.equals(MOBILE_FORM)) {
                        if(!isFormDataValidationRequired()){
                            String isAutoSaveStr="false";
                            if(isAutoSave==true){
                                isAutoSaveStr="true";
                            }
                            // isAutoSaveStr is inserted as a bare JS boolean literal.
                            webview.loadUrl("javascript: if (!window.formBridge || window.formBridge.getFormState(true,1).errors) {window.fb.saveFormData('', '', '', 'false', '', " + isAutoSaveStr + ");} else {window.fb.postValidationProcessing(JSON.stringify(window.formBridge.getFormState(true,1).data), '', '', 'true', null, null, null);}");
                        } else{
                            webview.loadUrl("javascript: if (!window.formBridge || window.formBridge.getFormState(true,1).errors) {window.fb.saveFormData('', '', '', 'false', '', false);} else {window.formBridge.validateForm({success: function () {window.fb.postValidationProcessing(JSON.stringify(window.formBridge.getFormState(true,1).data), '', '', 'true', null, null, null);}, error: function (resultObject) {var somExpression = resultObject.getNextMessage().somExpression;window.fb.postValidationProcessing(JSON.stringify(window.formBridge.getFormState(true,1).data), '', '', 'false', null, null, somExpression);}});}");
                        }
                    }
                    else if(formType.equals(ADAPTIVE_FORM)){
                        // The adaptive branches cover isForm and validation in four cases. Only
                        // the isForm cases send the file attachment map and set a fileUploadPath.
                        // Only the validating cases call validate and report the first invalid
                        // som.
                        if(isForm != true && !isFormDataValidationRequired()){
                            webview.loadUrl("javascript: if(window.guideBridge) { window.guideBridge.getGuideState({'success': function(guideState) {window.fb.setSignedDocLink(window.guideBridge.getSignedDocDownloadLink()); window.fb.postValidationProcessing(JSON.stringify(guideState), '', '', 'true', null, null, null);},'error': function(error) {window.fb.logData(error);},reducedJSON:true});}");
                        }
                        else if (isForm == true && !isFormDataValidationRequired()) {
                            String uploadPathStart = "'appPath:///tempData/";
                            uploadPathStart += myTaskId;
                            uploadPathStart = uploadPathStart + "'";
                            webview.loadUrl("javascript: if(window.guideBridge) { window.guideBridge.getGuideState({'success': function(guideState) {var resultSomArray = [];window.fb.setSignedDocLink(window.guideBridge.getSignedDocDownloadLink()); var fileAttachmentMapJson = window.guideBridge.getFileAttachmentMap();fileAttachmentMap = JSON.stringify(fileAttachmentMapJson);var guideValueMap = ''; if(window.guideBridge._prepareGuideValueMap) {guideValueMap = window.guideBridge._prepareGuideValueMap();}window.fb.postValidationProcessing(JSON.stringify(guideState), fileAttachmentMap, JSON.stringify(guideValueMap), 'true', null, null, null);},'error': function(error) {window.fb.logData(error);},reducedJSON:true,'fileUploadPath': " + uploadPathStart + "});}");
                        }
                        else if(isForm == true) {
                            String uploadPathStart = "'appPath:///tempData/";
                            uploadPathStart += myTaskId;
                            uploadPathStart = uploadPathStart + "'";
                            webview.loadUrl("javascript: if(window.guideBridge) { window.guideBridge.getGuideState({'success': function(guideState) {var resultSomArray = [];var valid=window.guideBridge.validate(resultSomArray, null, false);window.fb.setSignedDocLink(window.guideBridge.getSignedDocDownloadLink()); var fileAttachmentMapJson = window.guideBridge.getFileAttachmentMap();fileAttachmentMap = JSON.stringify(fileAttachmentMapJson);var guideValueMap = ''; if(window.guideBridge._prepareGuideValueMap) {guideValueMap = window.guideBridge._prepareGuideValueMap();}if(valid) {window.fb.postValidationProcessing(JSON.stringify(guideState), fileAttachmentMap, JSON.stringify(guideValueMap), 'true', null, null, null);} else {window.fb.postValidationProcessing(JSON.stringify(guideState), fileAttachmentMap, JSON.stringify(guideValueMap), 'false', null, null, resultSomArray[0].som);}},'error': function(error) {window.fb.logData(error);},reducedJSON:true,'fileUploadPath': " + uploadPathStart + "});}");
                        } else {
                            webview.loadUrl("javascript: if(window.guideBridge) { window.guideBridge.getGuideState({'success': function(guideState) {var resultSomArray = [];var valid=window.guideBridge.validate(resultSomArray, null, false);window.fb.setSignedDocLink(window.guideBridge.getSignedDocDownloadLink()); var guideValueMap = ''; if(window.guideBridge._prepareGuideValueMap) {guideValueMap = window.guideBridge._prepareGuideValueMap();}if(valid) {window.fb.postValidationProcessing(JSON.stringify(guideState), '', JSON.stringify(guideValueMap), 'true', null, null, null);} else {window.fb.postValidationProcessing(JSON.stringify(guideState), '', JSON.stringify(guideValueMap), 'false', null, null, resultSomArray[0].som);}},'error': function(error) {window.fb.logData(error);},reducedJSON:true});}");
                        }
                    } else if(formType.equals(FORM_SET)){
                        if(!isFormDataValidationRequired()){
                            webview.loadUrl("javascript: if(window.formsetBridge) { var currentFormNumber = window.formsetBridge.getCurrentFormNumber();var currentPrefillJson = window.formsetBridge.getCurrentFormstate().getData();window.fb.saveFormStateJson(currentFormNumber, JSON.stringify(currentPrefillJson));var renderContext = window.formsetBridge.getRenderContext();window.fb.postValidationProcessing(JSON.stringify(renderContext), '', '', 'true', null, null, null);}");
                        }else {
                            webview.loadUrl("javascript: if(window.formsetBridge) { var currentFormNumber = window.formsetBridge.getCurrentFormNumber();var currentPrefillJson = window.formsetBridge.getCurrentFormstate().getData();window.fb.saveFormStateJson(currentFormNumber, JSON.stringify(currentPrefillJson));var validResult = window.formsetBridge.validateFormset();var renderContext = window.formsetBridge.getRenderContext();if(!validResult.isSuccess() || validResult.getData().valid === false) {if (validResult.getData().reason === 'currentFormInvalid') {window.fb.postValidationProcessing(JSON.stringify(renderContext), '', '', 'false','currentFormInvalid',null,validResult.getNextMessage().data);} else if (validResult.getData().reason === 'formsetIncomplete') {var invalidObject = validResult.getNextMessage();window.fb.postValidationProcessing(JSON.stringify(renderContext), '', '', 'false','formsetIncomplete',invalidObject.data.formNumber,invalidObject.data.invalidField);} else {window.fb.postValidationProcessing(JSON.stringify(renderContext), '', '', 'false','unExpectedError',null,validResult.getNextMessage().message);}} else {window.fb.postValidationProcessing(JSON.stringify(renderContext), '', '', 'true', null, null, null);}}");
                        }
                    }
                }
            }else{ // The form failed to load
            	// When the load failed, no script runs. The failure is reported with
            	// FORM_DOM_SAVE_FAILURE and "false".
            	onFormDoneClick(FORM_DOM_SAVE_FAILURE,"false", stepNameGlobal);
            }
        }

        //Navigates back to the previous item or form
        public void onBackClick() {
            // Nothing happens after a failed load, and nothing for MOBILE_FORM.
            if (!loadFailed) {
                if(formType.equals(ADAPTIVE_FORM)){
                    webview.loadUrl("javascript:  window.guideBridge.setFocus(null, 'prevItemDeep', true);window.fb.enableNavButton();");
                } else if(formType.equals(FORM_SET)){
                    // A previous form number of 0 means there is no earlier form, so an alert is
                    // shown instead of navigating. enableNavButton is called on every path.
                    webview.loadUrl("javascript: var mwsNavigator= window.formsetBridge.getNavigator(); if(mwsNavigator.getPreviousFormNumber() === 0) {window.fb.enableNavButton(); window.fb.showAlertForNoMoreForms(); } else {mwsNavigator.showPreviousForm({success:function(){window.fb.enableNavButton();window.fb.logData('success in showPreviousForm');},error:function(){window.fb.enableNavButton();window.fb.logData('error in showPreviousForm');},context:this});}");
                }
            }
        }
    }
}
