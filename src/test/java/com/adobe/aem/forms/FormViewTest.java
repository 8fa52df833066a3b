/*
 * Single task forms are checked from showing to closing: the injected bridge script, state
 * restored from the task folder and cached resources served by the WebView client. The tests also
 * cover saving and submitting through postValidationProcessing, the draft, template and workflow
 * dialogs, auto-save, task actions and discard. Each test opens pinned task t1 with the
 * FormTestBase helpers, starts plugin actions with exec and plays the page's part by calling "fb".
 * It checks the results reported to the plugin call by type number, the files below docs() and the
 * JavaScript sent to either WebView.
 */
package com.adobe.aem.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Show a task form, save or submit it, auto-save, task actions and discard. */
public class FormViewTest extends FormTestBase {

    /**
     * Reads the whole response stream as UTF-8 text.
     */
    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void showsTheCachedFormWithItsBridgeScript() throws Exception {
        String url = form("f1", 1000);
        Calls shown = openTask(url, "NewHtmlTaskForm", "");
        assertTrue(shown.ok());
        WebView child = child();
        // The form WebView is added straight into MainActivity.view.
        assertSame(MainActivity.view, child.getParent());
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(child).getLastLoadDataWithBaseURL();
        // The base URL is the server root, so relative links in the cached page resolve against
        // it.
        assertEquals(host + "/", load.baseUrl);
        // The bridge script is inserted right after the closing title tag.
        assertTrue(load.data.contains("<title>f1</title><script type=\"text/javascript\">window.addEventListener('FormBridgeInitialized'"));
        // The task id is passed to the page as mfDraftId.
        assertTrue(load.data.contains("window.formBridge.customContextProperty('mfDraftId','t1');"));
        assertTrue(load.data.contains("f1 1000"));
        assertTrue(child.getSettings().getUserAgentString().startsWith("Forms-Mobile "));

        // When the page finishes loading, the call reports type 5 and the page is told to hide its
        // submit buttons and enable navigation.
        shadowOf(child).getWebViewClient().onPageFinished(child, url);
        assertEquals(5, shown.awaitType(5).getInt("type"));
        assertTrue(childJs().contains("window.formBridge.hideSubmitButtons();window.fb.enableNavButton();"));
    }

    @Test
    public void aFormWithoutATitleStillGetsItsBridgeScript() throws Exception {
        String url = form("nt", 1000);
        // Replaces the page that form() served with one that has no title tag.
        serve("/content/forms/nt.html", "<html><body>nt</body></html>");
        openTask(url, "NewHtmlTaskForm", "");
        String data = shadowOf(child()).getLastLoadDataWithBaseURL().data;
        // Without a title, the script is still prefixed by a closing title tag and is appended
        // after a newline at the end of the page.
        assertTrue(data.startsWith("<html><body>nt</body></html>\n</title><script type=\"text/javascript\">"));
    }

    @Test
    public void anAdaptiveFormRestoresItsSavedStateAndHidesItsToolbarBehindButtons() throws Exception {
        String url = form("af", 1000);
        signIn();
        exec("TaskPinPlugin", "createTaskDirectory", "t1");
        // The saved guide state and attachment map in the task folder are restored into the page.
        write(new File(docs(), "t1/form.json"), "{\"guideState\":{\"s\":1}}");
        write(new File(docs(), "t1/fileAttachmentMap.json"), "{\"m\":1}");
        String panel = serve("/content/panels/t.json", "{\"json\":\"T\"}");
        // Of the two listed forms, only b was cached as a child; a points at a URL that is never
        // served.
        openTask(url, "AdaptiveTaskForm", "{\"b\":\"" + panel + "\"}", "hideToolbar", "true",
                "listOfForms", "{\"a\":\"" + host + "/none.json\",\"b\":\"" + panel + "\"}");

        String data = shadowOf(child()).getLastLoadDataWithBaseURL().data;
        assertTrue(data.contains("window.addEventListener('bridgeInitializeStart'"));
        assertTrue(data.contains("window.guideBridge.setIsOffline(false);"));
        assertTrue(data.contains("var guidestate = {\"guideState\":{\"s\":1}};"));
        assertTrue(data.contains("var attachmentMap = JSON.stringify({\"m\":1});"));
        // Only the cached panel appears, keyed by its name, with its json field as the value.
        assertTrue(data.contains("this.multipletemplatejson = {\"b\":\"T\"};"));

        View back = MainActivity.view.findViewById(R.id.backButton);
        View next = MainActivity.view.findViewById(R.id.forwardButton);
        assertFalse(back.isEnabled());
        // An adaptive form gets back and forward buttons but no filter field.
        assertNull(MainActivity.view.findViewById(R.id.filterText));
        fb("enableNavButton");
        assertTrue(back.isEnabled() && next.isEnabled());
        touch(back);
        // Its buttons move through the panels with prevItemDeep and nextItemDeep.
        assertTrue(childJs().contains("'prevItemDeep'"));
        fb("enableNavButton");
        touch(next);
        assertTrue(childJs().contains("'nextItemDeep'"));
    }

