/*
 * Tests of TaskPinPlugin, each action run through the plugin bridge, with its results checked
 * through the Calls helper. Each test signs in first, because without credentials the plugin
 * reports an instantiation failure instead of running. The tests cover task folders under the
 * signed-in user's documents directory, refusal of paths that escape it, attachment and thumbnail
 * downloads from a local HTTP server, and a timer that pushes a sync callback into the page.
 * Download actions answer in several results, so those tests wait for a result count before they
 * look.
 */
package com.adobe.aem.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Pinned task folders, downloads, background sync. */
public class TaskPinTest extends AppTestBase {

    private Calls pin(String action, Object... args) throws Exception {
        return exec("TaskPinPlugin", action, args);
    }

    /**
     * Only the first result is checked. Its status is an int, so it is compared with the ERROR
     * ordinal.
     */
    private boolean refused(Calls calls) {
        return calls.first().getStatus() == PluginResult.Status.ERROR.ordinal();
    }

    /**
     * Asynchronous actions deliver several results, so this returns the first JSON result that
     * holds the key, and fails the test by naming the key if none does.
     */
    private static JSONObject json(Calls calls, String key) throws Exception {
        for (PluginResult r : calls.results) {
            if (r.getMessageType() == PluginResult.MESSAGE_TYPE_JSON && new JSONObject(r.getMessage()).has(key)) {
                return new JSONObject(r.getMessage());
            }
        }
        throw new AssertionError("no result with " + key);
    }

    @Test
    public void keepsTaskFoldersUnderTheUsersDocuments() throws Exception {
        signIn();
        String docs = docs().getAbsolutePath();
        assertEquals("file://" + docs, new JSONObject(pin("reInitAppDocs").first().getMessage()).getString("appPathPrefix"));
        assertTrue(pin("createTaskDirectory", "t1").ok());
        assertTrue(new File(docs, "t1").isDirectory());
        assertTrue(pin("createTaskDirectory", "t2").ok());
        // Creating t1 again still succeeds and adds no second entry: the list stays ["t1","t2"].
        assertTrue(pin("createTaskDirectory", "t1").ok());
        assertEquals("[\"t1\",\"t2\"]", pin("getPinnedTasks").first().getMessage());
        assertEquals(docs + "/t1/form.json", pin("getFormDomFileName", "t1").text());
        assertEquals(docs, pin("getAppDocsDir").text());
        assertEquals("file://" + activity.getFilesDir().getAbsolutePath(), pin("getAppDocsDirPrefix").text());

        write(new File(docs, "t1/form.json"), "{\"a\":1}");
        write(new File(docs, "t1/note.txt"), "n");
        // Only form.json is copied across; the other file in t1 must not follow.
        assertTrue(pin("copyFilesToTimeStampDirectory", "t1", "t2").ok());
        assertEquals("{\"a\":1}", read(new File(docs, "t2/form.json")));
        assertFalse(new File(docs, "t2/note.txt").exists());

        // A move leaves no form.json in the source task.
        assertTrue(pin("moveFormDomFile", "t1", "t3").ok());
        assertEquals("{\"a\":1}", read(new File(docs, "t3/form.json")));
        assertFalse(new File(docs, "t1/form.json").exists());

        File picked = new File(activity.getCacheDir(), "scan.pdf");
        write(picked, "%PDF");
        String local = new JSONObject(pin("copyFileToTempAttachmentDirectory", "file://" + picked, "field1").first().getMessage())
                .getString("localPath");
        assertTrue(local, local.matches("appPath:///tempData/field1/fileupload\\d+scan\\.pdf"));
        assertEquals("%PDF", read(new File(docs, local.substring("appPath:///".length()))));

        pin("saveFileAttachmentMapToDocs", "{\"f\":\"x\"}", "t2");
        assertEquals("{\"f\":\"x\"}", read(new File(docs, "t2/fileAttachmentMap.json")));
        // Saving the map into a task folder that was never created is refused.
        assertTrue(refused(pin("saveFileAttachmentMapToDocs", "{\"f\":\"x\"}", "t9")));

        write(new File(docs, "t2/attachment/f.pdf"), "x");
        assertTrue(pin("deleteAttachment", "t2", "f.pdf").ok());
        assertFalse(new File(docs, "t2/attachment/f.pdf").exists());

        assertTrue(pin("deleteTaskDirectory", "t2").ok());
        assertFalse(new File(docs, "t2").exists());
        assertEquals("[\"t1\"]", pin("getPinnedTasks").first().getMessage());
    }

