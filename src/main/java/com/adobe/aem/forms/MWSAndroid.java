/*
 * Hosts a Cordova web app in a full-screen layout, waits to load its start page until the Play
 * services security provider is installed, and returns camera or file-picker results to the web
 * view's pending upload callback. onCreate builds the view and starts the asynchronous provider
 * install. onProviderInstalled then loads the page, while onProviderInstallFailed shows a recovery
 * dialog or a toast. Callers store the pending callback, the camera path or captured URI, and a
 * launch intent with its request code through the setters, and onActivityResult and
 * onRequestPermissionsResult use them later. Request code 1 serves both the Play services dialog
 * and file picking; the two are told apart by whether a callback is pending.
 */
package com.adobe.aem.forms;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaActivity;

public class MWSAndroid extends CordovaActivity implements ProviderInstaller.ProviderInstallListener
{
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1;
    /**
     * Static, and read only when a successful result on API 21 or above arrives with no intent,
     * meaning the camera wrote to this path.
     */
    public static String mCameraPhotoPath;
    private ValueCallback<Uri> mUploadMessage = null;
    private ValueCallback<Uri[]> filePathCallback = null;
    /**
     * The API 19 and below counterpart of mCameraPhotoPath, used when a successful result carries
     * no intent.
     */
    public static Uri mCapturedImageURI;
    public static RelativeLayout view;
    private Intent mIntent = null;
    /**
     * Stays -1 until setIntentParameters stores the code that goes with mIntent.
     */
    private int mRequestCode = -1;
    /**
     * The permission request code handled in onRequestPermissionsResult; any other code goes to
     * the superclass.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // API 21 and above answer the multi-URI callback, and API 19 and below answer the
        // single-URI one.
        if (Build.VERSION.SDK_INT >= 21) {
            // Code 1 with a pending multi-file callback is a picker result. Without a pending
            // callback, the same code means a return from the Play services dialog.
            if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES && filePathCallback != null) {
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK) {
                    // A successful result with no intent is a camera capture, so the saved path is
                    // sent as a one-element array. If no path was set, the callback gets null.
                    if (intent == null) {
                        if (MWSAndroid.mCameraPhotoPath != null)
                            results = new Uri[]{Uri.parse(MWSAndroid.mCameraPhotoPath)};
                        filePathCallback.onReceiveValue(results);
                    } else {
                        filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                    }
                } else {
                    // On cancel, parseResult yields null, which still answers the pending
                    // callback.
                    filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                }
                // Clearing the callback means it is answered only once, and the next code-1 result
                // goes to the Play services branch.
                filePathCallback = null;
            } else {
                // Back from the Play services dialog: try the install again.
                if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES)
                    ProviderInstaller.installIfNeededAsync(this, this);
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } else if (Build.VERSION.SDK_INT <= 19) {
            if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES && mUploadMessage != null) {
                Uri result = null;
                if (resultCode == Activity.RESULT_OK) {
                    // Any exception while reading the URI leaves result null, so the callback is
                    // still answered below.
                    try {
                        if (intent == null)
                            result = mCapturedImageURI;
                        else
                            result = intent.getData();
                    } catch (Exception e) {

                    }
                }
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            } else
                super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    public void setmCapturedImageUri(Uri iUri) {
        mCapturedImageURI = iUri;
    }
    public void setmCameraPhotoPath(String iPath) {
        mCameraPhotoPath = iPath;
    }

    public void setFilePathCallback(ValueCallback<Uri[]> iCallback) {
        filePathCallback = iCallback;
    }

    public void setUploadmessage(ValueCallback<Uri> theMessage) {
        mUploadMessage = theMessage;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        super.init();
        // The root_layout content view is replaced a few lines down by this layout, which holds
        // only the web view, stretched to fill it.
        view = new RelativeLayout(this);
        setContentView(R.layout.root_layout);
        view.addView(this.appView.getView());

        view.getChildAt(0).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(view);

        ((WebView) this.appView.getView()).getSettings().setUserAgentString("Forms-Mobile *");
        ((WebView) this.appView.getView()).getSettings().setGeolocationDatabasePath(this.getFilesDir().getPath());
        // Cookies are cleared on every launch, and then accepted again for the new session.
        CookieManager.getInstance().removeAllCookie();
        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        CookieManager.getInstance().setAcceptCookie(true);

        // The start page is loaded only from onProviderInstalled, so the app stays blank while
        // this runs and if it fails, until a return from the Play services dialog retries it.
        ProviderInstaller.installIfNeededAsync(this, this);
    }

    @Override
    public void onBackPressed() {
        // Back sends the task to the background instead of finishing the activity, so the web app
        // keeps its state.
        moveTaskToBack(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // A resolvable failure gets the Play services dialog, whose result retries the install;
        // any other failure only gets a toast, and the page still does not load.
        if (googleApiAvailability.isUserResolvableError(errorCode)) {
            googleApiAvailability.getErrorDialog(this, errorCode, REQUEST_GOOGLE_PLAY_SERVICES).show();
        } else {
            String message = googleApiAvailability.getErrorString(errorCode);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onProviderInstalled() {
        // Reached only after a successful provider install, whether on the first attempt or on a
        // retry from onActivityResult.
        super.loadUrl("file:///android_asset/www/index.html");
    }

    /**
     * Stores the intent and request code that onRequestPermissionsResult launches once both
     * permissions are granted.
     */
    public void setIntentParameters(Intent intent, int requestCode) {
        this.mIntent = intent;
        this.mRequestCode = requestCode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {

                // Both entries start as granted, so a permission missing from the result arrays
                // does not block the launch. For example, if only CAMERA comes back granted,
                // storage still counts as granted and the intent starts.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initialize the map with both permissions
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                // Fill with actual results from user
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for both permissions
                if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Launches the intent saved by setIntentParameters with its saved request
                    // code. Its result then arrives in onActivityResult.
                    startActivityForResult(mIntent, this.mRequestCode);

                } else {
                    Toast.makeText(this, getResources().getString(R.string.permission_denied_message),Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
