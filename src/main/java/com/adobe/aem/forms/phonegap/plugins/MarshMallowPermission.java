package com.adobe.aem.forms.phonegap.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Checks the camera and storage permissions that the file chooser needs. When one is missing it
 * asks for both with request code 124; MainActivity.onRequestPermissionsResult then starts the
 * chooser that was stored through setIntentParameters.
 */
public class MarshMallowPermission {
    static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Activity activity;

    public MarshMallowPermission(Activity activity) {
        this.activity = activity;
    }

    public boolean checkAndSetPermissionIfNeeded() {
        for (String permission : PERMISSIONS) {
            if (activity.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(PERMISSIONS, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                return false;
            }
        }
        return true;
    }
}
