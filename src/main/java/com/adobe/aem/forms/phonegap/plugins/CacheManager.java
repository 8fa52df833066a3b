/*
 * Downloads the resources listed in a cache manifest into the app's files directory under lcforms,
 * laying out each file by its URL path, and records each stored resource through
 * LCSQLiteDBHandler. cacheManifestResources walks the manifest lines, skips the header and comment
 * lines, and joins each entry with the comment lines that follow it to form the key the handler
 * uses to decide whether to fetch. isInsideDirectory keeps every local target under the cache
 * root. The shared LCChildBrowser instance is fetched lazily and used only to show the syncing
 * icon.
 */
package com.adobe.aem.forms.phonegap.plugins;

import android.content.Context;
import android.webkit.CookieManager;

import com.adobe.aem.forms.common.LCSQLiteDBHandler;
import com.adobe.aem.forms.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class CacheManager {
    protected static final String LOG_TAG = "FormsManager";
    private LCChildBrowser lcChildBrowser;
    /**
     * Connect timeout of 10000 ms, applied to every resource download.
     */
    private static int CONNECTION_TIMEOUT = 10000;
    /**
     * Read timeout of 3*60*1000 = 180000 ms, three minutes per blocking read, so a slow large file
     * can still finish.
     */
    private static int READ_TIMEOUT = 3*60*1000;

    /**
     * isPrefill is only passed through to insertEntry, and showSync only controls whether the
     * syncing icon is shown, at most once per call.
     */
    public void cacheManifestResources(ArrayList<String> manifestLines, Context appcontext, LCSQLiteDBHandler dbHandler, boolean isPrefill, boolean showSync) {

        String cachePathWithRoot = appcontext.getFilesDir().getAbsolutePath() + "/lcforms";
        int size = manifestLines.size();
        if (lcChildBrowser==null) {
            lcChildBrowser = LCChildBrowser.getSharedInstance() ;
        }
        if (manifestLines != null) {
            boolean isWidgetDisplayed = false;
            for (int i = 0; i < size; i++) {
                String entryName = manifestLines.get(i);
                try {
                    // The header line and comment lines starting with "#" are not resources;
                    // comment lines are picked up by the loop below as part of the entry before
                    // them.
                    if (!(entryName.equals("CACHE MANIFEST")) && !(entryName.startsWith("#"))) {
                        String entryValue = entryName;

                        while(i<size-1 && manifestLines.get(i+1).startsWith("#")) {
                            entryValue += "\n"+manifestLines.get(i+1);
                            i++;
                        }

                        // The URL is built from the bare entry, not the key with comments; a
                        // malformed entry throws and is skipped by the catch below.
                        URL url = new URL(entryName);
                        String path = url.getPath();
                        int last = path.lastIndexOf("/");
                        if (last != -1) {
                            String pathUpTo = path.substring(0, last);
                            File newDir = new File(cachePathWithRoot + pathUpTo);
                            // Example: path "/content/f/a.html" maps to the root plus "/content/f"
                            // for the directory and "/a.html" for the file.
                            String localPathWithFileName = newDir + "/" + path.substring(path.lastIndexOf("/") + 1);
                            // A path with ".." segments that resolves outside the root is skipped
                            // before any directory is made or any byte written.
                            if (!isInsideDirectory(cachePathWithRoot, localPathWithFileName)) {
                                continue;
                            }

                            if (!(newDir.exists()))
                                newDir.mkdirs();

                            // Only a key the handler reports as needing sync is downloaded;
                            // otherwise the existing file is kept and insertEntry still runs
                            // below.
                            if(dbHandler.isSyncRequired(entryValue)){
                                if (showSync && !isWidgetDisplayed) {
                                    lcChildBrowser.setSyncingIconForCurrentlyUpdatingForm();
                                    isWidgetDisplayed = true;
                                }
                                URLConnection ucon = url.openConnection();
                                CookieManager cookieManager = CookieManager.getInstance();
                                String cookie = cookieManager.getCookie(entryName);
                                ucon.setConnectTimeout(CONNECTION_TIMEOUT);
                                ucon.setReadTimeout(READ_TIMEOUT);
                                // The WebView's cookie for the same URL is sent so the download
                                // carries the browser session.
                                ucon.setRequestProperty("Cookie", cookie);
                                ucon.setUseCaches(true);
                                ucon.setRequestProperty("Accept-Language", Utils.getDeviceLanguage());

                                //Create a new file output stream
                                File file = new File(localPathWithFileName);
                                // Both streams are closed by try-with-resources; an IOException
                                // here skips insertEntry for this entry only.
                                try (InputStream inputStream = ucon.getInputStream();
                                     OutputStream outputStream = new FileOutputStream(file)) {
                                    byte[] buffer = new byte[1024];
                                    int length;

                                    //Read bytes using the buffer
                                    while ((length = inputStream.read(buffer)) != -1) {
                                        outputStream.write(buffer, 0, length);

                                    }
                                }
                            }

                            //Done writing the file and db entries
                            dbHandler.insertEntry(entryValue, localPathWithFileName, isPrefill);

                        }
                    }

                } catch (MalformedURLException e) {
                    // Each failure is logged and the loop continues with the next manifest line.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing; appending the separator
     * keeps a sibling such as "lcforms2" from matching "lcforms", and the root itself returns
     * false.
     */
    private static boolean isInsideDirectory(String baseDir, String filePath) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(filePath).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

}
