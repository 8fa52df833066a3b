/*
 * Form-set navigation, the handoff of offline panels and form states, and attachment handling are
 * checked end to end through the ChildBrowserCommand plugin and the "fb" object that
 * LCChildBrowser puts on its form WebView. Each test opens pinned task t1 with the FormTestBase
 * helpers. It then calls bridge methods as the page would, taps toolbar views or presses dialog
 * buttons. It asserts on the JavaScript sent to the child or main WebView, on views under
 * MainActivity.view and on files below docs(). The form-set tests share showFormSet, whose titles
 * map drives the filter text and the list rows.
 */
package com.adobe.aem.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.aem.forms.common.CustomAdapter;
import com.adobe.aem.forms.phonegap.plugins.LCChildBrowser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Move through a form set, offline panels and form states, attachments. */
public class FormSetAndAttachmentTest extends FormTestBase {
    /**
     * Titles keyed by form number as a string. There are seven entries, so form numbers 1 to 7 all
     * resolve; for example, number 3 shows as Gamma in the filter and in the list rows.
     */
    private static final String TITLES = "{\"1\":\"Alpha\",\"2\":\"Beta\",\"3\":\"Gamma\",\"4\":\"D\",\"5\":\"E\",\"6\":\"F\",\"7\":\"G\"}";

    /**
     * Serves child forms c1 and c2 and opens a FormSetTaskForm task. The same map is given as its
     * children and as its listOfForms option, and listOfTitles is TITLES; the children JSON is
     * returned.
     */
    private String showFormSet() throws Exception {
        // The JSON is built by concatenation, which holds only while form() URLs contain no quote
        // or backslash.
        String forms = "{\"1\":\"" + form("c1", 1000) + "\",\"2\":\"" + form("c2", 1000) + "\"}";
        openTask(form("set", 1000), "FormSetTaskForm", forms, "listOfForms", forms, "listOfTitles", TITLES);
        return forms;
    }

    /**
     * Finds a view by id below MainActivity.view, where LCChildBrowser places the form toolbar.
     * The generic return lets callers assign without a cast, and an id that is not there yields
     * null.
     */
    private <T extends View> T find(int id) {
        return MainActivity.view.findViewById(id);
    }