    @Test
    public void pathsThatLeaveDocumentsAreRefused() throws Exception {
        signIn();
        File docs = docs();
        pin("createTaskDirectory", "t1");
        // The sibling lies next to documents, so every "../Documents2" path below resolves into
        // it. Each action must be refused and leave its form.json in place.
        File sibling = new File(docs.getParentFile(), "Documents2");
        sibling.mkdirs();
        write(new File(sibling, "form.json"), "{}");

        assertTrue(refused(pin("createTaskDirectory", "../Documents2/x")));
        assertFalse(new File(sibling, "x").exists());
        assertTrue(refused(pin("copyFilesToTimeStampDirectory", "../Documents2", "t1")));
        assertTrue(refused(pin("moveFormDomFile", "../Documents2", "t1")));
        assertTrue(new File(sibling, "form.json").exists());
        assertTrue(refused(pin("deleteTaskDirectory", "..")));
        assertTrue(docs.isDirectory());
        // The field name climbs from documents/tempData/../../Documents2 to the sibling.
        assertTrue(refused(pin("copyFileToTempAttachmentDirectory", "file://" + new File(sibling, "form.json"), "../../Documents2")));
        // documents/t1/attachment/../../../Documents2/form.json is the sibling's file.
        assertTrue(refused(pin("deleteAttachment", "t1", "../../../Documents2/form.json")));
        assertTrue(refused(pin("deleteThumbnailFromDocs", "/../Documents2/form.json")));
        // No result is checked here; only the file that must not appear.
        pin("saveFileAttachmentMapToDocs", "{}", "../Documents2");
        assertFalse(new File(sibling, "fileAttachmentMap.json").exists());
        assertTrue(new File(sibling, "form.json").exists());
        // A missing argument is refused too.
        assertTrue(refused(pin("createTaskDirectory")));
    }

    @Test
    public void withoutCredentialsThePluginDoesNotStart() throws Exception {
        Calls calls = pin("getPinnedTasks");
        assertEquals(PluginResult.Status.INSTANTIATION_EXCEPTION.ordinal(), calls.first().getStatus());
        assertEquals("Initialization failed", calls.text());
    }

