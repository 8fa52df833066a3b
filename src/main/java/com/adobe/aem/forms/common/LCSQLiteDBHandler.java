package com.adobe.aem.forms.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LCSQLiteDBHandler extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "LCCACHE.db";

    public static final String LCCACHE_TABLE = "LCCACHE_DATA";
    public static final String COLUMN_URL = "URL";
    public static final String COLUMN_URL_DATA = "URL_DATA";
    public static final String REFERENCE_COUNT = "REF_COUNT";
    public static final String LAST_MODIFIED_TIME = "LAST_MODIFIED";
    public static final String FILE_REF_LAST_MODIFIED_TIME =
            "FILE_REF_LAST_MODIFIED";

    private static final String CREATE_DB =
            "CREATE TABLE IF NOT EXISTS " + LCCACHE_TABLE + " (" + COLUMN_URL + " TEXT " +
                    "PRIMARY KEY, " + COLUMN_URL_DATA + " TEXT," +
                    REFERENCE_COUNT + " INT," +
                    LAST_MODIFIED_TIME + " TEXT," +
                    FILE_REF_LAST_MODIFIED_TIME + " TEXT" + ")";

    private static final String[] queryColumns = {COLUMN_URL_DATA, REFERENCE_COUNT};
    private static final String[] queryUrlFilepath = {COLUMN_URL, COLUMN_URL_DATA};


    private static final String LOG_TAG = "LCSQLiteDBHandler";
    private SQLiteDatabase databaseObject;
    private final String cacheDirectory;
    private HashMap<String, JSONObject> cachingMap = new HashMap<String, JSONObject>();

    private synchronized SQLiteDatabase openDatabase() {
        if (++openCounter == 1) {
            // Opening new database
            databaseObject = getWritableDatabase();
        }
        return databaseObject;
    }

    private synchronized void closeDatabase() {
        if (--openCounter == 0) {
            // Closing database
            databaseObject.close();
        }
    }

    private int openCounter;

    private void initCachingMap() {
        SQLiteDatabase database = this.openDatabase();
        Cursor cursor = null;

        try {
            cursor = database.query(LCCACHE_TABLE, queryUrlFilepath, null, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String url = cursor.getString(0);
                        JSONObject filePathJson = new JSONObject(cursor.getString(1));
                        cachingMap.put(url, filePathJson);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.closeDatabase();
        }
    }

    public LCSQLiteDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        initCachingMap();
        openCounter = 0;
        cacheDirectory = context.getFilesDir().getAbsolutePath() + "/" + "lcforms";
        File lcformsFolder = new File(cacheDirectory);
        lcformsFolder.mkdirs();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_DB);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + LCCACHE_TABLE);
        onCreate(db);
    }

    public int getRefCount(String url) {
        SQLiteDatabase database = this.openDatabase();
        Cursor cursor = null;
        int refCount = 0;

        try {
            cursor = database.query(LCCACHE_TABLE, queryColumns, COLUMN_URL + "=?", new String[]{url}, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    refCount = cursor.getInt(1);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.closeDatabase();
        }
        return refCount;
    }

    public String getFilePath(String url) {
        String returnValue = null;
        try {
            JSONObject dataObj = cachingMap.get(url);
            if (dataObj == null) {
                SQLiteDatabase database = this.openDatabase();
                Cursor cursor = null;

                try {
                    cursor = database.query(LCCACHE_TABLE, queryColumns, COLUMN_URL + "=?", new String[]{url}, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // Just take the first row
                            dataObj = new JSONObject(cursor.getString(0));
                            cachingMap.put(url, dataObj);
                            returnValue = dataObj.getString("filePath");
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    this.closeDatabase();
                }
            } else {
                returnValue = dataObj.getString("filePath");
            }
        } catch (JSONException e) {
        }
        return returnValue;
    }

    public boolean isEntryAvailable(String url) {
        JSONObject dataObj = cachingMap.get(url);
        if (null != dataObj) {
            return true;
        }
        return false;
    }

    public boolean isSyncRequired(String manifest) {
        String[] manifestLines = manifest.split("\n");
        //first line URL is taken as key
        String url = manifestLines[0];

        SQLiteDatabase database = this.openDatabase();
        Cursor cursor = null;
        long lastModified = -1, fileRefLastModified = -1;
        boolean isEntryAvailableInDB = true;
        try {
            String[] columns = {LAST_MODIFIED_TIME, FILE_REF_LAST_MODIFIED_TIME};
            cursor = database.query(LCCACHE_TABLE, columns, COLUMN_URL + "=?", new String[]{url}, null, null, null, null);

            if (cursor != null) {
                isEntryAvailableInDB = cursor.moveToFirst();

                if (isEntryAvailableInDB) {
                    lastModified = Long.parseLong(cursor.getString(0));
                    fileRefLastModified = Long.parseLong(cursor.getString(1));
                }
            }
        } catch (Exception e) {
        } finally {
            this.closeDatabase();
            if (cursor != null) {
                cursor.close();
            }
        }
        if (!isEntryAvailableInDB) {
            //If entry not available need to sync.
            return true;
        }
        long lastModifiedTime = -1, fileReferenceLastModifiedTime = -1;
        // Getting lastModifiedTime and fileReference lastusage from manifest
        for (String manifestLine : manifestLines) {
            if (manifestLine.startsWith("#")) {
                String[] metaTags = manifestLine.split(":");
                if (manifestLine.contains("lastModifiedTime:")) {
                    lastModifiedTime = Long.parseLong(metaTags[1]);
                } else if (manifestLine.contains("fileReferenceLastModifiedTime:")) {
                    fileReferenceLastModifiedTime = Long.parseLong(metaTags[1]);
                }
            }
        }
        return !(lastModified >= lastModifiedTime && fileRefLastModified >= fileReferenceLastModifiedTime);
    }

    /**
     * Inserts a new entry, or updates the reference count and times of an existing one.
     *
     * @param manifest cache manifest.
     * @param filePath cached file path.
     */
    public boolean insertEntry(String manifest, String filePath, boolean updateRef) {
        try {
            // Extracting the data from manifest.
            String[] manifestLines = manifest.split("\n");
            String key = manifestLines[0];
            String lastModifiedTime = "-1", fileReferenceLastModifiedTime = "-1";
            // Getting lastModifiedTime and fileReference lastusage from manifest
            for (String manifestLine : manifestLines) {
                if (manifestLine.startsWith("#")) {
                    String[] metaTags = manifestLine.split(":");
                    if (manifestLine.contains("lastModifiedTime:")) {
                        lastModifiedTime = metaTags[1];
                    } else if (manifestLine.contains("fileReferenceLastModifiedTime:")) {
                        fileReferenceLastModifiedTime = metaTags[1];
                    }
                }
            }

            boolean isExtractedFormSet = false;
            // Getting the file path if key is already available
            if (getFilePath(key) != null) {
                isExtractedFormSet = true;
            }
            SQLiteDatabase database = this.openDatabase();
            boolean isSuccess = true;
            // Writing the Data to DB
            ContentValues contentValues = new ContentValues();
            // It is already extracted. No need to create again. Just updating the refCount
            if (isExtractedFormSet == true) {
                int refCount = getRefCount(key);
                // updateRef decides whether the refCount is incremented.
                if (updateRef)
                    refCount++;
                try {
                    contentValues.put(REFERENCE_COUNT, refCount);
                    // Updating only if new value is available.
                    if (!lastModifiedTime.contentEquals("-1"))
                        contentValues.put(LAST_MODIFIED_TIME, lastModifiedTime);
                    if (!fileReferenceLastModifiedTime.contentEquals("-1"))
                        contentValues.put(FILE_REF_LAST_MODIFIED_TIME,
                                fileReferenceLastModifiedTime);
                    long rowId = database.update(LCCACHE_TABLE, contentValues,
                            COLUMN_URL + "=?",
                            new String[]{key});
                    if (rowId < 1) {
                        isSuccess = false;
                    }
                } catch (Exception e) {
                } finally {
                    this.closeDatabase();
                }
            } else {
                JSONObject dataObj = new JSONObject();
                dataObj.put("filePath", filePath);

                contentValues.put(COLUMN_URL, key);
                contentValues.put(COLUMN_URL_DATA, dataObj.toString());
                // New entry: setting refCount to 1
                contentValues.put(REFERENCE_COUNT, Integer.toString(1));
                contentValues.put(LAST_MODIFIED_TIME, lastModifiedTime);
                contentValues.put(FILE_REF_LAST_MODIFIED_TIME, fileReferenceLastModifiedTime);
                long rowId = -1;
                try {
                    rowId = database.insert(LCCACHE_TABLE, null, contentValues);
                } catch (Exception e) {
                } finally {
                    this.closeDatabase();
                }
                if (rowId == -1) {
                    isSuccess = false;
                } else {
                    //Update cachingMap after writing to DB
                    cachingMap.put(key, dataObj);
                }
            }
            return isSuccess;
        } catch (JSONException e) {
        }
        return true;
    }


    /**
     * Removes existing record.
     *
     * @param url existing entry's key.
     */
    public boolean removeUrlResources(String url, String fileToRemove) {
        boolean isSuccess = false;
        if (fileToRemove != null) {
            // get a reference to the database
            SQLiteDatabase db = this.openDatabase();
            try {
                int refCount = getRefCount(url);

                String resourceFile = fileToRemove + "_cachedResources";
                File f = new File(resourceFile);

                if (refCount > 1) {
                    // data already there, so update ref_cnt
                    refCount--;
                    // update the record with new ref_cnt value
                    ContentValues values = new ContentValues();
                    values.put(REFERENCE_COUNT, refCount);
                    db.update(LCCACHE_TABLE, values, COLUMN_URL + "=?", new String[]{url});
                    isSuccess = true;
                } else if (refCount == 1) {
                    // ref_cnt == 1, so ideally we should remove it from the DB
                    int cnt = db.delete(LCCACHE_TABLE, COLUMN_URL + "=?", new String[]{url});
                    // delete the associated resources if any
                    if (f.exists()) {
                        handleResourceDeletion(f);
                        f.delete();
                    }
                    // we need to delete the actual file too
                    if ((cnt == 1) && (new File(fileToRemove)).delete()) {
                        isSuccess = true;
                        cachingMap.remove(url);
                    }
                }
            } catch (Exception e) {
            } finally {
                this.closeDatabase();
            }
        }
        return isSuccess;
    }

    public boolean removeEntry(String url, String formType, String depResources) {
        // url is modified for Formset task, since some special characters are appended to the url
        if (formType.equals("FormSetTaskForm")) {
            int index = url.indexOf("dataRef");
            if (index != -1)
                url = url.substring(0, url.indexOf("dataRef") - 1);
        }

        //Get the filePath and refCount of the url to be deleted
        String fileToRemove = getFilePath(url);
        int refCount = getRefCount(url);
        //delete the selected url
        boolean isSuccess = removeUrlResources(url, fileToRemove);
        boolean isUnshared;

        if (refCount > 1) {
            isUnshared = false;
        } else {
            isUnshared = true;
        }

        //delete dependant resources
        if ((formType.equals("FormSetTaskForm") || formType.equals("AdaptiveTaskForm")) && depResources != null && isUnshared && refCount != 0) {
            try {
                if (!depResources.equals("null")) {
                    JSONObject dataObj = new JSONObject(depResources);
                    Iterator<String> iter = dataObj.keys();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        String urlValue = dataObj.getString(key);

                        String fileToRemoveValue = getFilePath(urlValue);
                        removeUrlResources(urlValue, fileToRemoveValue);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    /**
     * Method to remove all the entries marked by the cached manifest file(file ) from DB.
     * Update the ref_Count of the urls instead of completely deleting.
     *
     * @param cacheManifestFile file that indicates the urls to be updated with new refcount value
     */
    public void handleResourceDeletion(File cacheManifestFile) {
        BufferedReader br = null;
        try {
            SQLiteDatabase database = this.openDatabase();
            String line;
            br = new BufferedReader(new FileReader(cacheManifestFile));
            while ((line = br.readLine()) != null) {
                if ((line.indexOf("CACHE MANIFEST") != -1) || (line.startsWith("#"))) {
                    continue;
                }
                int refCount = getRefCount(line);
                if (refCount > 1) {
                    // data already there, so update ref_cnt
                    refCount--;
                    // update the record with new ref_cnt value
                    ContentValues values = new ContentValues();
                    values.put(REFERENCE_COUNT, refCount);
                    database.update(LCCACHE_TABLE, values, COLUMN_URL + "=?", new String[]{line});
                } else if (refCount == 1) {
                    // ref_cnt == 1, so ideally we should remove it from the DB
                    String fileToRemove = getFilePath(line);
                    database.delete(LCCACHE_TABLE, COLUMN_URL + "=?", new String[]{line});
                    // we need to delete the actual file too
                    new File(fileToRemove).delete();
                    cachingMap.remove(line);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            this.closeDatabase();
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method to remove all the entries from DB and all the files cached.
     *
     * @return boolean this flag states the success of the operation
     */
    public boolean reInitDB() {
        // We are removing all the files in the lcforms folder on the file system
        if (Utils.deleteDirectoryContents(new File(cacheDirectory))) {
            // Now that all the files are deleted we need to remove the linked entries in the DB
            SQLiteDatabase database = this.openDatabase();
            // Since we just have one table in this database, it is quicker to drop the existing table and recreate it
            database.execSQL("DROP TABLE IF EXISTS " + LCCACHE_TABLE);
            onCreate(database);
            cachingMap.clear();
            this.closeDatabase();
            return true;
        }
        return false;
    }
}