    @Test
    public void formSetButtonsFilterAndListFollowTheFormNumber() throws Exception {
        showFormSet();
        // The form-set page gets its own bridge listener script, distinct from the single-form
        // FormBridgeInitialized one.
        assertTrue(shadowOf(child()).getLastLoadDataWithBaseURL().data.contains("window.addEventListener('FormsetBridgeInitialized'"));
        EditText filter = find(R.id.filterText);
        View back = find(R.id.backButton);
        View next = find(R.id.forwardButton);
        View down = find(R.id.downButton);
        // The list and the overlay are picked by their exact class, since the test does not reach
        // them by id.
        ListView list = only(ListView.class);
        ImageView overlay = only(ImageView.class);
        // Before any navigation the filter shows the title of form 1.
        assertEquals("Alpha", filter.getText().toString());
        // All three buttons stay disabled until the page reports that it is ready through
        // enableNavButton.
        assertFalse(back.isEnabled() || next.isEnabled() || down.isEnabled());

        fb("enableNavButton");
        assertTrue(back.isEnabled() && next.isEnabled() && down.isEnabled());
        // Enabling also asks the page to report its current form number back through
        // showHidePreviousNextButtons.
        assertTrue(childJs().contains("window.fb.showHidePreviousNextButtons(currentFormNumber);"));
        // Form 1 counts as the first and form 7 as the last, so each end disables one button and
        // keeps the other.
        fb("showHidePreviousNextButtons", "1");
        assertFalse(back.isEnabled());
        assertTrue(next.isEnabled());
        fb("showHidePreviousNextButtons", "7");
        assertTrue(back.isEnabled());
        assertFalse(next.isEnabled());
        // setFormTitle looks the number up in TITLES: 2 gives Beta.
        fb("setFormTitle", "2");
        assertEquals("Beta", filter.getText().toString());

        // Each tap sends one navigation call and disables the buttons again, which is why
        // enableNavButton runs before every later tap.
        touch(back);
        assertTrue(childJs().contains("mwsNavigator.showPreviousForm("));
        assertFalse(back.isEnabled());
        fb("enableNavButton");
        touch(next);
        assertTrue(childJs().contains("mwsNavigator.getNextFormNumber()"));
        fb("enableNavButton");
        // The down button asks the page for its eligible forms, which the page returns through
        // setAllEligibleForms.
        touch(down);
        assertTrue(childJs().contains("window.fb.setAllEligibleForms(''+eligibleforms);"));

        // Three eligible forms open the list with one row each. Row index 2 is form 3, Gamma, the
        // filter is emptied for typing, and the overlay stays hidden.
        fb("setAllEligibleForms", "1,2,3");
        assertEquals(View.VISIBLE, list.getVisibility());
        CustomAdapter adapter = (CustomAdapter) list.getAdapter();
        assertEquals(3, adapter.getCount());
        TextView row = (TextView) adapter.getView(2, null, list);
        assertEquals("Gamma", row.getText().toString());
        assertEquals(Color.BLACK, row.getCurrentTextColor());
        assertEquals("", filter.getText().toString());
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        shadowOf(activity).setCurrentFocus(filter); // the user types into the filter
        filter.setText("ga");
        // Matching ignores case: "ga" keeps Gamma alone.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Gamma", list.getItemAtPosition(0));
        // A tap sends the form number of the row, not its position: position 0 of the filtered
        // list is form 3, and the list closes showing that title.
        list.performItemClick(null, 0, 0);
        assertTrue(childJs().contains("var formNum = 3;"));
        assertEquals("Gamma", filter.getText().toString());
        assertEquals(View.INVISIBLE, list.getVisibility());
        filter.setText(""); // clearing the filter lists every form again, and a tap picks the row's own
        assertEquals(3, list.getAdapter().getCount());
        // With all three rows back, position 1 is form 2.
        list.performItemClick(null, 1, 1);
        assertTrue(childJs().contains("var formNum = 2;"));

        fb("enableNavButton");
        // With seven eligible forms the overlay is shown, unlike with three.
        fb("setAllEligibleForms", "1,2,3,4,5,6,7");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Tapping down while the list is open closes it and has the page reset the title from its
        // current form number.
        touch(down);
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertTrue(childJs().contains("window.fb.setFormTitle(window.formsetBridge.getCurrentFormNumber());"));
    }

