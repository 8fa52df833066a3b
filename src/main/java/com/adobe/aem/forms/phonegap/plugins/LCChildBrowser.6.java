package com.adobe.aem.forms.phonegap.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import com.adobe.aem.forms.R;
import com.adobe.aem.forms.common.LCSQLiteDBHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimerTask;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class LCChildBrowser extends CordovaPlugin {
    private WebView webview;
    private final ChildBrowserClient myBrowserClient = new ChildBrowserClient();

    private static String MOBILE_FORM = "NewHtmlTaskForm";
    private static String ADAPTIVE_FORM = "AdaptiveTaskForm";
    private static String FORM_SET = "FormSetTaskForm";

    private static String FORM_DOM_SAVE_SUCCESS = "OfflineDataSaved";
    private static String FORM_DOM_SAVE_FAILURE = "NetworkConnectionTimeout";
    private String myFormDomFile = null;
    private String myAppDocsPath;

    private String formType;
    public LCSQLiteDBHandler dbHandler;

    private String myAttachmentMapFile;
    private String myGuideValueMapFile;
    private String myTaskId;
    private boolean isForm = false;
    private boolean isWorkFlowItemTask = false;
    private String commentGlobal;
    private String routeSelectedGlobal = "";
    private Boolean isCommentAllowed = false;
    private boolean isAutoSave = false;
    private String optionClickedGlobal = "";
    private String stepNameGlobal = "";
    private String isDraftTemplate = "false";
    private ArrayList<String> templateNameListGlobal;
    private String signedPdf;
    private JSONObject listOfForms;
    private JSONObject listOfFormTitles;

    public class ChildBrowserClient extends WebViewClient {
        private boolean loadFailed = false;

        public void onNextClick() {
            if (!loadFailed)
                if (formType.equals("AdaptiveTaskForm")) {
                    LCChildBrowser.this.webview.loadUrl("javascript: window.guideBridge.setFocus(null, 'nextItemDeep', true);window.fb.enableNavButton();");
                } else if (formType.equals(FORM_SET)) {
                    // A next form number of 0 means there is no further form, so an alert is shown
                    // instead of validating. showNextForm has failOnValidations false.
                    LCChildBrowser.this.webview.loadUrl("javascript: var mwsNavigator= window.formsetBridge.getNavigator(); if(mwsNavigator.getNextFormNumber() ===0){ window.fb.enableNavButton(); window.fb.showAlertForNoMoreForms();} else {window.formsetBridge.validateCurrentForm({success:function(){ mwsNavigator.showNextForm({success:function(){window.fb.enableNavButton();window.fb.logData('success in showNextForm');},error:function(){window.fb.enableNavButton();window.fb.logData('error in showNextForm');},context:this,failOnValidations:false});}, error:function(somExpression){window.fb.showAlert('showNextForm',0);window.fb.logData('Error in ValidateForm '+somExpression);}});}");
                }
        }

        public void JumpForm(String index) {
            if (!this.loadFailed)
                if (formType.equals(FORM_SET))
                    LCChildBrowser.this.webview.loadUrl("javascript: var mwsNavigator= window.formsetBridge.getNavigator(); var formNum = " + index + ";var currentFormNumber = window.formsetBridge.getCurrentFormNumber();if(currentFormNumber == formNum){    window.fb.enableNavButton();} else {window.formsetBridge.validateCurrentForm({success:function(){mwsNavigator.showForm(formNum,{success:function(){window.fb.enableNavButton();window.fb.logData('success in showForm');},error:function(){window.fb.enableNavButton();window.fb.logData('error in showForm');},context:this});}, error:function(somExpression){window.fb.showAlert('showForm',formNum);window.fb.logData('Error in ValidateForm in JumpForm: '+somExpression);}});}");
        }

        private WebResourceResponse getDefaultWebResourceResponse() {
            return null;
        }

    }

    class AutoSaveTask extends TimerTask {

        /**
         * The flag is set before the UI-thread post, so the save path started by onDoneClick
         * already sees an autosave.
         */
        public void run() {
            isAutoSave = true;
            LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    myBrowserClient.onDoneClick();
                }
            });
        }
    }


    final class FormDomHandler {
        ArrayList<String> attachmentFileNameArray = new ArrayList<>();
        ArrayList<String> attachmentFilePathArray = new ArrayList();
        String previewAttachmentFilePath = "";

        ArrayList<String> mimeTypeArray = new ArrayList();
        private String formStateJson;
        private String htmlJsonData;
        private String htmlData;
        private Context myContext;

        public FormDomHandler(Context context) {
            myContext = context;
        }

        @JavascriptInterface
        public void postValidationProcessing(final String formDom, final String fileAttachmentMap, final String guideValueMap, final String isValidForm, final String reason, final String jumpformNumber, final String somExp) {
            // Only the exact string "false" marks the form invalid; any other value, including
            // null, takes the save path.
            if ("false".equals(isValidForm)) {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(myContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

                builder.setTitle(myContext.getResources().getString(R.string.confirm_title));
                builder.setMessage("The " + myContext.getResources().getString(R.string.form_invalid_complete));
                builder.setCancelable(false);
                builder.setNeutralButton(myContext.getResources().getString(R.string.confirm_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                enableNavButton();
                                optionClickedGlobal = "";
                                isDraftTemplate = "false";
                                webView.loadUrl("javascript: window.plugins.childBrowser.enableButtons();");
                            }
                        });
                    }
                });

                builder.setNegativeButton(myContext.getResources().getString(R.string.confirm_fix_error), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        optionClickedGlobal = "";
                        isDraftTemplate = "false";
                        LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                webView.loadUrl("javascript: window.plugins.childBrowser.enableButtons();");
                                // JSONObject.quote turns somExp into a double-quoted, escaped
                                // JavaScript string, so quotes or backslashes in it cannot end the
                                // script early.
                                final String quotedSomExp = JSONObject.quote(somExp);
                                if (formType.equals(MOBILE_FORM)) {
                                    LCChildBrowser.this.webview.evaluateJavascript("window.fb.enableNavButton();window.formBridge.setFocus(" + quotedSomExp + ");", null);
                                } else if (formType.equals(ADAPTIVE_FORM)) {
                                    LCChildBrowser.this.webview.evaluateJavascript("window.fb.enableNavButton();window.guideBridge.setFocus(" + quotedSomExp + ");", null);
                                } else {
                                    // currentFormInvalid focuses the failing field in the form on
                                    // screen; other reasons first switch to the form numbered
                                    // jumpformNumber and focus there once it is shown.
                                    if ("currentFormInvalid".equals(reason)) {
                                        LCChildBrowser.this.webview.evaluateJavascript("window.fb.enableNavButton();window.formsetBridge.setFocus(" + quotedSomExp + ");", null);
                                    } else {
                                        // The form number goes in as a quoted string and is turned
                                        // back into a number with Number(); a non-numeric value
                                        // becomes NaN rather than raw script.
                                        LCChildBrowser.this.webview.evaluateJavascript("var mwsNavigator=window.formsetBridge.getNavigator();" + "mwsNavigator.showForm(Number(" + JSONObject.quote(jumpformNumber)
                                                + "),{success:function(){window.fb.enableNavButton();window.fb.logData('success in showForm');var somExpression =" + quotedSomExp
                                                + ";if(somExpression !== 'undefined') window.formsetBridge.setFocus(somExpression);},error:function(){window.fb.enableNavButton();window.fb.logData('error in showForm');},context:this});", null);
                                    }
                                }
                            }
                        });
                    }
                });
                // For form sets the generic message set above is replaced according to reason; any
                // other reason keeps it.
                if (formType.equals(FORM_SET)) {
                    if ("unExpectedError".equals(reason)) {
                        builder.setMessage("An error " + somExp + " has occurred." + myContext.getResources().getString(R.string.skip_error));
                    } else if ("currentFormInvalid".equals(reason)) {
                        builder.setMessage("The " + myContext.getResources().getString(R.string.form_invalid_complete));
                    } else if ("formsetIncomplete".equals(reason)) {
                        // If jumpformNumber is not a key of listOfFormTitles, the exception is
                        // caught and the generic message stays.
                        try {
                            builder.setMessage("The " + listOfFormTitles.getString(jumpformNumber) + " " + myContext.getResources().getString(R.string.form_invalid_complete));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                AlertDialog alert2 = builder.create();
                alert2.show();
            } else {
                // Drafts of workflow items are saved at once under the current step name; every
                // other draft or template first asks for a name.
                if (optionClickedGlobal.equals("isTemplate") || optionClickedGlobal.equals("isDraft")) {
                    if (optionClickedGlobal.equals("isDraft") && isWorkFlowItemTask) {
                        saveFormData(formDom, fileAttachmentMap, guideValueMap, isValidForm, stepNameGlobal, isAutoSave);
                    } else {
                        showFormNameEditingDialog(formDom, fileAttachmentMap, guideValueMap, isValidForm);
                    }
                } else {
                    if (isDraftTemplate.contentEquals("true")) {
                        File directory = new File(myAppDocsPath + "/TemplateFormJson");
                    }
                    // A manual save of a workflow item asks for a comment first; an autosave never
                    // shows a dialog.
                    if (isWorkFlowItemTask && !isAutoSave) {
                        showCommentDialog(formDom, fileAttachmentMap, guideValueMap, "true");
                    } else {
                        saveFormData(formDom, fileAttachmentMap, guideValueMap, "true", stepNameGlobal, isAutoSave);
                    }
                }
            }
        }

        private void showTemplateOverwriteConfirmationDialog(final String formDom, final String fileAttachmentMap, final String guideValueMap, final String isValidForm) {
            try {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LCChildBrowser.this.cordova.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                dialogBuilder.setTitle(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_save_template));
                dialogBuilder.setMessage(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.overwrite_template));
                dialogBuilder.setCancelable(false);

                dialogBuilder.setNegativeButton(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        File directory = new File(myAppDocsPath + "/TemplateFormJson");
                        // mkdirs returns false when the directory already exists, so isDirectory
                        // lets the save go on; the save is skipped only when the directory is
                        // missing and cannot be made.
                        if (directory.mkdirs() || directory.isDirectory()) {
                            saveFormData(formDom, fileAttachmentMap, guideValueMap, isValidForm, LCChildBrowser.this.stepNameGlobal, false);
                        }
                    }
                });
                dialogBuilder.setNeutralButton(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                webView.loadUrl("javascript: window.plugins.childBrowser.enableButtons();");
                            }
                        });
                    }
                });
                LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        dialogBuilder.create().show();
                    }
                });
            } catch (Exception e) {
            }

        }

        private void showFormNameEditingDialog(final String formDom, final String fileAttachmentMap, final String guideValueMap, final String isValidForm) {
            try {

                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LCChildBrowser.this.cordova.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                if (optionClickedGlobal.equals("isTemplate")) {
                    dialogBuilder.setTitle(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_save_template));
                    dialogBuilder.setMessage(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_save_template_message));
                } else {
                    dialogBuilder.setTitle(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_save_draft));
                    dialogBuilder.setMessage(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_save_draft_message));
                }

                dialogBuilder.setCancelable(false);
                final EditText input = new EditText(LCChildBrowser.this.cordova.getActivity());
                // Sets 50 pixels of left and right padding and keeps the field's own top and
                // bottom padding.
                input.setPadding(50, input.getCompoundPaddingTop(), 50, input.getCompoundPaddingBottom());
                input.setTextColor(Color.BLACK);
                input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                input.setText(stepNameGlobal);
                dialogBuilder.setView(input);
                dialogBuilder.setNegativeButton(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // The typed name replaces stepNameGlobal before the duplicate check, so
                        // the overwrite dialog saves under the new name.
                        stepNameGlobal = input.getText().toString();
                        // A template name already in templateNameListGlobal needs confirmation
                        // before it is overwritten; drafts never ask.
                        if (optionClickedGlobal.equals("isTemplate") && templateNameListGlobal.contains(stepNameGlobal)) {
                            showTemplateOverwriteConfirmationDialog(formDom, fileAttachmentMap, guideValueMap, isValidForm);
                        } else {
                            File directory = new File(myAppDocsPath + "/TemplateFormJson");
                            if (directory.mkdirs() || directory.isDirectory()) {
                                saveFormData(formDom, fileAttachmentMap, guideValueMap, isValidForm, LCChildBrowser.this.stepNameGlobal, false);
                            }
                        }
                        // Reset once Save is pressed, whichever save path was taken.
                        optionClickedGlobal = "";
                    }
                });
                dialogBuilder.setNeutralButton(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Cancel clears the draft or template state and re-enables the page
                        // buttons.
                        optionClickedGlobal = "";
                        isDraftTemplate = "false";
                        LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                webView.loadUrl("javascript: window.plugins.childBrowser.enableButtons();");
                            }
                        });
                    }
                });
                LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        dialogBuilder.create().show();
                    }
                });
            } catch (Exception e) {
            }

        }

        private void showCommentDialog(final String formDom, final String fileAttachmentMap, final String guideValueMap, final String isValidForm) {
            try {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LCChildBrowser.this.cordova.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                // The route name fills the title as given and the message in lower case.
                dialogBuilder.setTitle(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.task_title, routeSelectedGlobal));
                String complete = routeSelectedGlobal.toLowerCase();
                dialogBuilder.setMessage(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_submit_task_message, complete));
                dialogBuilder.setCancelable(false);
                final EditText input = new EditText(LCChildBrowser.this.cordova.getActivity());
                input.setPadding(50, input.getCompoundPaddingTop(), 50, input.getCompoundPaddingBottom());
                input.setTextColor(Color.BLACK);
                input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                input.setSingleLine(false);
                input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                input.setHint(R.string.comment_placeholder);
                input.setHintTextColor(Color.GRAY);
                input.setSingleLine(false);
                input.setMinLines(3);
                input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                // When comments are not allowed the field is never shown, so commentGlobal is
                // saved as the empty text of an untouched field.
                if (isCommentAllowed) {
                    dialogBuilder.setView(input);
                }
                dialogBuilder.setNegativeButton(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_submit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        commentGlobal = input.getText().toString();
                        saveFormData(formDom, fileAttachmentMap, guideValueMap, isValidForm, LCChildBrowser.this.stepNameGlobal, isAutoSave);
                        optionClickedGlobal = "";
                        routeSelectedGlobal = "";
                    }
                });
                dialogBuilder.setNeutralButton(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        optionClickedGlobal = "";
                        routeSelectedGlobal = "";

                        LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                webView.loadUrl("javascript: window.plugins.childBrowser.enableButtons();");
                            }
                        });
                    }
                });
                LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        dialogBuilder.create().show();
                    }
                });
            } catch (Exception e) {
            }

        }

        @JavascriptInterface
        public void saveFormData(final String formDom, final String fileAttachmentMap, final String guideValueMap, final String isValidForm, final String stepName, final boolean autoSave) {
            // The status stays at failure unless the form DOM is written; a false
            // queryFormDomFileName or an empty formDom reports failure.
            String saveStatus = FORM_DOM_SAVE_FAILURE;
            // Cleared at once so a later save is not taken for a draft or template save.
            optionClickedGlobal = "";
            if (queryFormDomFileName(false)) {
                if (formDom.length() != 0) {

                    File domFile = new File(myFormDomFile);

                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(domFile);

                        fileOutputStream.write(formDom.getBytes("UTF-8"));

                        fileOutputStream.close();
                        saveStatus = FORM_DOM_SAVE_SUCCESS;
                        // An autosave reports to the page with the task id and 1 and does not go
                        // through onFormDoneClick.
                        if (autoSave) {
                            LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    webView.loadUrl("javascript: window.plugins.childBrowser.autoSaveTask('" + myTaskId + "', 1);");

                                }
                            });
                        }
                    } catch (IOException e) {
                        isAutoSave = false;
                        if (!autoSave) {
                            onFormDoneClick(saveStatus, isValidForm, stepName);
                        }
                    }
                }
                // The attachment map is written even when formDom is empty, and a failure here
                // does not change saveStatus.
                if (fileAttachmentMap.length() != 0) {
                    File fileAttachmentMapFile = new File(myAttachmentMapFile);
                    try {
                        FileOutputStream fileAttachmentMapOutputStream = new FileOutputStream(fileAttachmentMapFile);
                        fileAttachmentMapOutputStream.write(fileAttachmentMap.getBytes("UTF-8"));
                        fileAttachmentMapOutputStream.close();
                    } catch (IOException e) {
                        isAutoSave = false;
                    }
                }
                // The guide value map is kept only for adaptive forms opened outside a workflow
                // item.
                if (isForm && !isWorkFlowItemTask) {
                    if (formType.equals(ADAPTIVE_FORM)) {
                        if (guideValueMap.length() != 0) {
                            File guideValueMapFile = new File(myGuideValueMapFile);
                            try {
                                FileOutputStream guideValueMapOutputStream = new FileOutputStream(guideValueMapFile);
                                guideValueMapOutputStream.write(guideValueMap.getBytes("UTF-8"));
                                guideValueMapOutputStream.close();
                            } catch (IOException e) {
                                isAutoSave = false;
                            }
                        }
                    }
                }
            }
            // Reset on every path so the next manual save is not treated as an autosave.
            isAutoSave = false;
            if (!autoSave) {
                onFormDoneClick(saveStatus, isValidForm, stepName);
            }
        }

        @JavascriptInterface
        public void setSignedDocLink(String link) {
            signedPdf = link;

        }

        @JavascriptInterface
        public void getHtml(String key) {

            String finalJson = "";
            try {
                // A key not in listOfForms leaves finalJson empty, and that empty value is still
                // looked up.
                finalJson = listOfForms.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String path = dbHandler.getFilePath(finalJson);
            // When no path is found neither the success nor the error handler is called.
            if (path != null) {
                String errorMessage = "";
                try {
                    BufferedReader br = new BufferedReader(new FileReader(path));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // readLine drops line terminators, so lines are joined with no newline;
                        // this is why only backslashes and quotes need escaping to keep the
                        // single-quoted literal on one line.
                        sb.append(line);
                    }
                    br.close();
                    htmlData = sb.toString();
                    // Escape backslashes and single quotes for the JavaScript string literal
                    htmlData = htmlData.replaceAll("\\\\", "\\\\\\\\");
                    htmlData = htmlData.replaceAll("'", "\\\\'");
                    LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            webview.evaluateJavascript("javascript:window.mwsFormProvider.htmlSuccessHandler.apply(window.mwsFormProvider.htmlContext," + "['" + htmlData + "']);", null);
                        }
                    });
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                    final String finalErrorMessage = errorMessage;
                    LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // The exception message is quoted with JSONObject.quote so it forms a
                            // valid string argument.
                            webview.evaluateJavascript("window.mwsFormProvider.htmlErrorHandler.apply(window.mwsFormProvider.htmlContext," + "[" + JSONObject.quote(finalErrorMessage) + "]);", null);
                        }
                    });
                }
            }

        }
    }
}
