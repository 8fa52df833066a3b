/*
 * Exercises the form cache through the ChildBrowserCommand, FormUtility and TaskPinPlugin plugins,
 * then inspects the LCCACHE_DATA table, the cached files under lcforms and the server's request
 * log. Resources shared between forms carry a reference count. The tests expect caching to add one
 * per reference, clearing to lower the count and delete a resource that no other form uses, and
 * reinitCache to drop everything. Refresh tests compare a form's old and new panel maps. Prefill
 * tests expect downloaded data to be written into a task folder, and refused when a name would
 * lead out of it.
 */
package com.adobe.aem.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.adobe.aem.forms.phonegap.plugins.LCChildBrowser;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;

/** Cache forms offline, clear the cache, refresh forms and panels, prefill data, wipe. */
public class FormCacheTest extends FormTestBase {

    /** URL and reference count of each row of LCCACHE.db. */
    private Map<String, Integer> rows() {
        // A TreeMap keeps keys sorted, so toString() gives a stable string to compare against.
        Map<String, Integer> rows = new TreeMap<>();
        // Opened read-only and closed in finally after each read.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("LCCACHE.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT URL, REF_COUNT FROM LCCACHE_DATA", null)) {
            while (c.moveToNext()) {
                rows.put(c.getString(0).replace(host, ""), c.getInt(1));
            }
        } finally {
            db.close();
        }
        return rows;
    }

    private LCChildBrowser browser() {
        return plugin("ChildBrowserCommand");
    }

    private File cached(String path) {
        // Resources are expected at their URL path under files/lcforms; cached("") is that folder
        // itself.
        return new File(activity.getFilesDir(), "lcforms" + path);
    }

    private int asked(String path) {
        // Counts exact matches only, so a request with a query string is not counted under its
        // bare path.
        return (int) requests.stream().filter(path::equals).count();
    }

    @Test
    public void cachesAFormWithItsManifestResources() throws Exception {
        serve("/etc/a.js", "var a;");
        serve("/etc/b.css", "b{}");
        // The manifest mixes a relative path, comment lines, an absolute URL and a path that
        // climbs above the server root.
        String url = form("f1", 1000, "/etc/a.js", "# lastModifiedTime:1000", "# a comment", host + "/etc/b.css", "/../../outside.js");
        serve("/outside.js", "x");

        JSONObject event = cacheForm(url, "NewHtmlTaskForm", "");
        assertEquals(3, event.getInt("type"));
        assertEquals("var a;", read(cached("/etc/a.js")));
        assertEquals("b{}", read(cached("/etc/b.css")));
        // The climbing path is never requested, and only the form and the two resources get rows,
        // each with count 1.
        assertEquals(0, asked("/outside.js"));
        assertEquals("{/content/forms/f1.html=1, /etc/a.js=1, /etc/b.css=1}", rows().toString());
        String formFile = browser().dbHandler.getFilePath(url);
        assertTrue(read(new File(formFile)).contains("f1 1000"));
        // Next to the form file, a _cachedResources file lists the resources by absolute URL.
        assertTrue(read(new File(formFile + "_cachedResources")).contains(host + "/etc/a.js"));
    }

    @Test
    public void cachesAgainOnlyWhenTheServerHasANewerForm() throws Exception {
        serve("/etc/a.js", "v1");
        String url = form("f1", 1000, "/etc/a.js", "# lastModifiedTime:1000");
        cacheForm(url, "NewHtmlTaskForm", "");

        exec("ChildBrowserCommand", "reinitEntries");
        // With the same modified time, caching again answers type 3 without asking the server for
        // the form or its resource.
        assertEquals(3, cacheForm(url, "NewHtmlTaskForm", "").getInt("type"));
        assertEquals(1, asked("/content/forms/f1.html"));
        assertEquals(1, asked("/etc/a.js"));

        serve("/etc/a.js", "v2");
        form("f1", 2000, "/etc/a.js", "# lastModifiedTime:2000");
        exec("ChildBrowserCommand", "reinitEntries");
        // A newer time on the server makes caching fetch the form and the resource again and
        // overwrite them.
        assertEquals(3, cacheForm(url, "NewHtmlTaskForm", "").getInt("type"));
        assertTrue(read(new File(browser().dbHandler.getFilePath(url))).contains("f1 2000"));
        assertEquals("v2", read(cached("/etc/a.js")));
        // isSyncRequired takes the URL plus a lastModifiedTime line: false for the cached time,
        // true for another time or for a URL that was never cached.
        assertFalse(browser().dbHandler.isSyncRequired(url + "\n#lastModifiedTime:2000"));
        assertTrue(browser().dbHandler.isSyncRequired(url + "\n#lastModifiedTime:2001"));
        assertTrue(browser().dbHandler.isSyncRequired(host + "/never/cached.html"));
    }

    @Test
    public void aServerFailureReportsType4() throws Exception {
        JSONObject event = cacheForm(host + "/content/forms/missing.html", "NewHtmlTaskForm", "");
        // A 404 for the form gives type 4 and leaves no rows.
        assertEquals(4, event.getInt("type"));
        assertTrue(rows().isEmpty());
    }

    @Test
    public void cachesAdaptiveFormPanelsAndFormSetChildren() throws Exception {
        String adaptive = form("af", 1000);
        String panel = serve("/content/panels/p1.json", "{\"p\":1}");
        assertEquals(3, cacheForm(adaptive, "AdaptiveTaskForm", "{\"a\":\"" + panel + "\"}").getInt("type"));
        // For an adaptive form, each value of the panel map is cached as its own file.
        assertEquals("{\"p\":1}", read(new File(browser().dbHandler.getFilePath(panel))));

        serve("/etc/c1.js", "c1");
        String child1 = form("c1", 1000, "/etc/c1.js");
        serve("/etc/c2.js", "c2");
        String child2 = form("c2", 1000, host + "/etc/c2.js");
        String set = form("set", 1000);
        // A set URL with a query string and a map of child form URLs; each child and its resources
        // get one row.
        JSONObject event = cacheForm(set + "?dataRef=abc", "FormSetTaskForm",
                "{\"1\":\"" + child1 + "\",\"2\":\"" + child2 + "\"}");
        assertEquals(3, event.getInt("type"));
        assertEquals("c1", read(cached("/etc/c1.js")));
        assertEquals("c2", read(cached("/etc/c2.js")));
        Map<String, Integer> rows = rows();
        assertEquals(Integer.valueOf(1), rows.get("/content/forms/set.html"));
        assertEquals(Integer.valueOf(1), rows.get("/content/forms/c1.html"));
        assertEquals(Integer.valueOf(1), rows.get("/content/forms/c2.html"));
        assertEquals(Integer.valueOf(1), rows.get("/etc/c1.js"));

        cacheForm(set, "FormSetTaskForm", "{\"1\":\"" + child1 + "\",\"2\":\"" + child2 + "\"}");
        // Caching the same set again keeps the count at 1 instead of adding another reference.
        assertEquals(Integer.valueOf(1), rows().get("/etc/c1.js"));
    }

    @Test
    public void clearingAFormKeepsSharedResourcesAndDropsDependentOnes() throws Exception {
        serve("/etc/shared.js", "s");
        serve("/etc/own.js", "o");
        String f1 = form("f1", 1000, "/etc/shared.js", "/etc/own.js");
        String f2 = form("f2", 1000, "/etc/shared.js");
        cacheForm(f1, "NewHtmlTaskForm", "");
        cacheForm(f2, "NewHtmlTaskForm", "");
        // Two forms reference shared.js, so its count is 2.
        assertEquals(Integer.valueOf(2), rows().get("/etc/shared.js"));

        String f1File = browser().dbHandler.getFilePath(f1);
        assertTrue(exec("ChildBrowserCommand", "clearFormCache", f1, "NewHtmlTaskForm", "null").ok());
        // Clearing f1 lowers shared.js to 1 and keeps its file, while own.js, used only by f1,
        // loses its row and its file.
        assertEquals("{/content/forms/f2.html=1, /etc/shared.js=1}", rows().toString());
        assertFalse(new File(f1File).exists());
        assertFalse(cached("/etc/own.js").exists());
        assertTrue(cached("/etc/shared.js").exists());
        assertFalse(browser().dbHandler.isEntryAvailable(host + "/etc/own.js"));
        // Clearing a form that is no longer cached reports an error.
        assertFalse(exec("ChildBrowserCommand", "clearFormCache", f1, "NewHtmlTaskForm", "null").ok());

        String child = form("c1", 1000);
        String set = form("set", 1000);
        String children = "{\"1\":\"" + child + "\"}";
        cacheForm(set, "FormSetTaskForm", children);
        // Clearing a set, even by a URL with a query, also clears the children named in the map.
        assertTrue(exec("ChildBrowserCommand", "clearFormCache", set + "?dataRef=x", "FormSetTaskForm", children).ok());
        assertNull(rows().get("/content/forms/c1.html"));
        assertNull(rows().get("/content/forms/set.html"));
    }

    @Test
    public void reinitCacheRemovesEveryEntryAndFile() throws Exception {
        serve("/etc/a.js", "a");
        String url = form("f1", 1000, "/etc/a.js");
        cacheForm(url, "NewHtmlTaskForm", "");

        assertTrue(exec("ChildBrowserCommand", "reinitCache").ok());
        assertTrue(rows().isEmpty());
        // reinitCache empties the table and the lcforms folder.
        assertEquals(0, cached("").list().length);
        assertFalse(browser().dbHandler.isEntryAvailable(url));
        assertNull(browser().dbHandler.getFilePath(url));
        // reinitEntries then lets the same form be cached afresh, with counts back at 1.
        assertTrue(exec("ChildBrowserCommand", "reinitEntries").ok());

        assertEquals(3, cacheForm(url, "NewHtmlTaskForm", "").getInt("type"));
        assertEquals("{/content/forms/f1.html=1, /etc/a.js=1}", rows().toString());
    }

    @Test
    public void updateFormsRefreshesTheFormAndMatchesPanelsToTheServer() throws Exception {
        String url = form("af", 1000);
        String p1 = serve("/content/panels/p1.json", "{\"v\":1}");
        String p2 = serve("/content/panels/p2.json", "{\"p\":2}");
        cacheForm(url, "AdaptiveTaskForm", "{\"a\":\"" + p1 + "\",\"b\":\"" + p2 + "\"}");

        form("af", 2000);
        serve("/content/panels/p1.json", "{\"v\":2}");
        String p3 = serve("/content/panels/p3.json", "{\"p\":3}");
        exec("ChildBrowserCommand", "reinitEntries");
        // The arguments are the form URL and type joined by a comma, the panel map cached before,
        // and the panel map wanted now.
        Calls calls = exec("FormUtility", "updateForms", url + ",AdaptiveTaskForm",
                "{\"a\":\"" + p1 + "\",\"b\":\"" + p2 + "\"}", "{\"a\":\"" + p1 + "\",\"c\":\"" + p3 + "\"}");
        // Type 2 marks the refresh as done: p2 is dropped, p3 is added, p1 is fetched again and
        // the form is replaced by its newer version.
        assertEquals(2, calls.awaitType(2).getInt("type"));

        Map<String, Integer> rows = rows();
        assertEquals(Integer.valueOf(1), rows.get("/content/panels/p1.json"));
        assertNull(rows.get("/content/panels/p2.json"));
        assertEquals(Integer.valueOf(1), rows.get("/content/panels/p3.json"));
        assertEquals("{\"v\":2}", read(new File(browser().dbHandler.getFilePath(p1))));
        assertTrue(read(new File(browser().dbHandler.getFilePath(url))).contains("af 2000"));

        Calls bad = exec("FormUtility", "updateForms", url + ",AdaptiveTaskForm", "not json", "{}");
        await(() -> bad.results.size() == 2);
        // Unparseable old panels give JSON_EXCEPTION as the second result.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), bad.results.get(1).getStatus());
    }

    @Test
    public void updateFormsWorksAsTheFirstCallAfterStart() throws Exception {
        String url = form("af", 1000);
        String p1 = serve("/content/panels/p1.json", "{\"p\":1}");
        // An empty old map with no earlier caching still gets the form and p1 cached.
        Calls calls = exec("FormUtility", "updateForms", url + ",AdaptiveTaskForm", "{}", "{\"a\":\"" + p1 + "\"}");
        calls.awaitType(2);
        assertTrue(read(new File(browser().dbHandler.getFilePath(url))).contains("af 1000"));
        assertEquals("{\"p\":1}", read(new File(browser().dbHandler.getFilePath(p1))));
    }

    @Test
    public void updateFormsComparesHowOftenEachPanelOccurs() throws Exception {
        String url = form("af", 1000);
        String p1 = serve("/content/panels/p1.json", "1");
        String p2 = serve("/content/panels/p2.json", "2");
        String current = "{\"a\":\"" + p1 + "\",\"b\":\"" + p1 + "\",\"c\":\"" + p2 + "\"}";
        cacheForm(url, "AdaptiveTaskForm", current);
        assertEquals(Integer.valueOf(2), rows().get("/content/panels/p1.json"));

        Calls calls = exec("FormUtility", "updateForms", url + ",AdaptiveTaskForm", current,
                "{\"x\":\"" + p1 + "\",\"y\":\"" + p2 + "\",\"z\":\"" + p2 + "\"}");
        calls.awaitType(2);
        // Counts follow occurrences: p1 goes from two references to one, and p2 from one to two.
        assertEquals(Integer.valueOf(1), rows().get("/content/panels/p1.json"));
        assertEquals(Integer.valueOf(2), rows().get("/content/panels/p2.json"));
        // refresh is not an accepted action.
        assertFalse(exec("FormUtility", "refresh").ok());
    }

    @Test
    public void prefillDataIsWrittenIntoTheTaskFolder() throws Exception {
        signIn();
        exec("TaskPinPlugin", "createTaskDirectory", "t1");
        File task = new File(docs(), "t1");

        String xdp = serve("/prefill/xfa", "<data/>");
        // Type 10 marks prefill as done; for an XFA form the response goes into form.json under
        // xfaDom, with a trailing newline.
        assertEquals(10, exec("ChildBrowserCommand", "getPrefillData", xdp, "t1", "NewHtmlTaskForm").awaitType(10).getInt("type"));
        assertEquals("<data/>\n", new JSONObject(read(new File(task, "form.json"))).getString("xfaDom"));

        String af = serve("/prefill/af", "{\"guideState\":{}}");
        exec("ChildBrowserCommand", "getPrefillData", af, "t1", "AdaptiveTaskForm").awaitType(10);
        // For an adaptive form the body is written as it is, plus a newline.
        assertEquals("{\"guideState\":{}}\n", read(new File(task, "form.json")));

        String set = serve("/prefill/set", "{\"renderContext\":{\"currentFormNumber\":\"1\"},\"formjson\":["
                + "{\"formNumber\":\"1\",\"prefillJson\":\"{\\\"x\\\":1}\"},{\"formNumber\":\"2\",\"prefillJson\":\"null\"}]}");
        exec("ChildBrowserCommand", "getPrefillData", set, "t1", "FormSetTaskForm").awaitType(10);
        // For a set, form.json gets the renderContext, and each formjson entry is written to its
        // number plus prefillData.json; entries whose prefillJson is the string null are skipped.
        assertEquals("{\"currentFormNumber\":\"1\"}", read(new File(task, "form.json")));
        assertEquals("{\"x\":1}", read(new File(task, "1prefillData.json")));
        assertFalse(new File(task, "2prefillData.json").exists());

        String noForms = serve("/prefill/set2", "{\"renderContext\":{\"currentFormNumber\":\"2\"}}");
        exec("ChildBrowserCommand", "getPrefillData", noForms, "t1", "FormSetTaskForm").awaitType(10);
        // A set with no formjson still writes its renderContext.
        assertEquals("{\"currentFormNumber\":\"2\"}", read(new File(task, "form.json")));
    }

    @Test
    public void prefillOutsideTheDocumentsOrTaskFolderIsRefused() throws Exception {
        signIn();
        exec("TaskPinPlugin", "createTaskDirectory", "t1");
        File sibling = new File(docs().getParentFile(), "Documents2");
        sibling.mkdirs();
        String af = serve("/prefill/af", "{}");
        Calls calls = exec("ChildBrowserCommand", "getPrefillData", af, "../Documents2", "AdaptiveTaskForm");
        // A task name that climbs out of Documents gives type -1 and writes nothing in the sibling
        // folder.
        assertEquals(-1, calls.awaitType(-1).getInt("type"));
        assertFalse(new File(sibling, "form.json").exists());

        String set = serve("/prefill/set", "{\"formjson\":[{\"formNumber\":\"/../../x\",\"prefillJson\":\"{}\"}]}");
        // A formNumber that climbs out of the task folder is also refused with type -1.
        exec("ChildBrowserCommand", "getPrefillData", set, "t1", "FormSetTaskForm").awaitType(-1);
        assertFalse(new File(docs(), "xprefillData.json").exists());
        // A 404 from the server gives type -1 as well.
        assertEquals(-1, exec("ChildBrowserCommand", "getPrefillData", host + "/none", "t1", "AdaptiveTaskForm").awaitType(-1).getInt("type"));
    }

    @Test
    public void deleteLocalDirectoriesWorksAsTheFirstCallAfterStart() throws Exception {
        signIn();
        exec("AndroidKeychainPlugin", "setForKey", "password", "pw", "LCCapture");
        exec("TaskPinPlugin", "createTaskDirectory", "t1");
        // Deleting offline data removes the user's Documents tree and the account.manager key
        // file.
        assertEquals("All offline data deleted.", exec("TaskPinPlugin", "deleteLocalDirectories").text());
        assertFalse(docs().exists());
        assertFalse(new File(activity.getFilesDir(), "account.manager").exists());
    }

    @Test
    public void deleteLocalDirectoriesWipesCacheFilesAndKey() throws Exception {
        signIn();
        exec("AndroidKeychainPlugin", "setForKey", "password", "pw", "LCCapture");
        exec("TaskPinPlugin", "createTaskDirectory", "t1");
        String url = form("f1", 1000);
        cacheForm(url, "NewHtmlTaskForm", "");
        assertTrue(new File(activity.getFilesDir(), "account.manager").exists());

        Calls calls = exec("TaskPinPlugin", "deleteLocalDirectories");
        assertEquals("All offline data deleted.", calls.text());
        // It also empties the cache table and leaves no pinned tasks.
        assertTrue(rows().isEmpty());
        assertFalse(docs().exists());
        assertFalse(new File(activity.getFilesDir(), "account.manager").exists());
        assertEquals("[]", exec("TaskPinPlugin", "getPinnedTasks").first().getMessage());
    }
}