    /** The view of exactly this class that LCChildBrowser added beside the form. */
    private <T extends View> T only(Class<T> type) {
        // Scans only direct children and compares the exact class, so a subclass never matches;
        // the first hit is returned.
        for (int i = 0; i < MainActivity.view.getChildCount(); i++) {
            if (MainActivity.view.getChildAt(i).getClass() == type) {
                return type.cast(MainActivity.view.getChildAt(i));
            }
        }
        // Failing here names the missing class in the test report.
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void formSetAlertsAndValidationNameTheForm() throws Exception {
        showFormSet();
        // showAlert takes a navigator method name and a form number, and the negative button runs
        // that method in the page.
        fb("showAlert", "showNextForm", "0");
        assertEquals(activity.getString(R.string.confirm_message), shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(childJs().startsWith("javascript:mwsNavigator.showNextForm("));
        fb("showAlert", "showForm", "2");
        press(DialogInterface.BUTTON_NEGATIVE);
        // For showForm the form number is passed as the first argument.
        assertTrue(childJs().startsWith("javascript:mwsNavigator.showForm(2,"));
        fb("showAlert", "showForm", "2");
        // The neutral button stays on the current form and only re-enables navigation.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(((View) find(R.id.backButton)).isEnabled());

        fb("showAlertForNoMoreForms");
        assertEquals(activity.getString(R.string.no_more_forms_title), shadowOf(dialog()).getTitle());

        // The arguments are state JSON, attachment map, guide map, validity, error kind, form
        // number, and field or message. With formsetIncomplete, form number 2 puts Beta into the
        // message.
        fb("postValidationProcessing", "{}", "", "", "false", "formsetIncomplete", "2", "f.x");
        assertEquals("The Beta " + activity.getString(R.string.form_invalid_complete), shadowOf(dialog()).getMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        // This path uses evaluateJavascript, so the last loaded URL is not what is checked here.
        assertTrue(shadowOf(child()).getLastEvaluatedJavascript().contains("mwsNavigator.showForm(Number(\"2\")"));
        // For unExpectedError the last argument goes into the message: boom gives "An error boom
        // has occurred." followed by the skip text.
        fb("postValidationProcessing", "{}", "", "", "false", "unExpectedError", null, "boom");
        assertEquals("An error boom has occurred." + activity.getString(R.string.skip_error), shadowOf(dialog()).getMessage());
        fb("postValidationProcessing", "{}", "", "", "false", "currentFormInvalid", null, "f.y");
        press(DialogInterface.BUTTON_NEGATIVE);
        // A field of the current form gets focus through formsetBridge rather than formBridge.
        assertEquals("window.fb.enableNavButton();window.formsetBridge.setFocus(\"f.y\");", shadowOf(child()).getLastEvaluatedJavascript());
    }

    @Test
    public void bridgeHandsCachedFormsAndFormStatesToThePage() throws Exception {
        showFormSet();
        // The cached HTML of form 2 goes into a single-quoted JavaScript string, so the page's
        // trailing newline arrives escaped as a backslash and n.
        fb("getHtml", "2");
        String js = shadowOf(child()).getLastEvaluatedJavascript();
        assertTrue(js.startsWith("javascript:window.mwsFormProvider.htmlSuccessHandler.apply("));
        assertTrue(js.endsWith("c2 1000</body></html>\\n']);"));
        // A number with no cached form reaches the error handler instead.
        fb("getHtml", "9");
        assertEquals("window.mwsFormProvider.htmlErrorHandler.apply(window.mwsFormProvider.htmlContext,[\"Form not cached\"]);",
                shadowOf(child()).getLastEvaluatedJavascript());

        // Per-form state lives in the task folder as a number followed by prefillData.json.
        File task = new File(docs(), "t1");
        write(new File(task, "1prefillData.json"), "{\"x\":1}");
        fb("getFormStateJson", "1");
        assertTrue(shadowOf(child()).getLastEvaluatedJavascript().endsWith(".formStateContext,[{\"x\":1}]);"));
        // A missing state file is handed over as null.
        fb("getFormStateJson", "5");
        assertTrue(childJs().endsWith(".formStateContext,[null]);"));
        // A number that climbs out of the task folder would resolve to this file; the bridge
        // answers null instead of reading it.
        write(new File(docs(), "xprefillData.json"), "{\"out\":1}");
        fb("getFormStateJson", "/../x");
        assertTrue(childJs().endsWith(".formStateContext,[null]);"));

        // Saving writes the JSON text as given into the task folder.
        fb("saveFormStateJson", "2", "{\"y\":2}");
        assertEquals("{\"y\":2}", read(new File(task, "2prefillData.json")));
        // A number that climbs out of the task folder writes nothing outside it.
        fb("saveFormStateJson", "/../y", "{}");
        assertFalse(new File(docs(), "yprefillData.json").exists());
    }

    @Test
    public void bridgeHandsCachedPanelJsonToAnAdaptiveForm() throws Exception {
        // The panel text holds an apostrophe and a JSON-escaped backslash, and both must survive
        // being put into a JavaScript string.
        String panel = serve("/content/panels/p1.json?x=1", "{\"q\":\"it's \\\\ here\"}");
        openTask(form("af", 1000), "AdaptiveTaskForm", "{\"a\":\"" + panel + "\"}");
        // The lookup key is the exact path and query that was served.
        fb("getHtmlJson", "/content/panels/p1.json?x=1");
        String js = shadowOf(child()).getLastEvaluatedJavascript();
        // Worked example: the apostrophe becomes \' and each of the two backslashes is doubled to
        // four, so JSON.parse receives the panel text unchanged.
        assertTrue(js, js.contains("[JSON.parse('{\"q\":\"it\\'s \\\\\\\\ here\"}')]"));
        assertTrue(js.contains("window.jsonhtmlemitter.jsonhtmlcompleteHandler"));
    }

    @Test
    public void attachmentsOpenInTheDialogOrInAViewerThroughTheProvider() throws Exception {
        signIn();
        // Creates the t1 folder that the attachment paths are relative to.
        exec("TaskPinPlugin", "createTaskDirectory", "t1");
        File html = new File(docs(), "t1/attachment/r.html");
        File pdf = new File(docs(), "t1/attachment/r.pdf");
        write(html, "<p>r</p>");
        write(pdf, "PDF");

        assertTrue(exec("ChildBrowserCommand", "showAttachment", "Report", "t1/attachment/r.html").ok());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("file://" + html, shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Report", ((TextView) dialog.findViewById(R.id.titleBar)).getText().toString());
        touch(dialog.findViewById(R.id.doneButton));
        assertFalse(dialog.isShowing());

        // Any other attachment, here a PDF, is offered to outside apps through a chooser that
        // wraps ACTION_VIEW.
        exec("ChildBrowserCommand", "showAttachment", "Report", "t1/attachment/r.pdf");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The shared URI is the provider's content URI with the absolute file path appended, and
        // the plugin keeps that path.
        assertEquals(Uri.withAppendedPath(LCChildBrowser.CONTENT_URI, pdf.getPath()), view.getData());
        assertEquals(pdf.getPath(), ((LCChildBrowser) plugin("ChildBrowserCommand")).getAttachmentPathForIntent());
        // Reading through the content resolver returns the file's bytes, and the type comes from
        // the extension.
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals("PDF", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("application/pdf", activity.getContentResolver().getType(view.getData()));
        try {
            // A path outside the app's own files is refused with FileNotFoundException.
            activity.getContentResolver().openInputStream(Uri.withAppendedPath(LCChildBrowser.CONTENT_URI, "/proc/version"));
            throw new AssertionError("served a file outside the app");
        } catch (FileNotFoundException expected) {
            // refused
        }

        // getAttachmentPath resolves the relative path against docs() and returns it as an
        // absolute path.
        JSONObject path = new JSONObject(exec("ChildBrowserCommand", "getAttachmentPath", "t1/attachment/r.pdf").first().getMessage());
        assertEquals(pdf.getPath(), path.getString("attachmentFilePath"));
    }

    @Test
    public void pickedAndPageAttachmentsAreCopiedIntoTempData() throws Exception {
        openTask(form("f1", 1000), "NewHtmlTaskForm", "");
        File picked = new File(activity.getCacheDir(), "pick.png");
        write(picked, "IMG");

        // A picked file is copied under tempData/t1 with a new name. The page gets its appPath
        // URL, and the main WebView is asked to update the form JSON.
        exec("ChildBrowserCommand", "updateFileList", "file://" + picked);
        File[] copies = new File(docs(), "tempData/t1").listFiles();
        assertEquals(1, copies.length);
        assertEquals("IMG", read(copies[0]));
        assertTrue(childJs(), childJs().contains("window.mwsFileAttachmentContext.value(\"appPath:///tempData/t1/" + copies[0].getName() + "\");"));
        assertTrue(mainJs().startsWith("javascript: window.plugins.childBrowser.updateAttachmentsInFormJson("));

        // moveCapturedImage copies the file to a name made of fileupload, some digits and the
        // original file name.
        String moved = new JSONObject(exec("ChildBrowserCommand", "moveCapturedImage", "file://" + picked).first().getMessage())
                .getString("localPersistenceFilePath");
        assertTrue(moved, moved.matches("appPath:///tempData/t1/fileupload\\d+pick\\.png"));
        JSONObject generated = new JSONObject(exec("ChildBrowserCommand", "generateFilePathFromContentURL", Uri.fromFile(picked).toString())
                .first().getMessage());
        assertEquals("file://" + picked, generated.getString("filePath"));
        assertEquals("image/png", generated.getString("mimeType"));
        exec("ChildBrowserCommand", "deleteTempAttachmentData", picked.getPath());
        assertFalse(picked.exists());
        // Once the source file is gone, the move returns the given path unchanged.
        assertEquals("file://" + picked, new JSONObject(exec("ChildBrowserCommand", "moveCapturedImage", "file://" + picked)
                .first().getMessage()).getString("localPersistenceFilePath"));

        // The payload of the data URL becomes the file content. With the last flag false the file
        // goes to t1/tempData and the main WebView shows it, with the apostrophe kept as is inside
        // double quotes.
        fb("saveAttachmentData", "1", "data:image/png;base64,SU1H", "it's.png", "image/png", "false");
        assertEquals("IMG", read(new File(docs(), "t1/tempData/it's.png")));
        assertEquals("javascript: window.plugins.childBrowser.showFieldLevelAttachment(\"appPath:///t1/tempData/it's.png\");", mainJs());
        // With the flag true, files go to tempData/t1 and may sit in subfolders, and each call
        // adds to a running list.
        fb("saveAttachmentData", "2", "data:image/png;base64,SU1H", "grp/a.png", "image/png", "true");
        fb("saveAttachmentData", "2", "data:image/png;base64,SU1H", "grp/b.png", "image/png", "true");
        assertTrue(new File(docs(), "tempData/t1/grp/b.png").exists());
        // After the second call, the names, appPath URLs and MIME types are each joined with ", "
        // and sent along with the task id.
        assertEquals("javascript: window.plugins.childBrowser.updateAttachmentsInFormJson(\"grp/a.png, grp/b.png\","
                + "\"appPath:///tempData/t1/grp/a.png, appPath:///tempData/t1/grp/b.png\",\"image/png, image/png\",\"t1\");", mainJs());
        assertEquals("javascript:window.allfileelement.trigger('adobeFileUploader.multipleFileUploaded');", childJs());

        // A name that climbs out of the folder raises the error dialog and writes nothing.
        fb("saveAttachmentData", "1", "data:image/png;base64,SU1H", "../../x.png", "image/png", "false");
        assertEquals(activity.getString(R.string.field_attachment_error_title), shadowOf(dialog()).getTitle());
        assertFalse(new File(docs(), "x.png").exists());

        // An appPath URL is previewed by the main WebView.
        fb("previewFieldLevelAttachment", "appPath:///t1/tempData/pic.png");
        assertEquals("javascript: window.plugins.childBrowser.showFieldLevelAttachment(\"appPath:///t1/tempData/pic.png\");", mainJs());
        // A server URL is opened outside the app with ACTION_VIEW.
        fb("previewFieldLevelAttachment", host + "/files/x.png");
        assertEquals(Uri.parse(host + "/files/x.png"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void fileChooserAsksForPermissionsAndHandsThePickedFileToThePage() throws Exception {
        openTask(form("f1", 1000), "NewHtmlTaskForm", "");
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        ValueCallback<Uri[]> callback = picked::set;
        // Opening the chooser claims the callback and first requests camera and storage
        // permissions with request code 124.
        assertTrue(shadowOf(child()).getWebChromeClient().onShowFileChooser(child(), callback, null));
        assertEquals(124, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).getNextStartedActivityForResult(); // the permission dialog
        // No picker starts while the permissions are pending.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        String[] both = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // If any permission is denied, a toast appears and nothing is started.
        activity.onRequestPermissionsResult(124, both, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.permission_denied_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // With both permissions granted, the picker starts with request code 1 and its result URI
        // reaches the callback.
        activity.onRequestPermissionsResult(124, both, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        Uri file = Uri.parse("content://media/external/files/7");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked.get()[0]);

        // With the permissions already held and a camera app resolvable, the chooser carries a
        // capture intent among its initial intents.
        shadowOf(activity.getApplication()).grantPermissions(both);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Cleared so that the next assertion sees only the new result.
        picked.set(null);
        shadowOf(child()).getWebChromeClient().onShowFileChooser(child(), callback, null);
        started = shadowOf(activity).getNextStartedActivityForResult();
        Intent chooser = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture output is a content URI under the app's provider authority.
        assertEquals("com.adobe.aem.forms.provider", output.getAuthority());
        // RESULT_OK with no data means the camera wrote the file, so the callback gets that file's
        // file: URI, named JPEG_ plus eight digits, an underscore and six digits.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(picked.get()[0].toString().matches("file:/.+/JPEG_\\d{8}_\\d{6}\\.jpg"));
    }
}
