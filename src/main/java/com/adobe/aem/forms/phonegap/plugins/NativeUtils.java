/*
 * A Cordova plugin that answers five JavaScript actions using the host activity: the device
 * language, the app's version string, saving a base64 image to the shared Pictures folder, a
 * simulated back press and an app restart. execute maps each action name to one private method,
 * which builds a PluginResult; execute sends that result back exactly once. The image path decodes
 * the data, re-encodes it as JPEG or PNG, writes a new file and asks the media scanner to index it
 * so gallery apps can show it.
 */
package com.adobe.aem.forms.phonegap.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.CookieManager;

import com.adobe.aem.forms.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class NativeUtils extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		PluginResult result;
		if ("getDeviceLocale".equals(action)) {
			result = getDeviceLocale(args);
			callbackContext.sendPluginResult(result);
		} else if ("getAppVersion".equals(action)) {
			result = getAppVersion();
			callbackContext.sendPluginResult(result);
		} else if ("saveImageToLibrary".equals(action)) {
			result = saveImageDataToLibrary(args);
			callbackContext.sendPluginResult(result);
		} else if ("minimizeApp".equals(action)) {
			result = minimizeActivity();
			callbackContext.sendPluginResult(result);
		}else if ("restartApp".equals(action)) {
			result =restartApp();
			callbackContext.sendPluginResult(result);
		}else {
			result = new PluginResult(PluginResult.Status.INVALID_ACTION, "");
			callbackContext.sendPluginResult(result);
			// Cordova has already been sent INVALID_ACTION, and the false return marks the action
			// as not handled.
			return false;
		}
		return true;
	}

	/**
	 * Success is reported before the restart happens: the OK result is returned at once, while
	 * clearing cookies, finishing the activity and relaunching it are queued on the UI thread.
	 */
	private PluginResult restartApp() {
		final Activity activity = this.cordova.getActivity();
		PluginResult result = new PluginResult(PluginResult.Status.OK, "App restarted.");
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				CookieManager.getInstance().removeAllCookie();
				// The launch intent is read before finish, so the same intent starts a fresh copy
				// of the activity.
				Intent i = activity.getIntent();
				activity.finish();
				activity.startActivity(i);
			}
	    });
		return result;
	}
	
	private PluginResult getAppVersion() {
		Resources activityRes = this.cordova.getActivity().getResources();
		return new PluginResult(PluginResult.Status.OK, activityRes.getString(R.string.app_versionName));
	}

	private PluginResult getDeviceLocale(JSONArray arg) {
		// Returns only the language part of the default locale, e.g. "en" on an en_US device; the
		// arguments are ignored.
		return new PluginResult(PluginResult.Status.OK, Locale.getDefault().getLanguage());
	}

	private PluginResult minimizeActivity() {
		// The app is minimised by simulating a back press, so the outcome depends on how the
		// activity handles back.
		this.cordova.getActivity().onBackPressed();
		return new PluginResult(PluginResult.Status.OK, "App minimized.");
	}
	
	/**
	 * args[0] is base64 image data and args[1] is the type name. The preset ERROR result comes
	 * back when an argument is missing, the bytes do not decode to a bitmap, or the write fails.
	 */
	private PluginResult saveImageDataToLibrary(JSONArray args) {
		PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Failed to save image to gallery.");
		try {
			String dataAsString = args.getString(0);			
			String imageType = args.getString(1);
			byte[] imageBytes = Base64.decode(dataAsString.getBytes(), Base64.DEFAULT);
			Bitmap img = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			if (img == null) {
				return result;
			}

			// Creating the folder is not checked here; if mkdirs fails, opening the output file
			// raises an IOException, which yields the ERROR result.
			String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/LCWorkspaceImages";
			File dir = new File(dirPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			Date d = new Date();
			// The name is the current epoch milliseconds plus the lowercased type, e.g. type "PNG"
			// at time 1234 ms gives 1234.png.
			String fileName = d.getTime()+"."+imageType.toLowerCase();
			File file = new File(dir, fileName);

			Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			// Only the exact string "PNG" selects PNG encoding; any other type, "png" included, is
			// encoded as JPEG while the extension still follows the given type.
			if(imageType.equals("PNG")){
				format = Bitmap.CompressFormat.PNG;
			}
			try (FileOutputStream fOut = new FileOutputStream(file)) {
				// Quality 50 affects only JPEG output. The gallery scan runs only when compress
				// reports success.
				if (img.compress(format, 50, fOut)) {
					fOut.flush();
					fOut.close();
					result = new PluginResult(PluginResult.Status.OK, "Image saved to gallery.");
					makeFileAvailableToCameraRoll(file);
				} else {
					fOut.flush();
					fOut.close();
				}
			} catch (IOException e) {
				result = new PluginResult(PluginResult.Status.ERROR, "Failed to save image to gallery.");
			}
		} catch (JSONException e) {
		}
		return result;
	}

	private void makeFileAvailableToCameraRoll(File file) {
		Context context = this.cordova.getActivity().getApplicationContext();
		MediaScannerConnection.OnScanCompletedListener emptyListener = new MediaScannerConnection.OnScanCompletedListener() {
			public void onScanCompleted(String path, Uri uri) {
			}
		};
		// The path is added to the media store so gallery apps list the new image; the listener is
		// empty, so the scan's outcome is never reported.
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, emptyListener);
	}
}
