package com.adobe.aem.forms.common;

import java.io.File;
import java.util.Locale;

public class Utils {

    public static boolean deleteDirectory(File directory) {
        // If it doesn't exist, we can just return true
        if (!directory.exists()) {
            return true;
        }
        // First delete all the files and directories inside that dir
        boolean isAllDeleted = Utils.deleteDirectoryContents(directory);
        if (isAllDeleted) {
            // Now we are ready to delete the provided directory
            return directory.delete();
        }
        return false;
    }

    public static boolean deleteDirectoryContents(File directory) {
        // If it doesn't exist, then filesAndDirectories will be null
        File[] filesAndDirectories = directory.listFiles();
        if (filesAndDirectories != null) {

            // For each entry we need to make sure that it gets deleted
            for (File filesOrDirectory : filesAndDirectories) {

                // If it is a directory, we need to do a recursive call
                if (filesOrDirectory.isDirectory()) {

                    if (!Utils.deleteDirectory(filesOrDirectory)) {

                        return false;

                    }
                } else {

                    // If it is a simple file, we can just delete it
                    if (!filesOrDirectory.delete()) {

                        return false;

                    }

                }

            }
        }

        return true;
    }

    // returns something like "en-US"
    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }
}