    @Test
    public void downloadsAttachmentsAndThumbnails() throws Exception {
        signIn();
        pin("createTaskDirectory", "t1");
        File docs = docs();
        String url = serve("/files/report.pdf", "PDF-BYTES");
        File download = new File(docs, "t1/report.pdf.part");
        File target = new File(docs, "t1/attachment/report.pdf");
        Calls calls = pin("saveAttachmentToDocs", download.getPath(), "t1/attachment/report.pdf", "t1", url, "c=1",
                "application/pdf", target.getPath(), "tmp1");
        // Nine bytes is the length of "PDF-BYTES", so the wait ends only on a complete file.
        await(() -> target.exists() && target.length() == 9);
        assertEquals("PDF-BYTES", read(target));
        // The .part download file is gone once the target is complete.
        assertFalse(download.exists());
        await(() -> calls.results.size() == 3);
        JSONObject meta = json(calls, "attachmentMetaData").getJSONObject("attachmentMetaData");
        assertEquals("report.pdf", meta.getString("name"));
        assertEquals("tmp1", meta.getString("tempFileName"));

        // The unreachable URL still yields the attachment metadata, but the last delivered result
        // is an ERROR.
        Calls failed = pin("saveAttachmentToDocs", download.getPath(), "t1/attachment/report.pdf", "t1", closedServer() + "/r.pdf",
                "c=1", "application/pdf", target.getPath(), "tmp1");
        await(() -> failed.results.size() == 4);
        assertTrue(failed.delivered().stream().anyMatch(r -> r.getMessage().contains("attachmentMetaData")));
        assertEquals(PluginResult.Status.ERROR.ordinal(), failed.delivered().get(failed.delivered().size() - 1).getStatus());

        // A download path outside documents ends with an error result.
        Calls outside = pin("saveAttachmentToDocs", "/tmp/x.pdf", "x.pdf", "t1", url, "", "application/pdf", target.getPath(), "t");
        await(() -> outside.results.size() == 2);
        assertTrue(outside.results.stream().anyMatch(r -> r.getStatus() == PluginResult.Status.ERROR.ordinal()));

        Calls lost = pin("saveThumbnailToDocs", closedServer() + "/a.jpg", "id1", "/t1/thumbs/a.jpg", "t1", "");
        await(() -> lost.results.size() == 2);
        assertTrue(lost.results.stream().anyMatch(r -> r.getStatus() == PluginResult.Status.ERROR.ordinal()));
        String thumbUrl = serve("/thumbs/a.jpg", "JPG");
        Calls thumb = pin("saveThumbnailToDocs", thumbUrl, "id1", "/t1/thumbs/a.jpg", "t1", "");
        await(() -> thumb.results.size() == 3);
        JSONObject info = json(thumb, "type");
        assertEquals("thumbnail", info.getString("type"));
        // The name is the file name without its extension: a.jpg gives "a".
        assertEquals("a", info.getString("name"));
        assertEquals("JPG", read(new File(docs, "t1/thumbs/a.jpg")));

        int asked = requests.size();
        // A repeat of an id already fetched sends no request in 300 ms. Clearing the id list lets
        // the next call fetch again, exactly one request more.
        pin("saveThumbnailToDocs", thumbUrl, "id1", "/t1/thumbs/a.jpg", "t1", "");
        Thread.sleep(300);
        assertEquals(asked, requests.size());
        pin("clearThumbnailUrlIdList");
        Calls again = pin("saveThumbnailToDocs", thumbUrl, "id1", "/t1/thumbs/a.jpg", "t1", "");
        await(() -> again.results.size() == 3);
        assertEquals(asked + 1, requests.size());

        assertTrue(pin("deleteThumbnailFromDocs", "/t1/thumbs/a.jpg").ok());
        assertFalse(new File(docs, "t1/thumbs/a.jpg").exists());
        // A second delete finds no file and is refused.
        assertTrue(refused(pin("deleteThumbnailFromDocs", "/t1/thumbs/a.jpg")));
    }

    @Test
    public void syncerCallsThePageEachPeriodUntilStopped() throws Exception {
        signIn();
        // The queue is a private field of the view, so it is read by reflection.
        NativeToJsMessageQueue queue = ReflectionHelpers.getField(appView, "nativeToJsMessageQueue");
        queue.setBridgeMode(0); // the page's cordova.js enables the bridge once it has loaded, then polls it
        assertTrue(pin("instantiateSyncer", "1").ok());
        // With a period of "1", 2.3 seconds must queue at least two callbacks.
        Thread.sleep(2300);
        assertTrue(pin("updateSyncTime", "1").ok());
        String sent = queue.popAndEncodeAsJs();
        // A limit of -1 keeps trailing empty pieces, so pieces minus one counts the calls: two
        // calls give three pieces, which counts 2.
        assertTrue(sent.split("window.plugins.TaskPinPlugin.syncCallback\\(\\);", -1).length - 1 >= 2);
        Thread.sleep(1300);
        // Popping emptied the queue, so this callback was sent in the last 1.3 seconds.
        assertTrue(queue.popAndEncodeAsJs().contains("syncCallback"));

        assertTrue(pin("stopTimer").ok());
        Thread.sleep(1300);
        // After stopTimer nothing is queued, so the pop returns null.
        assertNull(queue.popAndEncodeAsJs());
        pin("instantiateSyncer", "INF");
        Thread.sleep(1300);
        // After "INF" no callback arrives within 1.3 seconds either.
        assertNull(queue.popAndEncodeAsJs());
    }
}
