/*
 * Hosts the Cordova web view and loads the launch URL only after the Play services security
 * provider install succeeds. onCreate wraps the web view in a full-screen layout, sets up the view
 * and cookies, and starts the install asynchronously. onProviderInstalled loads the page, and
 * onProviderInstallFailed shows a recovery dialog or a toast. Request code 1 is shared by that
 * dialog and a web file chooser, so onActivityResult tells them apart by whether filePathCallback
 * is set.
 */
package com.adobe.aem.forms;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity implements ProviderInstaller.ProviderInstallListener {
	/**
	 * Shared by the Play services error dialog and the file chooser; onActivityResult uses
	 * filePathCallback to tell which one returned.
	 */
	public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1;
	
	/**
	 * Pending chooser callback, answered once in onActivityResult and then cleared, so a non-null
	 * value marks an expected chooser result.
	 */
	private ValueCallback<Uri[]> filePathCallback = null;
	private ValueCallback<Uri> mUploadMessage = null;
	/**
	 * Stored by setIntentParameters and launched from onRequestPermissionsResult once both
	 * permissions are granted.
	 */
	private Intent mIntent = null;
	private int mRequestCode = -1;
	private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    public static Uri mCapturedImageURI = null;
    public static String mCameraPhotoPath = null;
    public static RelativeLayout view = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES) {
            // With no chooser pending, the result comes from the Play services dialog, so the
            // provider install is retried and the launch URL can still load.
            if (filePathCallback == null) {
                // Back from the Play services dialog: try the install again.
                ProviderInstaller.installIfNeededAsync(this, this);
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                // A successful result without intent data is treated as a camera capture: the
                // saved photo path is delivered as a one-element array, or null if no path was
                // set.
                if (data == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        results = new Uri[] { Uri.parse(mCameraPhotoPath) };
                    }
                    filePathCallback.onReceiveValue(results);
                } else {
                    filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                }
            } else {
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            }
            // Cleared so a later result with code 1 goes to the provider retry instead of a stale
            // callback.
            filePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    public void setmCapturedImageUri(Uri mCapturedImageUri) {
        MainActivity.mCapturedImageURI = mCapturedImageUri;
    }

    public void setmCameraPhotoPath(String mCameraPhotoPath) {
        MainActivity.mCameraPhotoPath = mCameraPhotoPath;
    }

    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    public void setUploadmessage(ValueCallback<Uri> mUploadMessage) {
        this.mUploadMessage = mUploadMessage;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        super.init();
	    // super.init has created appView; its view becomes the only child of a new layout that
	    // matches the parent, and that layout then replaces root_layout as the content view.
	    view = new RelativeLayout(this);
		setContentView(R.layout.root_layout);
		view.addView(appView.getView());
		view.getChildAt(0).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(view);

        WebSettings ws = ((WebView) appView.getView()).getSettings();
		ws.setUserAgentString("Forms-Mobile *");
        ws.setGeolocationDatabasePath(getFilesDir().getPath());
        CookieManager.getInstance().removeAllCookie();

        if (getResources().getBoolean(R.bool.portrait_only))	{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        CookieManager.getInstance().setAcceptCookie(true);
        // Update Play services if needed
        ProviderInstaller.installIfNeededAsync(this, this);
	}

	@Override
	public void onBackPressed() {
		// Move the task to the background instead of navigating through web history.
		this.moveTaskToBack(true);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    /**
     * This is the only place the launch URL is loaded, so a failed install leaves the web view
     * without its page until a retry succeeds.
     */
    @Override
    public void onProviderInstalled() {

            // Security provider is ready; load the launch URL.
            super.loadUrl(launchUrl);

    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent intent) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // A resolvable error opens a dialog whose result reaches onActivityResult with
        // REQUEST_GOOGLE_PLAY_SERVICES, where the install is retried; otherwise only a toast
        // appears.
        if (availability.isUserResolvableError(errorCode)) {
            // Recoverable error. Show a dialog prompting the user to
            // install/update/enable Google Play services.
            availability.getErrorDialog(
                    this,
                    errorCode,
                    REQUEST_GOOGLE_PLAY_SERVICES).show();
        } else {
            // Google Play services is not available.
            String errorMessage = availability.getErrorString (errorCode);
            Toast.makeText(
                    this,
                    errorMessage,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Must be called before a permission request with code 124 completes, because the granted
     * branch starts whatever intent and code were stored here.
     */
    public void setIntentParameters(Intent intent, int requestCode){
        mIntent = intent;
        mRequestCode = requestCode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

            if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
                Map<String, Integer> perms = new HashMap<String, Integer>();

                // Both permissions default to granted and are then overwritten by the returned
                // results, so a permission left out of the request counts as granted; for example,
                // a request for CAMERA alone that is granted still starts the stored intent.
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                if ((perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    startActivityForResult(mIntent, mRequestCode);
                } else {
                    //Show error message here
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.permission_denied_message), Toast.LENGTH_SHORT).show();
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

    }
}