    @Test
    public void childBrowserClientServesCachedResourcesAndShowsTheTimeoutPage() throws Exception {
        serve("/etc/a.js", "var a;");
        serve("/etc/s.css", "s{}");
        serve("/etc/i.png", "PNG");
        serve("/etc/d.json", "{}");
        serve("/etc/f.woff", "FONT");
        // The manifest lists five resources, one per file type.
        String url = form("f1", 1000, "/etc/a.js", "/etc/s.css", "/etc/i.png", "/etc/d.json", "/etc/f.woff");
        openTask(url, "NewHtmlTaskForm", "");
        WebView child = child();
        WebViewClient client = shadowOf(child).getWebViewClient();

        // A listed resource is served from the cache, with a MIME type chosen by its extension.
        WebResourceResponse js = client.shouldInterceptRequest(child, host + "/etc/a.js");
        assertEquals("text/javascript", js.getMimeType());
        assertEquals("var a;", body(js));
        assertEquals("text/css", client.shouldInterceptRequest(child, host + "/etc/s.css").getMimeType());
        assertEquals("image/png", client.shouldInterceptRequest(child, host + "/etc/i.png").getMimeType());
        // A .json file is served as text/js.
        assertEquals("text/js", client.shouldInterceptRequest(child, host + "/etc/d.json").getMimeType());
        // A query string is dropped for the font, while the same query on a.js is not served
        // below.
        assertEquals("FONT", body(client.shouldInterceptRequest(child, host + "/etc/f.woff?v=2")));
        // Unlisted resources go to the network while online.
        assertNull(client.shouldInterceptRequest(child, host + "/etc/other.js"));
        assertNull(client.shouldInterceptRequest(child, host + "/etc/a.js?v=2"));

        // Showing the form again with isOffline true changes how cache misses are answered.
        Calls shown = exec("ChildBrowserCommand", "showForm", new JSONObject().put("formUrl", url).put("taskId", "t1")
                .put("taskFormType", "NewHtmlTaskForm").put("isOffline", "true"));
        // Offline, an unlisted resource gets an empty text/plain response instead of a network
        // request.
        WebResourceResponse offline = client.shouldInterceptRequest(child, host + "/etc/other.js");
        assertEquals("text/plain", offline.getMimeType());
        assertEquals("", body(offline));
        // blob: URLs are never intercepted.
        assertNull(client.shouldInterceptRequest(child, "blob:" + host + "/1"));
        // Cached files live under lcforms in the app's files folder; once the file is gone, the
        // offline answer is an empty body.
        new File(activity.getFilesDir(), "lcforms/etc/a.js").delete();
        assertEquals("", body(client.shouldInterceptRequest(child, host + "/etc/a.js")));

        // Links that lead off the form open in an outside app and are not loaded in the form.
        assertTrue(client.shouldOverrideUrlLoading(child, "http://example.org/help"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(client.shouldOverrideUrlLoading(child, "about:blank"));

        // A load error shows the network timeout page and still reports type 5.
        client.onReceivedError(child, -2, "offline", url);
        assertTrue(shadowOf(child).getLastLoadData().data.contains(activity.getString(R.string.network_timeout)));
        assertEquals(5, shown.awaitType(5).getInt("type"));
        // After a timeout, pre-validation ends at once with a type 2 result that marks the form
        // invalid.
        exec("ChildBrowserCommand", "initiateFormPreValidation", new JSONObject().put("stepName", "s"));
        JSONObject done = shown.awaitType(2);
        assertEquals("NetworkConnectionTimeout", done.getString("formData"));
        assertEquals("false", done.getString("isValidForm"));
    }

    @Test
    public void savesTheFormThroughTheBridgeAndReportsType2() throws Exception {
        String url = form("af", 1000);
        Calls shown = openTask(url, "AdaptiveTaskForm", "");
        // For an adaptive form, pre-validation injects guideBridge validation and asks for the
        // attachment map.
        assertTrue(exec("ChildBrowserCommand", "initiateFormPreValidation", new JSONObject().put("stepName", "Step 1")).ok());
        assertTrue(childJs().contains("var valid=window.guideBridge.validate(resultSomArray, null, false);"));
        assertTrue(childJs().contains("window.guideBridge.getFileAttachmentMap()"));

        // The signed document link is kept and returned as signedPdf.
        fb("setSignedDocLink", host + "/signed.pdf");
        // The first three arguments are written to form.json, fileAttachmentMap.json and
        // guideMap.json. "true" marks the form valid, so the save finishes without a dialog.
        fb("postValidationProcessing", "{\"guideState\":1}", "{\"f\":1}", "{\"g\":1}", "true", null, null, null);
        JSONObject done = shown.awaitType(2);
        assertEquals("OfflineDataSaved", done.getString("formData"));
        assertEquals("true", done.getString("isValidForm"));
        // The stepName from pre-validation comes back as modifiedStepName.
        assertEquals("Step 1", done.getString("modifiedStepName"));
        assertEquals(host + "/signed.pdf", done.getString("signedPdf"));
        File task = new File(docs(), "t1");
        assertEquals("{\"guideState\":1}", read(new File(task, "form.json")));
        assertEquals("{\"f\":1}", read(new File(task, "fileAttachmentMap.json")));
        assertEquals("{\"g\":1}", read(new File(task, "guideMap.json")));
    }

    @Test
    public void anInvalidFormShowsItsReasonAndItsButtonsGoBackToTheForm() throws Exception {
        Calls shown = openTask(form("f1", 1000), "NewHtmlTaskForm", "");
        exec("ChildBrowserCommand", "initiateFormPreValidation", new JSONObject());
        // A plain HTML form is validated through formBridge.
        assertTrue(childJs().contains("window.formBridge.validateForm("));

        // With no form number, the message names no form, only "The" and the shared text.
        fb("postValidationProcessing", "{}", "", "", "false", null, null, "form1.field'1");
        assertEquals("Incomplete Form", shadowOf(dialog()).getTitle());
        assertEquals("The " + activity.getString(R.string.form_invalid_complete), shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        // The field name keeps its apostrophe inside the double-quoted argument.
        assertEquals("window.fb.enableNavButton();window.formBridge.setFocus(\"form1.field'1\");",
                shadowOf(child()).getLastEvaluatedJavascript());
        assertEquals("javascript: window.plugins.childBrowser.enableButtons();", mainJs());

        fb("postValidationProcessing", "{}", "", "", "false", null, null, "x");
        ((WebView) appView.getView()).loadUrl("javascript:0");
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("javascript: window.plugins.childBrowser.enableButtons();", mainJs());
        // An invalid form reports no type 2 result and writes no form.json.
        assertNull(shown.typed(2));
        assertFalse(new File(docs(), "t1/form.json").exists());
    }

    @Test
    public void draftsAndTemplatesAskForANameAndTemplatesBeforeOverwriting() throws Exception {
        Calls shown = openTask(form("f1", 1000), "NewHtmlTaskForm", "");
        // A draft asks for a name, prefilled with stepName, before saving.
        exec("ChildBrowserCommand", "initiateFormPreValidation", new JSONObject().put("optionClicked", "isDraft").put("stepName", "Draft A"));
        assertTrue(childJs().contains("window.fb.postValidationProcessing(JSON.stringify(window.formBridge.getFormState(true,1).data)"));
        fb("postValidationProcessing", "{\"d\":1}", "", "", "true", null, null, null);
        assertEquals(activity.getString(R.string.confirm_save_draft), shadowOf(dialog()).getTitle());
        EditText name = (EditText) shadowOf(dialog()).getView();
        assertEquals("Draft A", name.getText().toString());
        name.setText("Draft B");
        press(DialogInterface.BUTTON_NEGATIVE);
        // The edited name is returned as modifiedStepName, and the state goes to the task's
        // form.json.
        assertEquals("Draft B", shown.awaitType(2).getString("modifiedStepName"));
        assertEquals("{\"d\":1}", read(new File(docs(), "t1/form.json")));

        // Cleared so that awaitType cannot return the draft's result.
        shown.results.clear();
        // The chosen name is in templateNameList, so saving it asks to overwrite first.
        exec("ChildBrowserCommand", "initiateFormPreValidation", new JSONObject().put("optionClicked", "isTemplate")
                .put("isDraftTemplate", "true").put("templateNameList", new JSONArray().put("Tpl")).put("stepName", "x"));
        fb("postValidationProcessing", "{\"t\":1}", "", "", "true", null, null, null);
        assertEquals(activity.getString(R.string.confirm_save_template), shadowOf(dialog()).getTitle());
        ((EditText) shadowOf(dialog()).getView()).setText("Tpl");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.overwrite_template), shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Tpl", shown.awaitType(2).getString("modifiedStepName"));
        // Templates are saved outside the task folder, under TemplateFormJson.
        assertEquals("{\"t\":1}", read(new File(docs(), "TemplateFormJson/form.json")));
    }

    @Test
    public void aWorkflowItemAsksForACommentAndSavesDraftsAtOnce() throws Exception {
        // Workflow items that allow comments ask for a comment before routing.
        Calls shown = openTask(form("f1", 1000), "NewHtmlTaskForm", "", "isWorkFlowItemTask", "true", "isCommentAllowed", "true");
        exec("ChildBrowserCommand", "initiateFormPreValidation", new JSONObject().put("routeSelected", "Approve").put("stepName", "Review"));
        fb("postValidationProcessing", "{\"w\":1}", "", "", "true", null, null, null);
        // The title and the question are built from the chosen route.
        assertEquals("Approve Task", shadowOf(dialog()).getTitle());
        assertEquals("Do you want to approve this task?", shadowOf(dialog()).getMessage());
        ((EditText) shadowOf(dialog()).getView()).setText("Looks good");
        press(DialogInterface.BUTTON_NEGATIVE);
        JSONObject done = shown.awaitType(2);
        // The typed comment is returned with the result.
        assertEquals("Looks good", done.getString("comment"));
        assertEquals("Review", done.getString("modifiedStepName"));

        shown.results.clear();
        exec("ChildBrowserCommand", "initiateFormPreValidation", new JSONObject().put("optionClicked", "isDraft").put("stepName", "Review"));
        // In a workflow item a draft saves at once: no name dialog appears and the result arrives
        // straight away.
        fb("postValidationProcessing", "{\"w\":2}", "", "", "true", null, null, null);
        assertEquals("Review", shown.awaitType(2).getString("modifiedStepName"));
        assertEquals("{\"w\":2}", read(new File(docs(), "t1/form.json")));
    }

    @Test
    public void autoSaveWritesTheTildeFileUntilTheFormIsClosed() throws Exception {
        // Set before opening, so the timer starts once the page finishes loading.
        exec("ChildBrowserCommand", "setAutoSaveInterval", "1");
        String url = form("f1", 1000);
        Calls shown = openTask(url, "NewHtmlTaskForm", "");
        shadowOf(child()).getWebViewClient().onPageFinished(child(), url);
        // The timer asks the page for its data and marks the call as an auto-save with the last
        // argument true.
        await(() -> childJs().contains("window.fb.saveFormData('', '', '', 'false', '', true)"));

        // An auto-save writes tilde-prefixed copies next to the real files and tells the main
        // WebView, with flag 1, that the task has auto-saved data. It does not report a type 2
        // result.
        fb("saveFormData", "{\"auto\":1}", "{\"m\":1}", "", "true", "", true);
        File task = new File(docs(), "t1");
        assertEquals("{\"auto\":1}", read(new File(task, "~form.json")));
        assertEquals("{\"m\":1}", read(new File(task, "~fileAttachmentMap.json")));
        assertEquals("javascript: window.plugins.childBrowser.autoSaveTask('t1', 1);", mainJs());
        assertNull(shown.typed(2));

        write(new File(task, "form.json"), "{}");
        // Deleting the auto-saved files removes only the tilde copies.
        assertTrue(exec("ChildBrowserCommand", "deleteAutoSavedFiles", "t1").ok());
        assertFalse(new File(task, "~form.json").exists());
        assertTrue(new File(task, "form.json").exists());

        WebView child = child();
        shadowOf(activity).setCurrentFocus(null); // nothing holds focus
        // Closing with false hides the form but keeps its WebView attached.
        exec("ChildBrowserCommand", "closeFormView", "false");
        assertEquals(View.INVISIBLE, child.getVisibility());
        assertSame(MainActivity.view, child.getParent());
        write(new File(task, "~form.json"), "{}");
        // Closing with true detaches the WebView, removes the tilde files and reports flag 0.
        exec("ChildBrowserCommand", "closeFormView", "true");
        assertEquals("javascript: window.plugins.childBrowser.autoSaveTask('t1', 0);", mainJs());
        assertNull(child.getParent());
        assertNull(child());
        assertFalse(new File(task, "~form.json").exists());
        // After a further wait the main WebView still holds the flag 0 call, so no auto-save
        // followed the close.
        Thread.sleep(1300);
        assertEquals("javascript: window.plugins.childBrowser.autoSaveTask('t1', 0);", mainJs());
    }

    @Test
    public void moreOptionsSendTheChosenRouteThenDismiss() throws Exception {
        // The routes are shown as a list dialog.
        Calls calls = exec("ChildBrowserCommand", "showMoreOptions", new JSONArray().put("Approve").put("Reject"));
        assertEquals(activity.getString(R.string.task_actions_title), shadowOf(dialog()).getTitle());
        shadowOf(dialog()).clickOnItem(1);
        // Picking a row reports that route, followed by a Dismiss result.
        await(() -> calls.results.size() == 3);
        assertEquals("{\"selectedRoute\":\"Reject\"}", calls.results.get(1).getMessage());
        assertEquals("{\"selectedRoute\":\"Dismiss\"}", calls.results.get(2).getMessage());
    }

    @Test
    public void closeConfirmationCancelsOrDiscardsTheTask() throws Exception {
        String url = form("f1", 1000);
        openTask(url, "NewHtmlTaskForm", "");
        // clearForm blanks the child WebView.
        assertTrue(exec("ChildBrowserCommand", "clearForm").ok());
        assertEquals("about:blank", childJs());

        Calls cancel = exec("ChildBrowserCommand", "showCloseConfirmationDialog");
        assertEquals(activity.getString(R.string.discard_task), shadowOf(dialog()).getMessage());
        // The neutral button keeps the task open and reports type 2.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, cancel.awaitType(2).getInt("type"));
        assertNotNull(child());

        Calls discard = exec("ChildBrowserCommand", "showCloseConfirmationDialog");
        shadowOf(activity).setCurrentFocus(null); // nothing holds focus
        // The negative button discards the task: it reports type 0 and the form WebView is
        // removed.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, discard.awaitType(0).getInt("type"));
        assertNull(child());

        JSONObject late = new JSONObject().put("formUrl", url).put("taskId", "t2").put("taskFormType", "NewHtmlTaskForm").put("isOffline", "false");
        // Right after the discard, a showForm for t2 shows nothing.
        exec("ChildBrowserCommand", "showForm", late);
        assertNull(child());
        // After initNavigatedBack, a showForm for pinned task t1 shows the form again.
        exec("ChildBrowserCommand", "initNavigatedBack");
        exec("ChildBrowserCommand", "showForm", late.put("taskId", "t1"));
        assertNotNull(child());
    }
}
