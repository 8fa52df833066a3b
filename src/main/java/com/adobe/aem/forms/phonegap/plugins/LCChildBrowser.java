package com.adobe.aem.forms.phonegap.plugins;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.adobe.aem.forms.MainActivity;
import com.adobe.aem.forms.R;
import com.adobe.aem.forms.common.CustomAdapter;
import com.adobe.aem.forms.common.LCSQLiteDBHandler;
import com.adobe.aem.forms.common.Utils;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.PatternSyntaxException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova keeps one instance per plugin entry, and pluginInitialize also stores it in the static
 * lcchildBrowser for getSharedInstance. Work arrives on several threads: execute from Cordova,
 * caching and timeout work from AsyncTask, and FormDomHandler methods from the WebView's
 * JavaScript bridge. For that reason every view change in this class is posted with runOnUiThread.
 */
public class LCChildBrowser extends CordovaPlugin {

	protected static final String LOG_TAG = "LCChildBrowser";
	

    /**
     * Values for the "type" key of JSON updates sent to JavaScript. The caching methods also use
     * FORM_CACHED_FAILED as their starting result and FORM_CACHED_EVENT as success, and
     * onFormCached forwards whichever one remains as the event type.
     */
    public static int FORM_DONE_EVENT = 2;
    public static int FORM_CACHED_EVENT = 3;
    public static int FORM_CACHED_FAILED = 4;
    public static int FORM_LOADED = 5;
    
    /**
     * Task form type names compared with the taskFormType sent from JavaScript. They choose the
     * bridge script injected into the page, the toolbar views that are built, the page scripts run
     * on done or navigation, and how saved state is read back: Base64 for MOBILE_FORM, UTF-8 text
     * for the other two.
     */
    private static String MOBILE_FORM = "NewHtmlTaskForm";
    private static String ADAPTIVE_FORM = "AdaptiveTaskForm";
    private static String FORM_SET = "FormSetTaskForm";
    
    /**
     * Sent as "formData" in the done event: the success value only after the form state file was
     * written, the failure value otherwise and also when the form never loaded.
     * SWIPE_RIGHT_COMMAND goes out with every done event as "swipeCommand".
     */
    private static String FORM_DOM_SAVE_FAILURE = "NetworkConnectionTimeout";
    private static String FORM_DOM_SAVE_SUCCESS = "OfflineDataSaved";
    private static String SWIPE_RIGHT_COMMAND = "swipeRight";
    
	/**
	 * Milliseconds applied to every URLConnection opened in this class: 10 s to connect and 180 s
	 * to read, so a slow manifest or prefill download can take up to three minutes before it ends
	 * in an IOException.
	 */
	private static int CONNECTION_TIMEOUT = 10000;
	private static int READ_TIMEOUT = 180000;
	
	/**
	 * Page shown in place of the form when the load times out or reports an error; %s receives the
	 * network_timeout string, so String.format(TIMEOUT_MESSAGE, "Timed out") puts that text in the
	 * 50px span.
	 */
	private static String TIMEOUT_MESSAGE = "<html><body style='text-align:center'>"
        + "<span style='height: 200px; width: 200px; font-size: 50px;'>%s</span></body></html>";
	
	/**
	 * Base for content URIs given to external viewers of non-HTML attachments; showWebPage appends
	 * the attachment's local file path to it and records that path in attachmentPathForIntent.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.adobe.aem.forms.common/");
	
	/**
	 * Receives every resource list read from an offline manifest, together with dbHandler and the
	 * new-entry and force flags; created once in pluginInitialize.
	 */
	private CacheManager formsMgr;
	/**
	 * Maps URLs to local file paths and reference counts. Keys can carry an appended
	 * "\n#lastModifiedTime:<value>" line, which is how a changed form is told apart from a cached
	 * one. releaseResources closes it after each form.
	 */
	public LCSQLiteDBHandler dbHandler;
	/**
	 * Non-null only while auto save is running; startAutoSaveTimer and stopAutoSaveTimer use the
	 * null check so that at most one timer exists.
	 */
	private Timer autoSaveTimer = null;
	/**
	 * Set by showWebPage for forms, not attachments, and read by releaseResources, readFormData,
	 * the client's scripts and FormDomHandler, so those paths depend on an earlier showForm.
	 */
	private String formType;
	private final Object lock = new Object();
	/**
	 * One client shared by every form WebView; resetBrowserClient clears its timeout task and
	 * failure flag before each new page so that the timeout is armed again.
	 */
	private final ChildBrowserClient myBrowserClient = new ChildBrowserClient();
	/**
	 * Callback of the last showForm or showAttachment; sendUpdate(obj, keepCallback) sends done
	 * events here and does nothing while it is null.
	 */
	private CallbackContext browserCallbackContext = null;

	private ImageButton backButton;
	private ImageButton forwardButton;
	private ImageButton doneButton;
	private ImageButton downButton;
	private TextView formTitle;
	private TextView titleBar;
	private LinearLayout topBar;
	/**
	 * Form view created per showWebPage and destroyed by releaseResources. It differs from the
	 * inherited webView, which is the app's own Cordova page: calls such as
	 * window.plugins.childBrowser.* go to webView, while form bridge calls go to webview.
	 */
	private WebView webview;
	/**
	 * WebView inside the attachment dialog, taken from R.layout.webview_layout each time an
	 * attachment is shown.
	 */
	private WebView attachmentWebview;
	/**
	 * filterText, downButton, listView and overlayImage exist only for form sets and stay null for
	 * other form types; code that touches them checks for null or runs only for FORM_SET.
	 */
	EditText filterText;
	/**
	 * Receives FORM_LOADED events from the client; kept apart from browserCallbackContext, which
	 * showAttachment also overwrites.
	 */
	private CallbackContext loadFormCallbackContext;
	/**
	 * True while the form-set dropdown list is shown; the down button closes the list when true
	 * and otherwise asks the page for the eligible forms, whose reply in setAllEligibleForms sets
	 * it back to true.
	 */
	private boolean isListVisible;
	/**
	 * Parsed from the hideToolbar option; together with ADAPTIVE_FORM it decides whether native
	 * back and forward buttons are built and whether the page's global toolbar is hidden.
	 */
	private boolean hideToolBar;
	/**
	 * Attachment dialog; closeDialog dismisses it when present.
	 */
	private Dialog dialog;
	ListView listView;
	CustomAdapter adapter;
	private ImageView overlayImage;

	/**
	 * searchList and searchListIds are parallel: the title at position i of the shown list belongs
	 * to the form id at position i, which the item click passes to jumpForm. currentList and
	 * currentListIds hold the full eligible set from setAllEligibleForms and are what the filter
	 * searches.
	 */
	private ArrayList<String> searchList;
	private ArrayList<String> searchListIds;
	private ArrayList<String> currentList;
	private ArrayList<String> currentListIds;
	/**
	 * listOfForms maps form id to form URL and listOfFormTitles maps form id to title; the number
	 * of title entries is taken as the last form number when greying out the forward button.
	 */
	private JSONObject listOfForms;
	private JSONObject listOfFormTitles;

	/**
	 * Built by getAppDocsPath as <files dir>/<server>/<user>/Documents and kept from the last call
	 * that found both names.
	 */
	private String myAppDocsPath;
	/**
	 * File paths chosen by queryFormDomFileName for the current task, which saveFormData writes
	 * to. myFormDom and myFileAttachmentMap hold what was read from those files when the form
	 * opened and are injected into the restore script.
	 */
	private String myAttachmentMapFile;
	private String myGuideValueMapFile;
	/**
	 * Names the per-task folder under the documents folder. showWebPage compares it with the
	 * requested id to decide between re-showing and rebuilding, and releaseResources sets it to
	 * null.
	 */
	private String myTaskId;
	/**
	 * Link reported by the page after e-signing; added as "signedPdf" to done events once set.
	 */
	private String signedPdf;
	/**
	 * True for showAttachment and getAttachmentPath, false for showForm. It routes showWebPage to
	 * the dialog path, skips the load timeout, and makes disableNavButtons and enableNavButton
	 * leave the toolbar alone.
	 */
	private boolean isAttachment = false;
	private String myFormDom = null;
	private String myFileAttachmentMap = null;
	private String myFormDomFile = null;
	/**
	 * Opposite of the isOffline option. While false, shouldInterceptRequest answers uncached URLs
	 * with an empty body instead of letting them reach the network, and the adaptive form is told
	 * it is offline.
	 */
	private boolean serverReachable = false;
	/**
	 * isForm, isWorkFlowItemTask and isReadOnlyForm come from "true"/"false" strings in the show
	 * options; any other string leaves the previous value in place.
	 */
	private boolean isForm = false;
	private boolean isWorkFlowItemTask = false;
	private boolean isReadOnlyForm = false;

	/**
	 * Scratch layout parameters reassigned for each view built in showWebPage.
	 */
	private RelativeLayout.LayoutParams params;
	/**
	 * Route details from initiateFormPreValidation, read later by FormDomHandler's dialogs: the
	 * template names decide whether a template save asks to overwrite, the step name prefills the
	 * name dialog, and the route name titles the comment dialog.
	 */
	private ArrayList<String> templateNameListGlobal;
	private String routeSelectedGlobal = "";
	private String optionClickedGlobal = "";
	private String stepNameGlobal = "";
	/**
	 * Controls whether the comment dialog shows a text box; commentGlobal holds what was typed and
	 * is sent as "comment" with the done event.
	 */
	private boolean isCommentAllowed = false;
	private String commentGlobal;
	/**
	 * White with alpha 255/6.67 = 38.23, cast to 38, so about 15% opaque; used as the pressed tint
	 * of the toolbar buttons.
	 */
	private int pressedStateColor = Color.argb((int) (255/6.67), 255, 255, 255);
	/**
	 * -1 disables auto save; any other value is milliseconds set by setAutoSaveInterval and is
	 * used as both the first delay and the period of the timer.
	 */
	private int autoSaveInterval = -1;
	/**
	 * Server address refreshed by every getAppDocsPath call; getHtmlJson prefixes panel URLs with
	 * it.
	 */
	private String serverUrl;
	
	/**
	 * True from the moment the timer fires until saveFormData finishes. While set, onDoneClick
	 * skips the blur and validation, queryFormDomFileName picks the "~" files, and saveFormData
	 * reports through autoSaveTask instead of a done event.
	 */
	private boolean isAutoSave = false;
	
	/**
	 * Camera file details, also handed to MainActivity, which receives the chooser result.
	 */
	private String mCameraPhotoPath = null;
	private Uri mCameraPhotoUri = null;
	private Uri mCapturedImageURI = null;
	/**
	 * Local path of the last attachment handed to an external viewer; read through
	 * getAttachmentPathForIntent.
	 */
	private String attachmentPathForIntent = null;
		
	/**
	 * "true" makes queryFormDomFileName read and write under TemplateFormJson instead of the task
	 * folder. execute resets it before every action, so only initiateFormPreValidation can leave
	 * it set when the save path runs.
	 */
	private String isDraftTemplate = "false";
	
    
    /**
     * Timer callback for auto save. It runs on the Timer's own thread, flags the save and then
     * posts onDoneClick to the UI thread, where the WebView must be driven.
     */
    class AutoSaveTask extends TimerTask {
		@Override
		public void run() {
			// Set before the post so that onDoneClick, and the saveFormData call its script
			// triggers, treat this round as an auto save.
			isAutoSave = true;
			cordova.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					myBrowserClient.onDoneClick();
				}
			});
		}
	}
	
    @Override
    protected void pluginInitialize() {
        // Helpers are created when Cordova initialises the plugin, the first point at which the
        // activity is available; config.xml loads it at start.
        if (formsMgr == null) {
            formsMgr = new CacheManager();
        }
        if(dbHandler == null) {
    		dbHandler = new LCSQLiteDBHandler(cordova.getActivity());
    	}
        
        // Maps an offline manifest path key, such as "/f/form.offline.html?x=1", to the local
        // "_cachedResources" file listing that manifest's resources; cacheUrl fills it and
        // reinitEntries clears it.
        if(offlineHtmlUrls == null) {
			offlineHtmlUrls = new HashMap<String, String>();
		}
        // This makes getSharedInstance hand out the instance Cordova initialised, not the
        // placeholder created when the class loads.
        lcchildBrowser = this;
    }

    /**
     * Dispatches Cordova actions by name. Most actions answer at once through sendPluginResult;
     * cacheForm, getPrefillData and showMoreOptions answer NO_RESULT with keepCallback and send
     * their real result later on the same callback. An unknown action gets INVALID_ACTION with
     * keepCallback and still returns true; a JSONException while reading args sends JSON_EXCEPTION
     * and returns false.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        PluginResult.Status status = PluginResult.Status.OK;
        // This reset runs for every action. initiateFormPreValidation may then overwrite it.
        isDraftTemplate = "false";
        
        try {
            if ("showForm".equals(action)) {
            	isAttachment = false;
            	// Stored before the page is built because the client's load and timeout handlers
            	// send FORM_LOADED to this callback.
            	this.loadFormCallbackContext = callbackContext;
                JSONObject optionsObj = args.getJSONObject(0);
                // isOffline "true" leaves serverReachable false; any other string counts as
                // reachable.
                setServerReachableState(optionsObj.getString("isOffline"));
                callbackContext.sendPluginResult(showWebPageHandler(optionsObj, null, callbackContext));
                return true;
            } else if("setAutoSaveInterval".equals(action)) {
            	callbackContext.sendPluginResult(setAutoSaveInterval(args, callbackContext));
            	return true;
			} else if("clearForm".equals(action)) {
            	callbackContext.sendPluginResult(clearForm(args, callbackContext));
            	return true;
			} else if("updateFileList".equals(action)) {
            	callbackContext.sendPluginResult(updateFileList(args, callbackContext));
            	return true;
			}else if("showCloseConfirmationDialog".equals(action)) {
				showCloseConfirmationDialog(callbackContext);
				return true;
			} else if("closeFormView".equals(action)) {
				callbackContext.sendPluginResult(closeFormView(args, callbackContext));
				return true;
			} else if("initiateFormPreValidation".equals(action)) {
				callbackContext.sendPluginResult(initiateFormPreValidation(args, callbackContext));
				return true;
			} else if ("showAttachment".equals(action)) {
				isAttachment = true;
				JSONObject formInfo = new JSONObject();
				formInfo.put("formUrl", args.getString(1));
				formInfo.put("isForm", "true");
				callbackContext.sendPluginResult(showWebPageHandler(formInfo, args.getString(0), callbackContext));
				return true;
			} else if ("getAttachmentPath".equals(action)) {
				// Leaves isAttachment true until the next showForm, which also affects code gated
				// on it, such as the nav-button updates and the load timeout.
				isAttachment = true;
				callbackContext.sendPluginResult(getAttachmentPath(args.getString(0), callbackContext));
				return true;
            } else if ("cacheForm".equals(action)) {
            	callbackContext.sendPluginResult(cacheForm(args, callbackContext));
            	return true;
            } else if("clearFormCache".equals(action)) {
            	callbackContext.sendPluginResult(clearFormCache(args, callbackContext));
            	return true;
            } else if("reinitCache".equals(action)) {
            	callbackContext.sendPluginResult(reinitCache(callbackContext));
            	return true;
            } else if("reinitEntries".equals(action)) {
            	callbackContext.sendPluginResult(reinitEntries(args, callbackContext));
            	return true;
			} else if("deleteTempAttachmentData".equals(action)) {
            	callbackContext.sendPluginResult(deleteTempAttachmentData(args, callbackContext));
            	return true;
			} else if("generateFilePathFromContentURL".equals(action)) {
            	callbackContext.sendPluginResult(generateFilePathFromContentURL(args, callbackContext));
            	return true;
			} else if("getPrefillData".equals(action)) {
            	callbackContext.sendPluginResult(getPrefillData(args, callbackContext));
            	return true;
			} else if ("showMoreOptions".equals(action)) {
				callbackContext.sendPluginResult(showMoreOptions(args, callbackContext));
				return true;
			} else if("deleteAutoSavedFiles".equals(action)) {
				// args[0] is a folder relative to the documents folder, normally a task id.
				callbackContext.sendPluginResult(deleteAutoSavedFiles(args.getString(0)));
				return true;
			} else if("populateDbUsingResourcesBeingCachedMap".equals(action)) {
				// Acknowledged with an empty OK result; no work is done for this action.
				callbackContext.sendPluginResult(new PluginResult(status, ""));
				return true;
			} else if("moveCapturedImage".equals(action)) {
				// args[0] is a file URI; the reply carries the copied file's appPath URL.
				callbackContext.sendPluginResult(moveCapturedImage(args.getString(0)));
				return true;
			}  else if("initNavigatedBack".equals(action)) {
				callbackContext.sendPluginResult(initNavigatedBack(callbackContext));
				return true;
			}else {
                // Unknown actions fall through to a shared reply that is kept open with
                // keepCallback.
                status = PluginResult.Status.INVALID_ACTION;
            }
            PluginResult pluginResult = new PluginResult(status, "");
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            return true;
        } catch (JSONException e) {
            // Any JSONException from the argument reads ends here; the action has already run up
            // to the failing read.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            return false;
        }
    }

	/**
	 * "true" means the app is offline. Example: isOffline "false" or "no" both give
	 * serverReachable true.
	 */
	private void setServerReachableState(String state) {
		if(state.equals("true")){
			this.serverReachable = false;
		}else{
			this.serverReachable = true;
		}
	}

	/**
	 * Before Cordova initialises the plugin, this returns the instance created when the class
	 * loads, which has no helpers.
	 */
	public static LCChildBrowser getSharedInstance(){
		// Normally already set, either by the static initialiser or by pluginInitialize.
		if(lcchildBrowser == null){
			lcchildBrowser = new LCChildBrowser();
		}
		return lcchildBrowser;
	}
	
	/**
	 * Runs the app page's own function on the Cordova webView, not on the form view, from the UI
	 * thread.
	 */
	public void setSyncingIconForCurrentlyUpdatingForm() {
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LCChildBrowser.this.webView.loadUrl("javascript: window.setSyncingIconForCurrentlyUpdatingForm();");
			}
		});
	}
	
	/**
	 * Shows a list dialog built from args[0], an array of route names. The call returns NO_RESULT
	 * with keepCallback; the dialog later sends {"selectedRoute": name} for a tap and
	 * {"selectedRoute": "Dismiss"} when it closes, and since tapping a list item also dismisses an
	 * AlertDialog, a tap yields both updates in that order. A JSONException from args gives an
	 * ERROR result and no dialog.
	 */
	private PluginResult showMoreOptions(JSONArray args, final CallbackContext callbackContext){
    	try {
    		JSONArray options = args.getJSONArray(0);
    		final int length = options.length();
    		final CharSequence[] items = new CharSequence[length];
    		for(int i=0; i<length; i++){
    			items[i] = options.getString(i);
    		}
    		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(cordova.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    		
    		dialogBuilder.setTitle(R.string.task_actions_title);
    		// items[item] is the tapped name; the index refers to the same array the dialog
    		// displays.
    		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int item) {
    				JSONObject returnRouteInfo = new JSONObject();
    				try {
    					returnRouteInfo.put("selectedRoute", items[item]);
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    				sendUpdate(callbackContext, returnRouteInfo, true);
    			}
    		});
			cordova.getActivity().runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			    	final AlertDialog alert = dialogBuilder.create();
			    	alert.show();
			    	
			    	// Attached right after show(); both run on the UI thread, so the listener is
			    	// in place before any dismissal can be handled.
			    	alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							JSONObject returnRouteInfo = new JSONObject(); 
							try {
								returnRouteInfo.put("selectedRoute", "Dismiss");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							sendUpdate(callbackContext, returnRouteInfo, true);
						}
					});
			    }
			});
    		// Keeping the callback lets the later route and dismiss updates reach JavaScript.
    		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
    		result.setKeepCallback(true);
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return new PluginResult(PluginResult.Status.ERROR, "Error while executing showMoreOptions");
    }
	
	/**
	 * Starts only when an interval is set and no timer runs; onPageFinished calls this on every
	 * completed load, and the null check stops a second timer.
	 */
	private void startAutoSaveTimer() {
		if(autoSaveInterval!=-1 && autoSaveTimer == null){
			autoSaveTimer = new Timer();
			// The first save comes one full interval after the page finishes, then one per
			// interval, e.g. 30000 ms gives saves at 30 s, 60 s, 90 s.
			autoSaveTimer.scheduleAtFixedRate(new AutoSaveTask(), autoSaveInterval, autoSaveInterval);
		}
	}
	
	/**
	 * Cancelling stops future runs; the field is nulled so startAutoSaveTimer can create a fresh
	 * timer later.
	 */
	private void stopAutoSaveTimer() {
		if(autoSaveTimer!=null){
			autoSaveTimer.cancel();
			autoSaveTimer = null;
		}
	}

	/**
	 * Converts args[0] from seconds to milliseconds, e.g. "45" becomes 45000, while "-1" stays -1
	 * and turns auto save off. A non-numeric value throws before assignment and keeps the old
	 * interval. A running timer keeps its old period; the new value applies the next time
	 * startAutoSaveTimer creates one. The reply is OK in every case.
	 */
	private PluginResult setAutoSaveInterval(JSONArray args, CallbackContext callbackContext) {
		try {
			int interval = Integer.parseInt(args.getString(0));
			autoSaveInterval = interval;
			if(interval!=-1){
				autoSaveInterval = interval*1000;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return new PluginResult(PluginResult.Status.OK, "Sucess");
	}


	/**
	 * Set when the user confirms discarding the form. The UI runnable in showWebPage checks it
	 * before adding the form view and before loading HTML, so a form still being built is not
	 * shown after the user has left; initNavigatedBack clears it for the next form.
	 */
	private boolean navigatedBack = false;
    private PluginResult initNavigatedBack(CallbackContext callbackContext){
    	navigatedBack = false;
		return new PluginResult(PluginResult.Status.OK, "Sucess");
    }
	// Deletes the autosaved temporary files (names starting with "~") in the given directory
	private PluginResult deleteAutoSavedFiles(String dirPath){
		File file = new File(getAppDocsPath()+"/"+dirPath);
		try {
			// Only plain files directly in the folder are checked; subfolders are not visited.
			// listFiles returns null for a missing folder, the exception that follows is caught,
			// and the reply is OK either way.
			File[] listFiles = file.listFiles();
			for (int i = 0; i < listFiles.length; ++i) {
				if (listFiles[i].isFile()) {
					if(listFiles[i].getName().startsWith("~")){
						listFiles[i].delete();
					}
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new PluginResult(PluginResult.Status.OK, "Sucess");
	}
	

	private HashMap<String, String> offlineHtmlUrls;
	/**
	 * Clearing the map makes the next caching run download every manifest again instead of reading
	 * the saved resource lists.
	 */
	private PluginResult reinitEntries(JSONArray args, CallbackContext callbackContext) {
		if(offlineHtmlUrls!=null){
			offlineHtmlUrls.clear();
		}
		return new PluginResult(PluginResult.Status.OK, "Reinitialize entries");
	}
	/**
	 * The result mirrors the boolean returned by reInitDB.
	 */
	public PluginResult reinitCache(CallbackContext callbackContext){
		if(dbHandler.reInitDB()) {
			return new PluginResult(PluginResult.Status.OK, "cleared browser cache");
		} else {
            return new PluginResult(PluginResult.Status.ERROR, "Failed to clear browser cache");
        }
	}

	/**
	 * args are the form URL and two file names handed to removeEntry; the reply is OK only when
	 * removeEntry reports success.
	 */
	public PluginResult clearFormCache(JSONArray args, CallbackContext callbackContext){
		try {
			String formUrl = args.getString(0);
			String guideValFile = args.getString(1);
			String guideAttachmentMapFile = args.getString(2);
			if(dbHandler.removeEntry(formUrl, guideValFile, guideAttachmentMapFile)){
				return new PluginResult(PluginResult.Status.OK, "Cleared form from Cache and Disk");
			}else{
				return new PluginResult(PluginResult.Status.ERROR, "Failed to clear the task form from cache.");
			}
		} catch (JSONException e) {
			return new PluginResult(PluginResult.Status.ERROR, "Failed to clear the task form from cache.");
		}
	}
	
	/**
	 * eventType becomes "type"; callers pass status text such as "Successfully cached the form" as
	 * the message, not a URL.
	 */
	private void onFormCached(CallbackContext callbackContext, int eventType, String formUrl) {
		try {
			JSONObject result = new JSONObject();
			result.put("type", eventType);
			result.put("message", formUrl);
			sendUpdate(callbackContext, result, true);
		} catch (JSONException e) {}
	}

	/**
	 * args[0] "true" ends the task: auto save stops, the app page hears autoSaveTask(id, 0), the
	 * "~" files are deleted and the views destroyed. Any other value only hides the views, which
	 * lets a later showForm with the same task id show them again without reloading. The reply is
	 * OK at once; the work runs on the UI thread afterwards.
	 */
	private PluginResult closeFormView(JSONArray args, CallbackContext callbackContext){
		try {
			final String shouldStopAutoSaveTimer = args.getString(0);
			cordova.getActivity().runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			    	if(shouldStopAutoSaveTimer.equals("true")){
			    		stopAutoSaveTimer();
			    		// These two calls use myTaskId, which releaseResources sets to null, so
			    		// they must come before it.
			    		LCChildBrowser.this.webView.loadUrl("javascript: window.plugins.childBrowser.autoSaveTask('"+myTaskId+"', "+0+");");
			    		deleteAutoSavedFiles(myTaskId);
			    		
			    		releaseResources();
			    	}
			    	// After releaseResources most of these fields are null; the checks cover both
			    	// the released and the hidden-only cases.
			    	if(webview != null){
			    		webview.setVisibility(View.INVISIBLE);
				    }
				    if(backButton != null){
				    	backButton.setVisibility(View.INVISIBLE);
				    }
				    if(forwardButton != null){
				    	forwardButton.setVisibility(View.INVISIBLE);
				    }
				    if(filterText != null){
				    	filterText.setVisibility(View.INVISIBLE);
				    }
				    if(downButton != null){
				    	downButton.setVisibility(View.INVISIBLE);
				    }
				    if(listView != null){
				    	listView.setVisibility(View.INVISIBLE);
				    }
				    if(overlayImage != null){
				    	overlayImage.setVisibility(View.INVISIBLE);
				    }
				    if(topBar != null){
				    	topBar.setVisibility(View.INVISIBLE);
				    }
				    if(formTitle != null){
				    	formTitle.setVisibility(View.INVISIBLE);
				    }
				    
				    // Hides the soft keyboard that a form field may have opened.
				    InputMethodManager imm = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(cordova.getActivity().getWindow().getDecorView().getWindowToken(), 0);
			    }
			});
		} catch (JSONException e) {}
		return new PluginResult(PluginResult.Status.OK, "Close the form");
	}
	
    /**
     * Stores the chosen route from args[0], re-shows the form views and starts the done flow. The
     * page script run by onDoneClick calls FormDomHandler.postValidationProcessing, which reads
     * optionClickedGlobal, stepNameGlobal, templateNameListGlobal and routeSelectedGlobal, so they
     * must be stored before onDoneClick. Example: {"optionClicked":"isDraft"} turns validation off
     * through isFormDataValidationRequired.
     */
    private PluginResult initiateFormPreValidation(JSONArray args, CallbackContext callbackContext){
    	try {
			JSONObject routeInfo = args.getJSONObject(0);
			// Every missing key falls back to "" (the template list to empty, isDraftTemplate to
			// "false"), so values from an earlier call are always replaced.
			optionClickedGlobal = routeInfo.has("optionClicked")?routeInfo.getString("optionClicked"):"";
			stepNameGlobal = routeInfo.has("stepName")?routeInfo.getString("stepName"):"";
			JSONArray templateNameList = routeInfo.has("templateNameList")?routeInfo.getJSONArray("templateNameList"):new JSONArray();
			isDraftTemplate = routeInfo.has("isDraftTemplate")?routeInfo.getString("isDraftTemplate"):"false";
			routeSelectedGlobal = routeInfo.has("routeSelected")?routeInfo.getString("routeSelected"):"";
			templateNameListGlobal = new ArrayList<String>();
			final int length = templateNameList.length();
			for(int i=0; i<length; i++){
				templateNameListGlobal.add(templateNameList.getString(i));
			}
			// The views are made visible again because a form hidden by closeFormView("false") is
			// saved from this point.
			cordova.getActivity().runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			    	if(webview != null){
			    		webview.setVisibility(View.VISIBLE);
				    }
				    if(backButton != null){
				    	backButton.setVisibility(View.VISIBLE);
				    }
				    if(forwardButton != null){
				    	forwardButton.setVisibility(View.VISIBLE);
				    }
				    if(filterText != null){
				    	filterText.setVisibility(View.VISIBLE);
				    }
				    if(downButton != null){
				    	downButton.setVisibility(View.VISIBLE);
				    }
				    if(topBar != null){
				    	topBar.setVisibility(View.VISIBLE);
				    }
				    if(formTitle != null){
				    	formTitle.setVisibility(View.VISIBLE);
				    }
				    
				    myBrowserClient.onDoneClick();
			    }
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return new PluginResult(PluginResult.Status.OK, "Close the form");
    }
	
	/**
	 * Static placeholder returned by getSharedInstance until pluginInitialize replaces it; it has
	 * no cordova reference or helpers.
	 */
	private static LCChildBrowser lcchildBrowser = new LCChildBrowser();
	
	
	/**
	 * Asks whether to discard the open form. The dialog cannot be cancelled by back or an outside
	 * touch, so one of its two buttons decides: continue discards and sends type 0, cancel keeps
	 * the form and sends type 2. Both send their update to the given callback with keepCallback.
	 */
	private void showCloseConfirmationDialog(final CallbackContext callbackContext)
	{
		try{
			final JSONObject obj = new JSONObject();
			final AlertDialog.Builder builder = new AlertDialog.Builder(this.cordova.getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

			builder.setTitle(this.cordova.getActivity().getResources().getString(R.string.confirm_operation));
			builder.setMessage(this.cordova.getActivity().getResources().getString(R.string.discard_task));
			builder.setCancelable(false);
			builder.setNegativeButton(this.cordova.getActivity().getResources().getString(R.string.confirm_continue),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							try {
								// Set first so that a showWebPage runnable still pending on the UI
								// thread stops before adding or loading its view.
								navigatedBack = true;
								obj.put("type", 0);
								if (LCChildBrowser.this.webview != null) {
									LCChildBrowser.this.webview.setVisibility(View.INVISIBLE);
								}
								if (LCChildBrowser.this.backButton != null) {
								LCChildBrowser.this.backButton.setVisibility(View.INVISIBLE);
								}
								if (LCChildBrowser.this.forwardButton != null) {
								LCChildBrowser.this.forwardButton.setVisibility(View.INVISIBLE);
								}
								if (filterText != null) {
									filterText.setVisibility(View.INVISIBLE);
								}
								if (downButton != null) {
									downButton.setVisibility(View.INVISIBLE);
								}
								if (listView != null) {
									listView.setVisibility(View.INVISIBLE);
								}
								if (LCChildBrowser.this.overlayImage != null) {
									LCChildBrowser.this.overlayImage.setVisibility(View.INVISIBLE);
								}
								
								if (LCChildBrowser.this.topBar != null) {
									LCChildBrowser.this.topBar.setVisibility(View.INVISIBLE);
								}
								
								if (LCChildBrowser.this.formTitle != null) {
									LCChildBrowser.this.formTitle.setVisibility(View.INVISIBLE);
								}
								// Hide the keyboard...
								InputMethodManager inputMgr = (InputMethodManager) LCChildBrowser.this.cordova.getActivity().getSystemService(
										Context.INPUT_METHOD_SERVICE);
								inputMgr.hideSoftInputFromWindow(LCChildBrowser.this.cordova.getActivity().getWindow().getDecorView()
										.getWindowToken(), 0);
								
								// JavaScript is told first; releaseResources then destroys the
								// views and clears myTaskId and the other task fields.
								sendUpdate(callbackContext, obj,true);
								releaseResources();
								
								
							} catch (JSONException e) {

								e.printStackTrace();
							}
						}
					});
			// The neutral button keeps the form open; only the type-2 update is sent.
			builder.setNeutralButton(this.cordova.getActivity().getResources().getString(R.string.confirm_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							try {
								obj.put("type", 2);
								sendUpdate(callbackContext, obj,true);
							} catch (JSONException e) {

								e.printStackTrace();
							}
						}
					});

			// Dialogs must be created and shown on the UI thread, and Cordova does not call
			// execute on that thread.
			Runnable runnable = new Runnable() {
				public void run() {
					builder.create().show();
				}
			};
			this.cordova.getActivity().runOnUiThread(runnable);
		}catch(Exception e)
		{

		}
	}

	/**
	 * type is 10 on success and -1 on failure, as set by getPrefillData.
	 */
	private void onPrefillDataCached(CallbackContext callbackContext, int type, String data) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("type", type);
			obj.put("message", data);
			sendUpdate(callbackContext, obj, true);
		} catch (JSONException e) {
			
		}
	}

	/**
	 * Returns the resource list of one offline manifest, identified by its path key filePath under
	 * the origin appUrl. A key already in offlineHtmlUrls is read from its saved list file;
	 * otherwise the manifest is downloaded with the WebView's cookies and the device language.
	 * Either way the list is handed to formsMgr, and a bad URL or IOException returns whatever was
	 * read so far, possibly an empty list.
	 */
	public ArrayList<String> cacheManifestResources(String filePath, String appUrl, boolean isNewlyInsertedEntry, boolean forceCache) {
		
		ArrayList<String> resources = new ArrayList<String>();
		try {
			// Saved lists already hold full URLs, so they are used without prefixing.
			String manifestFileCachePath = offlineHtmlUrls.get(filePath);
			if (manifestFileCachePath == null) {
				URL url = new URL(appUrl + filePath);
				URLConnection connection = url.openConnection();
				// Cookies come from the WebView's CookieManager, so the download uses the same
				// session as the pages.
				String cookie = CookieManager.getInstance().getCookie(appUrl + filePath);
				connection.setRequestProperty("Cookie", cookie);
				connection.setRequestProperty("Accept-Language", Utils.getDeviceLanguage());
				connection.setConnectTimeout(CONNECTION_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String inputLine;
			
				try {
				while ((inputLine = br.readLine()) != null) {
					// Only server paths ("/...") are prefixed with appUrl. Header, "#" comment lines,
					// absolute URLs, section markers and blank lines are kept verbatim.
					if(inputLine.indexOf("CACHE MANIFEST") != -1 || inputLine.startsWith("#") || !inputLine.startsWith("/")){
						resources.add(inputLine);
					}
					else{
						resources.add(appUrl + inputLine);
					}
				}
				} finally {
					br.close();
				}
				formsMgr.cacheManifestResources(resources, cordova.getActivity(),dbHandler,isNewlyInsertedEntry,forceCache);
			} else {
	           
                // The saved list file is written by cacheUrl with one entry per line.
                File file = new File(manifestFileCachePath);
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                String inputLine;
	           
                while ((inputLine = br.readLine()) != null) {
	        	   resources.add(inputLine);
                }
                br.close();
                formsMgr.cacheManifestResources(resources, cordova.getActivity(),dbHandler,isNewlyInsertedEntry,forceCache);
			}
		} catch (MalformedURLException e1) {
			
		} catch (IOException e) {
		
		}

		return resources;
	}


	/**
	 * Downloads one adaptive-form panel file from fileUrl and records it in dbHandler. The cookie
	 * is looked up for appUrl, which the caller passes as the form URL. An existing entry's file
	 * is overwritten in place; a new one gets <files>/lcforms/<epoch millis>. FORM_CACHED_EVENT is
	 * returned only when insertEntry succeeds; any IOException leaves FORM_CACHED_FAILED.
	 */
	public int cacheHtmlAndJsonOfPanel(String appUrl, String fileUrl, boolean isNewlyInsertedEntry) {
		
		int result = FORM_CACHED_FAILED;
		try {
			URL url = new URL(fileUrl);
			URLConnection connection = url.openConnection();
			String cookie = CookieManager.getInstance().getCookie(appUrl);
			connection.setRequestProperty("Cookie",cookie);
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			
			InputStream inputStream = connection.getInputStream();
			String filePath = dbHandler.getFilePath(fileUrl);
			if(filePath == null){
				// first time caching
				filePath = cordova.getActivity().getFilesDir().getAbsolutePath() + "/lcforms/" +(new Date()).getTime();
			}
			
			File file = new File(filePath);
			// The lcforms folder is not created in this method; if it does not exist, opening the
			// stream throws and the result stays failed.
			try (FileOutputStream os = new FileOutputStream(file)) {
				int len=0;
				byte[] buffer = new byte[1024];
				while((len=inputStream.read(buffer))>0) {
					os.write(buffer,0,len);
				}
			} finally {
				inputStream.close();
			}
			// isNewlyInsertedEntry is the parent form's flag, passed through unchanged.
			if(dbHandler.insertEntry(fileUrl,filePath,isNewlyInsertedEntry)){
				result = FORM_CACHED_EVENT;
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch(SocketTimeoutException e){
			e.printStackTrace();
		}
		 catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public int cacheUrl(String url, String formType, String offlineHtmlPathKey,ArrayList<String> resourcesUrls, boolean forceCache, boolean isNewlyInsertedEntry) {
		int result = FORM_CACHED_FAILED;
		String[] urlParts = url.split("\n");
		// the entry key keeps the appended lines, the download uses only the first one
		String baseUrl = urlParts[0];
		
		
		try {
			if(dbHandler.isEntryAvailable(baseUrl) && !forceCache){
				// A null path registers the stamped key without downloading again.
				if(dbHandler.insertEntry(url,null,isNewlyInsertedEntry)){
					// The list file from the earlier download is reused; no new list is written on
					// this branch.
					if(offlineHtmlUrls.get(offlineHtmlPathKey) == null){
						String filePath = dbHandler.getFilePath(baseUrl);
						if(filePath != null){
							String cacheResourcesPath = filePath+"_cachedResources";
							offlineHtmlUrls.put(offlineHtmlPathKey, cacheResourcesPath);
						}
						
					}
					result = FORM_CACHED_EVENT;
				}
			}else{
				// Download branch, reached for an uncached base URL or when forceCache is true.
				URL downloadUrl = new URL(baseUrl);
				URLConnection connection = downloadUrl.openConnection();
				String cookie = CookieManager.getInstance().getCookie(baseUrl);
				connection.setRequestProperty("Cookie", cookie);
				connection.setRequestProperty("Accept-Language", Utils.getDeviceLanguage());
				connection.setConnectTimeout(CONNECTION_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				InputStream inputStream = connection.getInputStream();
				String filePath = dbHandler.getFilePath(baseUrl);
				if(filePath == null){
					// first time caching
					filePath = cordova.getActivity().getFilesDir().getAbsolutePath() + "/lcforms/" +(new Date()).getTime();
				}
				// With an existing file and no force, the connection is still opened but its body
				// is not written, keeping the earlier copy.
				boolean writeToFile = true;
				File file = new File(filePath);
				if(!forceCache && file.exists()){
					writeToFile = false;
				}
				if(writeToFile){
					FileOutputStream os = new FileOutputStream(new File(filePath));
					int len=0;
					byte[] buffer = new byte[1024];
					while((len=inputStream.read(buffer))>0) {
						os.write(buffer,0,len);
					}
					os.close();
					inputStream.close();
				}
				if(dbHandler.insertEntry(url,filePath,isNewlyInsertedEntry)){
					result = FORM_CACHED_EVENT;
					if(filePath != null){
						String cacheResourcesPath = filePath+"_cachedResources";
						File cachedResourcesFile =  new File(cacheResourcesPath);
						FileOutputStream fos = new FileOutputStream(cachedResourcesFile);
						for(String resourceUrl : resourcesUrls){
							if(cachedResourcesFile.length() != 0){
								resourceUrl = "\n"+resourceUrl;
							}
							fos.write(resourceUrl.getBytes());
						}
						fos.close();
						offlineHtmlUrls.put(offlineHtmlPathKey, cacheResourcesPath);
					}
				}
			}
		} catch (IOException e) {
			
		}

		return result;
	}

	/**
	 * Caches one form on a background thread. It strips dataRef from form-set URLs, derives the
	 * offline manifest key, reads the manifest from the network or a saved list, builds the cache
	 * key with the form's last-modified stamp and calls cacheUrl. On success a form set caches
	 * each member form the same way and an adaptive form caches each panel URL, stopping at the
	 * first failure. The outcome goes to JavaScript through onFormCached; the exceptions caught
	 * below end the run with the current result.
	 */
	private void processManifestFileEntry(String url, CallbackContext callbackContext, String formType, String jsonListOfForms, String forceCache) {
		ArrayList<String> resourcesUrls = new ArrayList<String>();
		String syncStatus = "Failed to cached the form";
		boolean isNewlyInsertedEntry = false;
		int result = FORM_CACHED_FAILED;
		// invokeOnce starts as the forceCache flag; when false, isSyncRequired on the stamped key
		// can set it, and it then makes cacheUrl download again.
		boolean invokeOnce = forceCache.contentEquals("true");
		try {
			// In case of formset workflow task add only the url without the dataRef part to db
			if(formType.equals(FORM_SET) && url.indexOf("dataRef") != -1){
				url = url.substring(0,url.indexOf("dataRef") - 1);
			}
			
			URL parsedUrl = new URL(url);
			String appUrl = parsedUrl.getProtocol() + "://" + parsedUrl.getAuthority();
			// A URL with no references yet is new, and its manifest resources are handed to
			// formsMgr as newly inserted.
			if(dbHandler.getRefCount(url) <= 0){
				 isNewlyInsertedEntry = true;
			}
			
			// Example: path "/f/form.html" with query "a=1" gives the key
			// "/f/form.offline.html?a=1"; without a query the key is "/f/form.offline.html". The
			// path must contain a dot for the extension split.
			String filePath = parsedUrl.getPath();
			String filePathWithoutExt = filePath.substring(0, filePath.lastIndexOf("."));
			String filePathExt = filePath.substring(filePath.lastIndexOf("."));
			String query = parsedUrl.getQuery();
			String offlineHtmlPathKey = filePathWithoutExt+".offline"+filePathExt;
			if(query != null && !query.isEmpty()){
				query = "?"+query;
				offlineHtmlPathKey = offlineHtmlPathKey+query;
			}
			// in case of data ref present extract only absolute path to be used as the offlineHtmlPathKey
			if(offlineHtmlPathKey.indexOf("dataRef") != -1){
				offlineHtmlPathKey = offlineHtmlPathKey.substring(0, offlineHtmlPathKey.indexOf("dataRef") - 1);
			}
			// A key seen earlier in this process has a saved list and is read from disk instead of
			// the server.
			String manifestFileCachePath = offlineHtmlUrls.get(offlineHtmlPathKey);
			// cache entry key of the form, extended by the form's last modified time
			String cacheKey = url;
			// Network branch: the manifest is parsed section by section.
			if (manifestFileCachePath == null) {
				URL manifestUrl = new URL(appUrl + offlineHtmlPathKey);
				URLConnection connection = manifestUrl.openConnection();
				String cookie = CookieManager.getInstance().getCookie(appUrl + offlineHtmlPathKey);
				connection.setRequestProperty("Cookie", cookie);
				connection.setRequestProperty("Accept-Language", Utils.getDeviceLanguage());
				connection.setConnectTimeout(CONNECTION_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String inputLine;
				
				while ((inputLine = br.readLine()) != null) {
					// NETWORK and FALLBACK entries are ignored
					String trimmedLine = inputLine.replaceAll(" ", "");
					
					// Spaces are removed only for these section checks; "CACHE:" lines and blank
					// lines are skipped.
					if(trimmedLine.equals("CACHE:") || trimmedLine.isEmpty()){
						continue;
					}else if(trimmedLine.equals("NETWORK:") || trimmedLine.equals("FALLBACK:")){
						boolean found = false;
						while((inputLine = br.readLine()) != null){
							inputLine = inputLine.replaceAll(" ", "");
							if(inputLine.equals("CACHE:")){
								found = true;
								break;
							}
						}
						if(!found){
							break;
						}else{
							continue;
						}
					}
					// Header and "#" comment lines are kept as they are, so the
					// formLastModifiedTime comment also lands in the saved list. Other lines are
					// parsed as URIs: absolute ones are kept, relative ones prefixed with appUrl,
					// and unparsable ones dropped.
					if (inputLine.equals("CACHE MANIFEST") || inputLine.startsWith("#")) {
						resourcesUrls.add(inputLine);
					} else {
						try{
							URI uri = new URI(inputLine);
							if(uri.isAbsolute()){
								// absolute url
								resourcesUrls.add(inputLine);
							}else{
								// relative url
								resourcesUrls.add(appUrl + inputLine);
							}
						}catch(URISyntaxException e){
							e.printStackTrace();
						}
					}
					// Example: "# formLastModifiedTime:1700" splits on ":" into ["#
					// formLastModifiedTime", "1700"], so the key becomes url +
					// "\n#lastModifiedTime:1700". Only the text between the first and second colon
					// is used.
					if(inputLine.indexOf("formLastModifiedTime") != -1){
						// append the form's last modified time to the cache entry key
						cacheKey = cacheKey+"\n#lastModifiedTime:"+(inputLine.split(":"))[1];
						// Once a download is required it stays required; later stamp lines do not
						// clear it.
						if(!invokeOnce){
							invokeOnce = dbHandler.isSyncRequired(cacheKey);
						}
					}
				}
				br.close();
				
				// Manifest resources are handed over with force false, whatever forceCache says.
				formsMgr.cacheManifestResources(resourcesUrls, cordova.getActivity(),dbHandler,isNewlyInsertedEntry,false);
			} else {
	           
                // The saved list is read in full; stamp lines in it give the same cache key as the
                // network branch.
                File file = new File(manifestFileCachePath);
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                String inputLine;
	           
                while ((inputLine = br.readLine()) != null) {
	        	   resourcesUrls.add(inputLine);
	           	   if(inputLine.indexOf("formLastModifiedTime") != -1){
	        		  cacheKey = cacheKey+"\n#lastModifiedTime:"+(inputLine.split(":"))[1];
	        		  if(!invokeOnce){
	        			   invokeOnce = dbHandler.isSyncRequired(cacheKey);
	        		   }
	        	   }
                }
                br.close();
                formsMgr.cacheManifestResources(resourcesUrls, cordova.getActivity(),dbHandler,isNewlyInsertedEntry,false);
           }
			
			// The main form's key is passed as a new entry here (last argument true).
			result = cacheUrl(cacheKey, formType, offlineHtmlPathKey, resourcesUrls, invokeOnce,true);
			
			if(result == FORM_CACHED_EVENT){
				 syncStatus = "Successfully cached the form";
			
				// Form set: jsonListOfForms maps form ids to member form URLs.
				if(formType.equals(FORM_SET)){
					JSONObject jsonObject = new JSONObject(jsonListOfForms);
					Iterator<String> keys = jsonObject.keys();
					while(keys.hasNext()){
						String key = keys.next();
						parsedUrl = new URL(jsonObject.getString(key));
						url = jsonObject.getString(key);
						filePath = parsedUrl.getPath();
						filePathWithoutExt = filePath.substring(0, filePath.lastIndexOf("."));
						filePathExt = filePath.substring(filePath.lastIndexOf("."));
						query = parsedUrl.getQuery();
						// A null query becomes "" and a non-empty one gets its "?", giving keys
						// shaped like the parent's.
						if(query == null){
							query = "";
						}else if(!query.isEmpty()){
							query = "?"+query;
						}
						offlineHtmlPathKey = filePathWithoutExt+".offline"+filePathExt+query;
						// in case of data ref present extract only absolute path to be used as the offlineHtmlPathKey
						if(offlineHtmlPathKey.indexOf("dataRef") != -1){
							offlineHtmlPathKey = offlineHtmlPathKey.substring(0, offlineHtmlPathKey.indexOf("dataRef") - 1);
						}
						// Each member starts without a forced download; only a stamp whose sync is
						// required turns it on.
						invokeOnce = false;
						// Manifest resources has to be cached only for a new url
						boolean isNewlyInsertedFormEntry = false;
						// The reference count decides whether the member's manifest resources are
						// new.
						if(dbHandler.getRefCount(url) <= 0){
							 isNewlyInsertedFormEntry = true;
						}
						// The member's manifest is fetched from the parent's origin appUrl.
						resourcesUrls = cacheManifestResources(offlineHtmlPathKey, appUrl,isNewlyInsertedFormEntry,false);
						for(String resourceUrl : resourcesUrls){
							// Only the first stamp line is used for the member key, unlike the
							// parent loop, which appends every one it meets.
							if(resourceUrl.indexOf("formLastModifiedTime") != -1){
								url = url+"\n#lastModifiedTime:"+(resourceUrl.split(":"))[1];
								invokeOnce = dbHandler.isSyncRequired(url);
								break;
							}
						}
						// The last argument passes the parent's new-entry flag to the member
						// entry.
						result = cacheUrl(url, formType, offlineHtmlPathKey, resourcesUrls, invokeOnce,isNewlyInsertedEntry);
						if(result == FORM_CACHED_FAILED){
							break;
						}
					}
				}else if(formType.equals(ADAPTIVE_FORM) && jsonListOfForms != null && jsonListOfForms.length() > 0){
					// Adaptive form: jsonListOfForms maps panel names to panel URLs; a null or
					// empty list skips this step.
					JSONObject jsonObject = new JSONObject(jsonListOfForms);
					Iterator<String> panels = jsonObject.keys();
					while(panels.hasNext()){
						result = cacheHtmlAndJsonOfPanel(url,jsonObject.getString(panels.next()),isNewlyInsertedEntry);
						if(result == FORM_CACHED_FAILED){
							break;
						}
					}
				}
			}
		} catch (MalformedURLException e) {
			
		} catch (PatternSyntaxException e) {
			// ignore
		} catch (IOException e) {
			
		} catch (JSONException e) {
			
		}
		
		// result holds the outcome of the last caching call that ran, while syncStatus reflects
		// only the main form's cacheUrl.
		onFormCached(callbackContext, result, syncStatus);
	}
	
	/**
	 * args are the form URL, form type, member or panel list JSON, and "true"/"false" for a forced
	 * download. The reply is NO_RESULT with keepCallback; the cached or failed event arrives later
	 * on the same callback. A JSONException leaves that reply without starting any work.
	 */
	private PluginResult cacheForm(final JSONArray args, final CallbackContext callbackContext) {
		
		PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT,"Caching form resources on separate thread.");
		pluginResult.setKeepCallback(true);
		try {
			final String url = args.getString(0);
			final String formType = args.getString(1);
			final String jsonListOfForms = args.getString(2);
			final String forceCache = args.getString(3);
			// AsyncTask.execute runs tasks one after another on the shared serial executor, so
			// this waits for any AsyncTask already started with execute, including the load
			// timeout task while it sleeps.
			new AsyncTask<Void, Void, Void>() {
				
			 @Override
		      protected Void doInBackground(Void... args) {
		        processManifestFileEntry(url, callbackContext,formType,jsonListOfForms,forceCache);
		        return null;
		      }
		      @Override
		      protected void onPreExecute() {
		      }

		      @Override
		      protected void onPostExecute(Void value) {
		      }
			}.execute();
		} catch (JSONException e) {
			
		}
		return pluginResult;
	}
	
	
	
	private String copyFileToTempDataFolder(String sourceFileUri) {
		String sourceLocalPath = sourceFileUri;
		
		try {
			// Only the scheme is removed; the rest is used as a file system path as given.
			sourceFileUri = sourceFileUri.replace("file://", "");
			
			InputStream inputStream = new FileInputStream(sourceFileUri);
			String filePrefix = "fileupload"+System.currentTimeMillis();
			String fileName = sourceFileUri.substring(sourceFileUri.lastIndexOf("/")+1);
			int bytesRead;
			byte[] buffer = new byte[1024];
			// The task id is part of the path, so the check below confirms the folder still
			// resolves under tempData.
			String tempLocalDir = "tempData"+File.separator+this.myTaskId;
			File tempDataDir = new File(myAppDocsPath + File.separator + tempLocalDir);
			// Because of &&, mkdirs runs only for a folder inside tempData; an existing folder
			// passes through isDirectory.
			boolean insideTempData = isInsideFolder(tempDataDir, new File(myAppDocsPath + File.separator + "tempData"));
			boolean dirCreated = insideTempData && tempDataDir.mkdirs();
			if (insideTempData && (dirCreated || tempDataDir.isDirectory())) {
				OutputStream output = new FileOutputStream(tempDataDir + File.separator +filePrefix+ fileName);
				while((bytesRead = inputStream.read(buffer)) != -1) {
					output.write(buffer,0,bytesRead);
				}
				output.close();
				// The returned URL is relative to the documents folder, matching where the file
				// was written.
				sourceLocalPath = "appPath:///"+tempLocalDir + File.separator + filePrefix + fileName;
			}
			inputStream.close();
		} catch (IOException e) {
		}
		return sourceLocalPath;
	}
	
	/**
	 * Compares canonical paths, so ".." parts and links are resolved first. The folder itself
	 * counts as inside; a sibling that only shares a prefix, such as "/d/tempData2" against
	 * "/d/tempData", does not.
	 */
	private static boolean isInsideFolder(File file, File folder) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(folderPath) || filePath.startsWith(folderPath + File.separator);
	}
	
	/**
	 * A value as a JavaScript string literal for a "javascript:" URL, whose text is percent-decoded
	 * before it runs.
	 */
	private static String jsString(String value) {
		// quote escapes quotes, backslashes and control characters and adds double quotes; "\/" is
		// turned back into "/". Example: a%b"c becomes "a%25b\"c", which percent-decoding turns
		// back into "a%b\"c". A null value becomes the string "null".
		return JSONObject.quote(String.valueOf(value)).replace("\\/", "/").replace("%", "%25");
	}

	/**
	 * The reply is OK with localPersistenceFilePath; when the copy failed, that holds the original
	 * URI.
	 */
	private PluginResult moveCapturedImage(final String sourceFileUri) {
		
		String destinationPath = copyFileToTempDataFolder(sourceFileUri);
		PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
		
		try {
			JSONObject res = new JSONObject();
			res.put("localPersistenceFilePath", destinationPath);
			pluginResult = new PluginResult(PluginResult.Status.OK, res);
		} catch (JSONException e) {
		}
		return pluginResult;
	}

	/**
	 * Reads the optional show options, updates isForm, isWorkFlowItemTask, isReadOnlyForm and
	 * isCommentAllowed, then calls showWebPage. For attachments the url argument holds the dialog
	 * title and formUrl the file. A non-empty status from showWebPage gives ERROR; an empty one
	 * gives OK with keepCallback so later done events can use the same callback. A JSONException
	 * gives ERROR with an empty message.
	 */
	private PluginResult showWebPageHandler(JSONObject obj, String url,CallbackContext callbackContext) {
		try {
			String formURL=null;
			String taskId = null;
			String taskFormType = null;
			String hideToolbar = null;
			String listOfForms = null;
			String listOfTitles = null;
			String isFormString = "false";
			String isWorkFlowItem = "false";
			String isReadOnly = "false";
			
			if(obj.has("formUrl")){
				formURL = obj.getString("formUrl");
			}
			
			if(obj.has("taskId")){
				taskId = obj.getString("taskId");
			}
			if(obj.has("taskFormType")){
				taskFormType = obj.getString("taskFormType");
			}
			if(obj.has("hideToolbar")){
				hideToolbar = obj.getString("hideToolbar");
			}
			
			if(obj.has("listOfForms")){
				listOfForms = obj.getString("listOfForms");
			}
			if(obj.has("listOfTitles")){
				listOfTitles = obj.getString("listOfTitles");
			}
			if(obj.has("isForm")){
				isFormString = obj.getString("isForm");
			}
			
			if(obj.has("isWorkFlowItemTask")){
				isWorkFlowItem = obj.getString("isWorkFlowItemTask");
			}
			if(obj.has("isReadOnlyForm")){
				isReadOnly = obj.getString("isReadOnlyForm");
			}
			
			// Unlike the string flags, a missing isCommentAllowed resets to false.
			if(obj.has("isCommentAllowed")) {
				isCommentAllowed = obj.getBoolean("isCommentAllowed");
			} else {
				isCommentAllowed = false;
			}
			
			// Strings other than "true" and "false" keep the previous value of each flag.
			if(isFormString.equals("false")){
				isForm = false;
			}else if(isFormString.equals("true")){
				isForm = true;
			}
			if(isWorkFlowItem.equals("false")){
				isWorkFlowItemTask = false;
			}else if(isWorkFlowItem.equals("true")){
				isWorkFlowItemTask = true;
			}
			if(isReadOnly.equals("false")){
				isReadOnlyForm = false;
			}else if(isReadOnly.equals("true")){
				isReadOnlyForm = true;
			}
			
			PluginResult.Status cbStatus = PluginResult.Status.OK;
			// Set before showing, so done events from this page go to this callback.
			browserCallbackContext = callbackContext;
			if(!isAttachment && (taskFormType.equals(FORM_SET) && formURL.indexOf("dataRef") != -1)){
				// in case of formset task type strip the dataRef part
				// else let the url with dataRef be passed on to the native implementation.
				formURL = formURL.substring(0, formURL.indexOf("dataRef") -1);
			}

			// this.isForm is passed as showWebPage's reload argument.
			String setStatus = showWebPage(formURL,taskId, url,taskFormType,hideToolbar,listOfForms,listOfTitles,this.isForm);
			if (setStatus.length() > 0) {
				cbStatus = PluginResult.Status.ERROR;
				PluginResult result = new PluginResult(cbStatus,setStatus);
				return result;
			}
			PluginResult result = new PluginResult(cbStatus,setStatus);
			result.setKeepCallback(true);
			return result;

		} catch (JSONException e) {
			PluginResult.Status cbStatus = PluginResult.Status.ERROR;
			browserCallbackContext = callbackContext;
			PluginResult result =  new PluginResult(cbStatus, "");
			
			return result;
		}
	}


    /**
     * Joins the documents folder and args[0] without checking that the file exists; the reply
     * keeps the callback open.
     */
    private PluginResult getAttachmentPath(String fileName, CallbackContext callbackContext) {
        String attachmentFilePath = getAppDocsPath() + "/" + fileName;
        JSONObject callbackObj = new JSONObject();
        try {
            callbackObj.put("attachmentFilePath", attachmentFilePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, callbackObj);
        result.setKeepCallback(true);
        return result;

    }

    /**
     * Blanks the form view on the UI thread; the views stay in place, and the reply is sent before
     * the blanking runs.
     */
    private PluginResult clearForm(JSONArray args, CallbackContext callbackContext) {

        this.cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (webview != null) {
                    webview.loadUrl("about:blank");// clear form
                }

            }
        });
        PluginResult result = new PluginResult(PluginResult.Status.OK, "Web view cleared.");
        return result;
    }

    /**
     * Copies the picked file into the task's tempData folder, then adds its appPath URL to the
     * page's attachment field and asks the app page to record it in the form JSON.
     */
    private PluginResult updateFileList(JSONArray args, CallbackContext callbackContext) {

        final String attachmentFilePath;
        String tempPath = null;
        try {
            tempPath = args.getString(0);

        } catch (JSONException e) {
            e.printStackTrace();

        }

        attachmentFilePath = copyFileToTempDataFolder(tempPath);

        this.cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (webview != null) {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(attachmentFilePath);

                    MimeTypeMap mime = MimeTypeMap.getSingleton();

                    String type = mime.getMimeTypeFromExtension(extension);

                    int idx = attachmentFilePath.lastIndexOf("/");
                    String fileName = attachmentFilePath.substring(idx + 1);
                    Date date = new Date();
                    long timeMilli = date.getTime();
                    String filePath = "fileupload" + timeMilli + "/" + fileName;

                    // Existing values are joined with newlines and the new path appended, e.g.
                    // values ["a", "b"] plus p gives "a\nb\np"; with no values the field is set to
                    // p alone.
                    webview.loadUrl("javascript: var fileList = window.mwsFileAttachmentContext.values;" +
                            "console.log('filelist: ' + fileList);" +
                            "if (fileList.length > 0) {" +
                            "var val = fileList[0], i;" +
                            "for( i =1; i< fileList.length; i++) {" +
                            "val += '\\n' + fileList[i];" +
                            "}" +
                            "window.mwsFileAttachmentContext.value(val + '\\n' + " + jsString(attachmentFilePath) + "); } " +
                            "else {" +
                            " window.mwsFileAttachmentContext.value(" + jsString(attachmentFilePath) + "); }");

                    // filePath uses its own timestamp, so its "fileupload<millis>" part can differ
                    // from the copied file's prefix. The call goes to the app page (webView), not
                    // the form view.
                    String fileNeedsToBeAddedInJsonJS = "javascript: window.plugins.childBrowser.updateAttachmentsInFormJson(" + jsString(filePath) + "," + jsString(attachmentFilePath) + "," + jsString(type) + "," + jsString(myTaskId) + ");";
                    webView.loadUrl(fileNeedsToBeAddedInJsonJS);// update the file attachment in the form json
                }

            }
        });
        PluginResult result = new PluginResult(PluginResult.Status.OK, "Web view file list updated.");
        return result;
    }

    /**
     * Tears down the form view and the toolbar views built with it, and clears task state; with no
     * form view it only stops the timer. The views removed must match what showWebPage built: nav
     * buttons for FORM_SET or for ADAPTIVE_FORM with hideToolBar, and the dropdown views for
     * FORM_SET only.
     */
    private void releaseResources() {
        stopAutoSaveTimer();
        if (webview != null) {
            isForm = false;
            // The form view's parent is MainActivity.view, where the toolbar views were also
            // added, so the same parent is used to remove them.
            ViewGroup vg = (ViewGroup) webview.getParent();
            if (vg != null) {
                vg.removeView(this.webview);
            }
            // Matches the "fb" name given to FormDomHandler in showWebPage.
            webview.removeJavascriptInterface("fb");
            webview.removeAllViews();

            webview.clearHistory();
            webview.loadUrl("about:blank");
            webview.freeMemory();
            webview.clearCache(true);
            // Task fields are cleared here so a new form starts with no saved-state paths, route
            // or comment.
            myTaskId = null;
            myFormDom = null;
            myAttachmentMapFile = null;
            myFormDomFile = null;
            commentGlobal = "";
            routeSelectedGlobal = "";
            isCommentAllowed = false;
            webview.destroy();
            webview = null;
            if (topBar != null) {
                topBar.destroyDrawingCache();
                if (vg != null) {
                    vg.removeView(this.topBar);
                }

                topBar = null;
            }

            if (formTitle != null) {
                formTitle.destroyDrawingCache();
                if (vg != null) {
                    vg.removeView(this.formTitle);
                }

                formTitle = null;
            }

            // Same condition as the view construction in showWebPage; formType must still hold the
            // type of the form being released.
            if (formType.equals(FORM_SET) || (formType.equals(ADAPTIVE_FORM) && hideToolBar)) {
                backButton.destroyDrawingCache();
                forwardButton.destroyDrawingCache();
                if (vg != null) {
                    vg.removeView(backButton);
                    vg.removeView(forwardButton);
                }

                backButton = null;
                forwardButton = null;
                if (formType.equals(FORM_SET)) {
                    downButton.destroyDrawingCache();
                    filterText.destroyDrawingCache();
                    listView.destroyDrawingCache();
                    overlayImage.destroyDrawingCache();
                    if (vg != null) {
                        vg.removeView(downButton);
                        vg.removeView(filterText);
                        vg.removeView(listView);
                        vg.removeView(overlayImage);
                    }
                    downButton = null;
                    filterText = null;
                    listView = null;
                    overlayImage = null;
                }

            }
            hideToolBar = false;
            // Closed as the last step of each form teardown.
            dbHandler.close();
        }
    }

    /**
     * Dismisses the attachment dialog if one was ever created; otherwise stops the form view's
     * load. The dialog field is not cleared, so later calls dismiss the same dialog again.
     */
    private void closeDialog() {

        if (dialog != null) {
            if (attachmentWebview != null) {
                attachmentWebview.stopLoading();
            }
            dialog.dismiss();
        } else if (webview != null) {
            webview.stopLoading();
        }

    }

    /**
     * Sends FORM_DONE_EVENT to browserCallbackContext with the save status as "formData", plus
     * validity, step name, comment and any signed PDF link. The route option and draft flag are
     * reset first so the next done flow starts without them.
     */
    private void onFormDoneClick(String optionClicked, String isValidForm, String modifiedStepName) {
        try {

            optionClickedGlobal = "";
            isDraftTemplate = "false";
            JSONObject o = new JSONObject();
            o.put("type", FORM_DONE_EVENT);
            o.put("message", "Successfully done post form done processing..");
            o.put("formData", optionClicked);
            o.put("swipeCommand", SWIPE_RIGHT_COMMAND);
            o.put("isValidForm", isValidForm);
            o.put("modifiedStepName", modifiedStepName);
            o.put("comment", commentGlobal);
            if (this.signedPdf != null) {
                o.put("signedPdf", this.signedPdf);
            }
            this.sendUpdate(o, true);

        } catch (JSONException e) {
        }
    }

    /**
     * Builds JSON text mapping form id to cached form content for every form in listOfForms that
     * has a readable cached file; the others are skipped. When a file parses as JSON with a "json"
     * key, that value is used with backslashes doubled and single quotes escaped; otherwise the
     * whole file text is used. Lines are joined without newlines. The result is placed into the
     * injected script as a JavaScript object literal.
     */
    private String readMultipleTemplateJson() {

        JSONObject jsonObj = new JSONObject();
        try {
            if (this.listOfForms != null) {

                Iterator<String> keys = this.listOfForms.keys();

                while (keys.hasNext()) {

                    String formID = keys.next();
                    String formUrl = this.listOfForms.getString(formID);
                    String filePath = dbHandler.getFilePath(formUrl);
                    if (filePath == null) {
                        continue;
                    }

                    try {
                        BufferedReader br = new BufferedReader(new FileReader(filePath));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();
                        String json = sb.toString();
                        JSONObject temp = new JSONObject(json);
                        if (temp.has("json")) {
                            String tempJson = temp.getString("json");
                            // The regex "\\\\" matches one backslash and the replacement
                            // "\\\\\\\\" writes two, e.g. a\b becomes a\\b; the next line turns '
                            // into \'.
                            tempJson = tempJson.replaceAll("\\\\", "\\\\\\\\");
                            json = tempJson.replaceAll("'", "\\\\'");
                        }
                        jsonObj.put(formID, json);
                    } catch (Exception e) {

                    }
                }
            }

        } catch (JSONException e) {
        }
        return jsonObj.toString();
    }

    /**
     * Reads the whole saved state file. MOBILE_FORM data is returned as unwrapped Base64 because
     * the restore script embeds it in a quoted base64FormState; the other types return UTF-8 text
     * embedded as a JavaScript literal. Returns null when the file cannot be read or the type is
     * none of the three.
     */
    private String readFormData(String formDomFile) {
        String fileData = null;

        InputStream input;

        try {
            input = new FileInputStream(formDomFile);

            byte[] buffer = new byte[1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (int len; (len = input.read(buffer)) != -1; )
                output.write(buffer, 0, len);

            input.close();

            if (formType.equals(ADAPTIVE_FORM) || formType.equals(FORM_SET)) {

                fileData = new String(output.toByteArray(), "UTF-8");

            } else if (formType.equals(MOBILE_FORM)) {
                fileData = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            }

            output.close();
        } catch (IOException e) {
        }

        return fileData;
    }

    /**
     * Reads the attachment map file as UTF-8, or returns null when it cannot be read.
     */
    private String readFileAttachmentMapData(String fileAttachmentMap) {

        String fileData = null;

        InputStream input;
        try {
            input = new FileInputStream(fileAttachmentMap);

            byte[] buffer = new byte[1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (int len; (len = input.read(buffer)) != -1; )
                output.write(buffer, 0, len);

            input.close();

            fileData = new String(output.toByteArray(), "UTF-8");

            output.close();
        } catch (IOException e) {
        }
        return fileData;

    }

    /**
     * Grey rounded rectangle for the filter box and down button; the corner radius is 4 dp, e.g.
     * density 2.0 gives 4*2+0.5 = 8.5, truncated to 8 px.
     */
    public GradientDrawable getBackgroundColor() {

        // Get the screen's density scale
        final float scale = this.cordova.getActivity().getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor("#505050"));
        shape.setCornerRadius((int) (4 * scale + 0.5f));
        return shape;
    }

    /**
     * Pressed-state shape for back and forward; the radius of 40 is in raw pixels, not scaled by
     * density.
     */
    public GradientDrawable getButtonBackGroundForPressedState() {

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(pressedStateColor);
        shape.setCornerRadius(40);

        return shape;
    }

    /**
     * Looks up serverName, username and serverURL in the keychain plugin and builds
     * <files>/<server>/<user>/Documents. Each value arrives as a quoted JSON string, so the first
     * and last characters are dropped, e.g. "\"srv\"" becomes srv. If either name is missing, the
     * previous path is returned, which may be null. Every call also refreshes serverUrl.
     */
    private String getAppDocsPath() {

        // The keychain plugin is fetched from the Cordova plugin manager, so it must be registered
        // as AndroidKeychainPlugin.
        LCAccountManager am = (LCAccountManager) webView.getPluginManager().getPlugin("AndroidKeychainPlugin");
        String serverName = null;
        String userName = null;
        PluginResult result;
        result = am.getValueForKey("serverName", "LCCapture");
        if (result.getStatus() == PluginResult.Status.OK.ordinal()) {
            serverName = result.getMessage();
            serverName = serverName.substring(1, serverName.length() - 1);
        }
        result = am.getValueForKey("username", "LCCapture");
        if (result.getStatus() == PluginResult.Status.OK.ordinal()) {
            userName = result.getMessage();
            userName = userName.substring(1, userName.length() - 1);
        }
        result = am.getValueForKey("serverURL", "LCCapture");
        if (result.getStatus() == PluginResult.Status.OK.ordinal()) {
            this.serverUrl = result.getMessage();
            this.serverUrl = this.serverUrl.substring(1, this.serverUrl.length() - 1);
            this.serverUrl = this.serverUrl.replaceAll("\\\\", "");
        }
        if (serverName != null && userName != null) {
            myAppDocsPath = cordova.getActivity().getFilesDir().getAbsolutePath();
            myAppDocsPath = myAppDocsPath + "/" + serverName + "/" + userName + "/Documents";
        }

        return myAppDocsPath;

    }

    /**
     * Deletes the file at args[0]; the reply is NO_RESULT with keepCallback and no further update
     * follows.
     */
    private PluginResult deleteTempAttachmentData(JSONArray args, CallbackContext callbackContext) {
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT, "deleting temp attachment data");
        result.setKeepCallback(true);

        try {

            String tempPath = args.getString(0);
            File tempFile = new File(tempPath);

            tempFile.delete();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private PluginResult generateFilePathFromContentURL(JSONArray args, CallbackContext callbackContext) {
        Uri contentID = null;
        try {
            contentID = Uri.parse(args.getString(0));

        } catch (JSONException e) {
            e.printStackTrace();

        }

        final String selectedAttachmentPath;

        // If args[0] could not be read, contentID stays null and is passed on as it is.
        selectedAttachmentPath = "file://" + FileUtils.getPath(cordova.getActivity(), contentID);

        // Fall back to the text after the last dot when no extension is found in the URL
        String extension = MimeTypeMap.getFileExtensionFromUrl(selectedAttachmentPath);

        if (extension.isEmpty()) {
            extension = selectedAttachmentPath.substring(selectedAttachmentPath.lastIndexOf(".") + 1);
        }

        MimeTypeMap mime = MimeTypeMap.getSingleton();

        String type = mime.getMimeTypeFromExtension(extension.toLowerCase());

        JSONObject callbackObj = new JSONObject();
        try {

            callbackObj.put("filePath", selectedAttachmentPath);
            callbackObj.put("mimeType", type);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK, callbackObj);
        result.setKeepCallback(true);
        return result;
    }

    /**
     * Downloads prefill data for a task on a background thread and writes it into <docs>/<taskId>.
     * Form sets get form.json from "renderContext" and one <formNumber>prefillData.json per
     * "formjson" entry; adaptive and mobile forms get the whole response as form.json, mobile data
     * wrapped as {"xfaDom": text}. The callback gets type 10 and a success message when this
     * completes, including for an empty response, and -1 otherwise. The task folder is not created
     * here.
     */
    private PluginResult getPrefillData(final JSONArray args, final CallbackContext callbackContext) {

        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT, "Caching prefill resources");
        result.setKeepCallback(true);

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                int status = -1;
                String resultMsg = "Failed to cache the prefill data";
                try {
                    String url = args.getString(0);
                    String taskID = args.getString(1);
                    String formTypeLocal = args.getString(2);
                    String appDocsPathLocal = getAppDocsPath();
                    String taskSpecificDir = appDocsPathLocal + "/" + taskID;
                    // allowSame is true, so an empty task id, which resolves to the documents
                    // folder itself, passes.
                    if (!isWithinDirectory(new File(String.valueOf(appDocsPathLocal)), new File(taskSpecificDir), true)) {
                        throw new IOException("Task directory is outside the documents directory");
                    }

                    URL getUrl = new URL(url);
                    URLConnection connection = getUrl.openConnection();
                    connection.setConnectTimeout(CONNECTION_TIMEOUT);
                    connection.setReadTimeout(READ_TIMEOUT);
                    String cookieString = CookieManager.getInstance().getCookie(url);
                    connection.setRequestProperty("Cookie", cookieString);
                    connection.setRequestProperty("Accept-Language",Utils.getDeviceLanguage());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    try {
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                    } finally {
                        reader.close();
                    }
                    String prefilldata = sb.toString();
                    // An empty response writes nothing and still counts as success.
                    if (prefilldata != null && prefilldata.length() != 0) {
                        if (formTypeLocal.equals(FORM_SET)) {
                            JSONObject responseData = new JSONObject(prefilldata);
                            JSONObject renderContexts = null;
                            if (responseData.has("renderContext")) {
                                renderContexts = responseData.getJSONObject("renderContext");
                            }
                            if (renderContexts != null) {
                                String rcFile = "form.json";
                                File formJsonFile = new File(taskSpecificDir + "/" + rcFile);
                                FileOutputStream formFos = new FileOutputStream(formJsonFile);
                                formFos.write(renderContexts.toString().getBytes("UTF-8"));
                                formFos.close();
                            }
                            JSONArray prefillFilesArray = new JSONArray();
                            if (responseData.has("formjson")) {
                                prefillFilesArray = responseData.getJSONArray("formjson");
                            }
                            for (int j = 0; j < prefillFilesArray.length(); j++) {
                                JSONObject prefillJsonObj = prefillFilesArray.getJSONObject(j);
                                // Example: formNumber "2" gives <task>/2prefillData.json; a number
                                // whose path leaves the task folder throws and ends the run as a
                                // failure.
                                String prefillFileName = taskSpecificDir + "/" + prefillJsonObj.getString("formNumber") + "prefillData.json";
                                if (!isWithinDirectory(new File(taskSpecificDir), new File(prefillFileName), false)) {
                                    throw new IOException("Prefill file is outside the task directory");
                                }
                                String prefillString = prefillJsonObj.getString("prefillJson");
                                // Entries whose prefillJson is empty or the text "null" write no
                                // file.
                                if (prefillString != null && prefillString.length() > 0 && !prefillString.equals("null")) {
                                    File prefillFile = new File(prefillFileName);
                                    FileOutputStream prefillFos = new FileOutputStream(prefillFile);
                                    prefillFos.write(prefillString.getBytes("UTF-8"));
                                    prefillFos.close();
                                }

                            }
                        } else if (formTypeLocal.equals(ADAPTIVE_FORM) || formTypeLocal.equals(MOBILE_FORM)) {
                            // Example: a response body <xdp/>, with the newline added while
                            // reading, is stored as {"xfaDom":"<xdp\/>\n"}.
                            if (formTypeLocal.equals(MOBILE_FORM)) {
                                JSONObject formObject = new JSONObject();
                                formObject.put("xfaDom", prefilldata);
                                prefilldata = formObject.toString();
                            }

                            String formJsonFileString = "form.json";
                            File formJsonFile = new File(taskSpecificDir + "/" + formJsonFileString);
                            FileOutputStream formFos = new FileOutputStream(formJsonFile);
                            formFos.write(prefilldata.getBytes("UTF-8"));
                            formFos.close();
                        }
                    }
                    // Reached only when no exception was thrown above.
                    status = 10;
                    resultMsg = "Cached the prefill Data";
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MalformedURLException urlException) {
                    urlException.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                onPrefillDataCached(callbackContext, status, resultMsg);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        }.execute();

        return result;
    }

    /**
     * Picks the task's state file names and reads the saved state into myFormDom and, for adaptive
     * forms, myFileAttachmentMap. The folder is <docs>/<taskId>, or <docs>/TemplateFormJson when
     * isDraftTemplate is "true". With forPrefill the "~" auto-save file is preferred if it exists;
     * without it the "~" files are used only during auto save. Returns true whenever the documents
     * path is known, whether or not the files exist.
     */
    private boolean queryFormDomFileName(boolean forPrefill) {

        boolean isFormDOMFilePresent = false;
        String appDocsPath = getAppDocsPath();

        if (appDocsPath != null) {
            String saveFileName = null;
            if (isDraftTemplate.contentEquals("false")) {
                saveFileName = appDocsPath + "/" + myTaskId;
            } else {
                saveFileName = appDocsPath + "/" + "TemplateFormJson";
            }
            // Example: task "T1" first gets ".../T1/~form.json"; the check below may switch it to
            // ".../T1/form.json".
            myFormDomFile = saveFileName + "/" + "~form.json";
            myAttachmentMapFile = saveFileName + "/" + "~fileAttachmentMap.json";
            // guideMap.json has no "~" variant.
            myGuideValueMapFile = saveFileName + "/" + "guideMap.json";
            File f = new File(myFormDomFile);
            // Use form.json instead of `~form.json` when neither flag is set, or when `~form.json` doesn't exist for prefill
            if ((!forPrefill && !isAutoSave) || (forPrefill && !f.exists())) {
                myFormDomFile = saveFileName + "/" + "form.json";
                myAttachmentMapFile = saveFileName + "/" + "fileAttachmentMap.json";
            }

            // A missing file leaves myFormDom null, which later means no restore script.
            myFormDom = readFormData(myFormDomFile);

            // Only adaptive forms read the attachment map.
            if (isForm && formType.equals(ADAPTIVE_FORM)) {
                myFileAttachmentMap = readFileAttachmentMapData(myAttachmentMapFile);
            }
            isFormDOMFilePresent = true;


        }
        return isFormDOMFilePresent;
    }

    /**
     * Canonical paths are compared with a separator added, so "/d/T1x" is not within "/d/T1". With
     * allowSame the base itself qualifies.
     */
    private static boolean isWithinDirectory(File base, File target, boolean allowSame) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (allowSame && targetPath.equals(basePath)) {
            return true;
        }
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    private String getBaseUrlFromUrl(URL url) {

        if (url != null) {
            return url.getProtocol() + "://" + url.getAuthority() + "/";
        }

        return null;
    }

    /**
     * Greys out and disables navigation while the page moves between items or forms; the page
     * re-enables it through window.fb.enableNavButton. For form sets it also locks the filter and
     * closes the dropdown. Attachments are left alone.
     */
    private void disableNavButtons() {

        if (!isAttachment) {
            if (backButton != null) {
                backButton.setAlpha(0.5f);
                backButton.setClickable(false);
                backButton.setEnabled(false);
            }
            if (forwardButton != null) {
                forwardButton.setAlpha(0.5f);
                forwardButton.setClickable(false);
                forwardButton.setEnabled(false);
            }

            if (formType.equals(FORM_SET)) {
                if (downButton != null) {
                    downButton.getBackground().setColorFilter(Integer.MAX_VALUE, PorterDuff.Mode.SRC_ATOP);
                    downButton.setClickable(false);
                    downButton.setEnabled(false);
                }
                if (filterText != null) {
                    filterText.setClickable(false);
                    filterText.setEnabled(false);
                }
                if (listView != null) {
                    listView.setVisibility(View.INVISIBLE);
                }
                if (overlayImage != null) {
                    overlayImage.setVisibility(View.INVISIBLE);
                }
                isListVisible = false;
            }
        }
    }

    /**
     * Sizes the list to at most six items plus dividers. Example: ten items of 40 px with no
     * divider give 6*40 = 240 px, and the rest is reached by scrolling; callers show overlayImage
     * when there are more than six. Returns false when no adapter is set.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        CustomAdapter listAdapter = (CustomAdapter) listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount() > 6 ? 6 : listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }


    /**
     * Names a new photo file JPEG_<yyyyMMdd_HHmmss>.jpg in the app's external cache folder when
     * storage is mounted, else in the internal cache. Only the folder is created; the file appears
     * when the camera writes it. Two calls in the same second give the same name.
     */
    private File createImageFile() throws IOException {

        File cacheFolder = null;

        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            cacheFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + this.cordova.getActivity().getPackageName() + "/cache/");
        } else {
            cacheFolder = this.cordova.getActivity().getCacheDir();
        }

        cacheFolder.mkdirs();

        File file = new File(cacheFolder.getAbsolutePath(), imageFileName);

        return file;

    }

    public String getAttachmentPathForIntent() {
        return attachmentPathForIntent;
    }

    private void setAttachmentPathForIntent(String attachmentPathForIntent) {
        this.attachmentPathForIntent = attachmentPathForIntent;
    }


    /**
     * Shows a form or an attachment. If the task id equals the current one, the hidden views are
     * only made visible again. Otherwise task fields are set from the arguments, saved state is
     * read, and a runnable on the UI thread builds a dialog for attachments, a form view with a
     * native toolbar for form sets and toolbar-hidden adaptive forms, or a plain form view, then
     * injects the bridge script into the cached page or loads the URL. Both paths return an empty
     * status.
     */
    public String showWebPage(final String url, final String myTaskIdString, final String title, final String formTypeString,
                              final String hideString,final String listOfForm,final String listOfFormTitle, final boolean reload) {
        if(myTaskIdString!= null && myTaskId != null && myTaskId.equals(myTaskIdString)){
            cordova.getActivity().runOnUiThread(new Runnable(){
                public void run() {

                    if(webview != null){
                        webview.setVisibility(View.VISIBLE);
                    }
                    if(backButton != null){
                        backButton.setVisibility(View.VISIBLE);
                    }
                    if(forwardButton != null){
                        forwardButton.setVisibility(View.VISIBLE);
                    }
                    if(filterText != null){
                        filterText.setVisibility(View.VISIBLE);
                    }
                    if(downButton != null){
                        downButton.setVisibility(View.VISIBLE);
                    }
                    if(topBar != null){
                        topBar.setVisibility(View.VISIBLE);
                    }
                    if(formTitle != null){
                        formTitle.setVisibility(View.VISIBLE);
                    }
                }
            });
            return "";
        }
        URL parsedUrl = null;
        // Attachments keep the current task's fields, so an attachment can be shown over an open
        // form.
        if(!isAttachment){
            myTaskId = myTaskIdString;
            formType = formTypeString;
            hideToolBar = Boolean.parseBoolean(hideString);
            try{
                if(listOfForm != null && listOfForm.length() > 0){
                    listOfForms = new JSONObject(listOfForm);
                }
                if(listOfFormTitle != null && listOfFormTitle.length() > 0){
                    listOfFormTitles = new JSONObject(listOfFormTitle);
                }
            }catch(JSONException e){

            }
            try {
                parsedUrl = new URL(url);
            } catch (MalformedURLException e) {
               // Nothing to do
            }
            // Saved state is read before the page is built, because the restore script and the
            // form-set title both use myFormDom.
            queryFormDomFileName(true);
        }
        // Null when the form URL did not parse; loadDataWithBaseURL then receives a null base.
        final String baseUrl = getBaseUrlFromUrl(parsedUrl);
        Runnable runnable = new Runnable() {
            public void run() {
                float scale = cordova.getActivity().getResources().getDisplayMetrics().density;
                if (isAttachment) {
                    dialog = new Dialog(cordova.getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.webview_layout);
                    attachmentWebview= dialog.findViewById(R.id.webView);
                    titleBar=dialog.findViewById(R.id.titleBar);
                    if(title!=null) {
                        titleBar.setText(title);
                    }
                    WebSettings settings = attachmentWebview.getSettings();
                    settings.setBuiltInZoomControls(true);
                    settings.setDisplayZoomControls(false);
                    settings.setUseWideViewPort(true);
                    settings.setLoadWithOverviewMode(true);

                    doneButton = dialog.findViewById(R.id.doneButton);

                    doneButton.getBackground().clearColorFilter();

                    // The dialog closes on finger up; returning false lets the button handle the
                    // touch as well.
                    doneButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                doneButton.getBackground().setColorFilter(pressedStateColor, PorterDuff.Mode.SRC_ATOP);
                                doneButton.setBackgroundColor(pressedStateColor);
                                break;
                            }

                            case MotionEvent.ACTION_UP: {
                                doneButton.getBackground().clearColorFilter();
                                attachmentWebview.clearView();
                                closeDialog();
                                break;
                            }
                        }
                        return false;
                    }
                });
                }
                // && binds tighter than ||, so this is FORM_SET, or ADAPTIVE_FORM with hideToolbar
                // "true"; releaseResources uses the same grouping.
                if (!isAttachment && (formTypeString.equals(FORM_SET) || (formTypeString.equals(ADAPTIVE_FORM)) && Boolean.parseBoolean(hideString))){
                    webview=new WebView(cordova.getActivity());
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    // The 98 dp top margin is 44 dp above the bar plus the 54 dp bar; e.g. density
                    // 2.0 gives 196 px top and 100 px bottom.
                    params.setMargins(0, (int) (98*scale + 0.5f), 0, (int) (50*scale + 0.5f));
                    webview.setLayoutParams(params);
                    // The new view has not been added yet, so leaving here shows nothing and the
                    // view is dropped with the runnable.
                    if (navigatedBack == true) return;
                    MainActivity.view.addView(webview);
                    topBar = new LinearLayout(cordova.getActivity());
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (54*scale + 0.5f));
                    params.setMargins(0, (int) (44*scale + 0.5f), 0, 0);
                    topBar.setLayoutParams(params);
                    topBar.setBackgroundColor(Color.parseColor("#1e1e1e"));
                    MainActivity.view.addView(topBar);
                    backButton = new ImageButton(cordova.getActivity());
                    backButton.setId(R.id.backButton);
                    params = new RelativeLayout.LayoutParams((int) (57*scale + 0.5f), (int) (38*scale + 0.5f));
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    // Both buttons are 57 dp wide and aligned right: forward sits 10 dp from the
                    // edge and back 72 dp, leaving a 72-10-57 = 5 dp gap between them.
                    params.setMargins(0, (int) (52*scale + 0.5f), (int) (72*scale + 0.5f), 0);
                    backButton.setLayoutParams(params);
                    Bitmap leftArrow = BitmapFactory.decodeResource(cordova.getActivity().getResources(), R.drawable.leftarrow);
                    Bitmap scaledLeftArrow=Bitmap.createScaledBitmap(leftArrow, (int) (24*scale + 0.5f), (int) (24*scale + 0.5f), true);
                    backButton.setImageBitmap(scaledLeftArrow);
                    backButton.setBackgroundColor(Color.parseColor("#1e1e1e"));
                    MainActivity.view.addView(backButton);

                    backButton.getBackground().clearColorFilter();

                    // On release, navigation is disabled until the page answers, and the page is
                    // asked to go back.
                    backButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    backButton.getBackground().setColorFilter(pressedStateColor, PorterDuff.Mode.SRC_ATOP);
                                    backButton.setBackground(getButtonBackGroundForPressedState());
                                    break;
                                }

                                case MotionEvent.ACTION_UP: {
                                    backButton.getBackground().clearColorFilter();
                                    backButton.setBackgroundColor(Color.parseColor("#1e1e1e"));
                                    disableNavButtons();
                                    myBrowserClient.onBackClick();
                                    break;
                                }
                            }
                            return false;
                        }
                    });

                    forwardButton = new ImageButton(cordova.getActivity());
                    forwardButton.setId(R.id.forwardButton);
                    params = new RelativeLayout.LayoutParams((int) (57*scale + 0.5f), (int) (38*scale + 0.5f));
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.setMargins(0, (int) (52*scale + 0.5f), (int) (10*scale + 0.5f), 0);
                    forwardButton.setLayoutParams(params);
                    forwardButton.setBackgroundColor(Color.parseColor("#1e1e1e"));
                    Bitmap rightArrow = BitmapFactory.decodeResource(cordova.getActivity().getResources(), R.drawable.rightarrow);
                    Bitmap scaledRightArrow=Bitmap.createScaledBitmap(rightArrow, (int) (24*scale + 0.5f), (int) (24*scale + 0.5f), true);
                    forwardButton.setImageBitmap(scaledRightArrow);
                    MainActivity.view.addView(forwardButton);

                    forwardButton.getBackground().clearColorFilter();

                    forwardButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    forwardButton.getBackground().setColorFilter(pressedStateColor, PorterDuff.Mode.SRC_ATOP);
                                    forwardButton.setBackground(getButtonBackGroundForPressedState());
                                    break;
                                }

                                case MotionEvent.ACTION_UP: {
                                    forwardButton.getBackground().clearColorFilter();
                                    forwardButton.setBackgroundColor(Color.parseColor("#1e1e1e"));
                                    disableNavButtons();
                                    myBrowserClient.onNextClick();
                                    break;
                                }
                            }
                            return false;
                        }
                    });

                    // The filter box, dropdown list, overlay and down button exist only for form
                    // sets.
                    if(formTypeString.equals(FORM_SET)) {
                        filterText = new EditText(cordova.getActivity());
                        filterText.setId(R.id.filterText);
                        filterText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        filterText.setPadding(20,0,0,0);
                        filterText.setHint("Search Form");
                        if(cordova.getActivity().getResources().getBoolean(R.bool.isTablet))
                            params = new RelativeLayout.LayoutParams((int) (277*scale + 0.5f), (int) (38*scale + 0.5f));
                        else
                            params = new RelativeLayout.LayoutParams((int) (138*scale + 0.5f), (int) (38*scale + 0.5f));
                        // The filter box is 277 dp wide on tablets and 138 dp on phones, starting
                        // 10 dp from the left at the button row's 52 dp top.
                        params.setMargins((int) (10*scale + 0.5f), (int) (52*scale + 0.5f), 0, 0);
                        filterText.setLayoutParams(params);
                        filterText.setMaxLines(1);
                        filterText.setTextSize(15);
                        filterText.setBackground(getBackgroundColor());
                        MainActivity.view.addView(filterText);

                        listView=new ListView(cordova.getActivity());
                        // The list starts 1 dp high; setListViewHeightBasedOnItems resizes it once
                        // items arrive.
                        if(cordova.getActivity().getResources().getBoolean(R.bool.isTablet))
                            params = new RelativeLayout.LayoutParams((int) (300*scale + 0.5f), (int) (1*scale + 0.5f));
                        else
                            params = new RelativeLayout.LayoutParams((int) (164*scale + 0.5f), (int) (1*scale + 0.5f));
                        params.setMargins((int) (11*scale + 0.5f), (int) (97*scale + 0.5f), 0, 0);
                        listView.setLayoutParams(params);
                        listView.setDivider(null);
                        listView.setDividerHeight(0);
                        MainActivity.view.addView(listView);
                        // Position and size are raw pixels, not scaled by density; the second
                        // setLayoutParams replaces the first.
                        overlayImage = new ImageView(cordova.getActivity());
                        overlayImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                        overlayImage.setX(920f);//parent view x
                        overlayImage.setY(85f);//parent view y
                        overlayImage.setLayoutParams(new RelativeLayout.LayoutParams(350, 60));//width,height
                        overlayImage.setBackgroundResource(R.drawable.menuitemlastoverlay);
                        MainActivity.view.addView(overlayImage);
                        // Touching the bar or the form closes the dropdown and asks the page for
                        // the current form number, which comes back through setFormTitle to
                        // restore the title that filtering replaced.
                        topBar.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if(formTypeString.equals(FORM_SET)){
                                    listView.setVisibility(View.INVISIBLE);
                                    overlayImage.setVisibility(View.INVISIBLE);
									isListVisible = false;
                                    webview.loadUrl("javascript:window.fb.setFormTitle(window.formsetBridge.getCurrentFormNumber());");
                                }
                                return false;
                            }
                        });
                        webview.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                    listView.setVisibility(View.INVISIBLE);
                                    overlayImage.setVisibility(View.INVISIBLE);
									isListVisible = false;
                                    webview.loadUrl("javascript:window.fb.setFormTitle(window.formsetBridge.getCurrentFormNumber());");
                                return false;
                            }
                        });

                        // Filters the eligible titles as the user types. Matching is
                        // case-insensitive on substrings and keeps searchList and searchListIds
                        // aligned. Example: titles ["Tax", "Leave"] and input "TA" leave ["Tax"]
                        // with its id. Empty input shows the full list again.
                        TextWatcher textWatcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // With no eligible forms loaded yet, typing changes nothing.
                                if(s.length()>0) {
                                    if(currentList!=null && currentListIds!=null && currentListIds.size()!=0)
                                    {
                                        if (searchList!=null){
                                            searchList.clear();
                                            searchListIds.clear();
                                        }
                                        for(int i=0;i<currentList.size();i++){
                                            if (currentList.get(i).toLowerCase().contains(s.toString().toLowerCase())){
                                                searchList.add(currentList.get(i));
                                                searchListIds.add(currentListIds.get(i));
                                            }
                                        }
                                        adapter = new CustomAdapter(cordova.getActivity(),searchList);
                                        listView.setAdapter(adapter);
                                        setListViewHeightBasedOnItems(listView);
										
										if(searchList.size()>6)
                                           {
                                              overlayImage.setVisibility(View.VISIBLE);  
                                           }
                                        else
                                                { 
                                                  overlayImage.setVisibility(View.INVISIBLE);
                                                }
                                    }
                                }
                                else {
                                    // Copies are made so that later filtering does not alter
                                    // currentList.
                                    if(currentList!=null) {
                                        searchList = new ArrayList<String>(currentList);
                                        searchListIds = new ArrayList<String>(currentListIds);
                                        adapter=new CustomAdapter(cordova.getActivity(),currentList);
                                        listView.setAdapter(adapter);
                                        setListViewHeightBasedOnItems(listView);
                                        if(currentList.size()>6)
                                           {
                                              overlayImage.setVisibility(View.VISIBLE);  
                                           }
                                        else
                                                { 
                                                  overlayImage.setVisibility(View.INVISIBLE);
                                                }
                                    }
                                }
                            }
                        };
                        filterText.addTextChangedListener(textWatcher);

                        // Tapping the box requests the eligible forms; the page answers through
                        // setAllEligibleForms, which fills and opens the list.
                        filterText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                webview.loadUrl("javascript:var eligibleforms=window.formsetBridge.getAllEligibleForms();window.fb.setAllEligibleForms(''+eligibleforms);");
                            }
                        });

                        // Gaining focus while the form view is not focused also requests the list.
                        filterText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if(webview!=null && !webview.isFocused()) {
                                    if(hasFocus) {
                                        webview.loadUrl("javascript:var eligibleforms=window.formsetBridge.getAllEligibleForms();window.fb.setAllEligibleForms(''+eligibleforms);");
                                    }
                                }
                            }
                        });
                        // Sets the initial title and nav state. Example: with three titles and a
                        // saved currentFormNumber "3", form 3's title is shown and forward is
                        // disabled; without saved state, form "1" is shown and back is disabled.
                        try{
                            if(myFormDom != null){
                                JSONObject json = new JSONObject(myFormDom);
                                if(json.has("currentFormNumber")){
                                    filterText.setText(listOfFormTitles.getString(json.getString("currentFormNumber")));
                                    if("1".equals(json.getString("currentFormNumber"))){
                                        backButton.setAlpha(0.5f);
                                        backButton.setClickable(false);
                                        backButton.setEnabled(false);
                                    }
                                    if(listOfFormTitles.length() == Integer.parseInt(json.getString("currentFormNumber"))){
                                        forwardButton.setAlpha(0.5f);
                                        forwardButton.setClickable(false);
                                        forwardButton.setEnabled(false);
                                    }
                                }else{
                                    filterText.setText(listOfFormTitles.getString("1"));
                                    backButton.setAlpha(0.5f);
                                    backButton.setClickable(false);
                                    backButton.setEnabled(false);
                                    if(listOfFormTitles.length() == 1){
                                        forwardButton.setAlpha(0.5f);
                                        forwardButton.setClickable(false);
                                        forwardButton.setEnabled(false);
                                    }
                                }
                            }else {
                                filterText.setText(listOfFormTitles.getString("1"));
                                backButton.setAlpha(0.5f);
                                backButton.setClickable(false);
                                backButton.setEnabled(false);
                                if(listOfFormTitles.length() == 1){
                                    forwardButton.setAlpha(0.5f);
                                    forwardButton.setClickable(false);
                                    forwardButton.setEnabled(false);
                                }
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        filterText.requestFocus();
                        listView.setVisibility(View.INVISIBLE);
                        overlayImage.setVisibility(View.INVISIBLE);
						isListVisible = false;
                        final InputMethodManager imm =(InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // position indexes searchList, so searchListIds.get(position) is the
                        // matching form id.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                            {
                                String clickedItemText=(String) listView.getItemAtPosition(position);
                                listView.setVisibility(View.INVISIBLE);
                                overlayImage.setVisibility(View.INVISIBLE);
								isListVisible = false;
                                imm.hideSoftInputFromWindow(cordova.getActivity().getWindow().getDecorView().getWindowToken(), 0);
                                disableNavButtons();
                                myBrowserClient.jumpForm(searchListIds.get(position));
                                filterText.setText(clickedItemText);
                            }
                        });
                        downButton = new ImageButton(cordova.getActivity());
                        downButton.setId(R.id.downButton);
                        // The down button is 30 dp wide, placed at 283 dp on tablets or 144 dp on
                        // phones, which is 4 dp before the filter box's right edge at 10+277 or
                        // 10+138 dp.
                        params = new RelativeLayout.LayoutParams((int) (30*scale + 0.5f), (int) (38*scale + 0.5f));
                        if(cordova.getActivity().getResources().getBoolean(R.bool.isTablet)) {
                            params.setMargins((int) (283 * scale + 0.5f), (int) (52 * scale + 0.5f), 0, 0);
                        }
                        else
                        {
                            params.setMargins((int) (144 * scale + 0.5f), (int) (52 * scale + 0.5f), 0, 0);
                        }
                        downButton.setLayoutParams(params);
                        downButton.setBackground(getBackgroundColor());
                        Bitmap chevron = BitmapFactory.decodeResource(cordova.getActivity().getResources(), R.drawable.ddchevron);
                        Bitmap scaledChevron = Bitmap.createScaledBitmap(chevron, (int) (12*scale + 0.5f), (int) (12*scale + 0.5f), true);
                        downButton.setImageBitmap(scaledChevron);
                        MainActivity.view.addView(downButton);

                        downButton.getBackground().clearColorFilter();

                        downButton.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        downButton.getBackground().setColorFilter(pressedStateColor, PorterDuff.Mode.SRC_ATOP);
                                        downButton.setBackgroundColor(pressedStateColor);
                                        break;
                                    }

                                    // Release toggles the list: when closed it asks the page for
                                    // the eligible forms; when open it closes and restores the
                                    // title.
                                    case MotionEvent.ACTION_UP: {
                                        downButton.getBackground().clearColorFilter();
                                        downButton.setBackground(getBackgroundColor());
                                        if(!isListVisible){
                                            webview.loadUrl("javascript:var eligibleforms=window.formsetBridge.getAllEligibleForms();window.fb.setAllEligibleForms(''+eligibleforms);");
                                        }else{
                                            listView.setVisibility(View.INVISIBLE);
                                            overlayImage.setVisibility(View.INVISIBLE);
											isListVisible = false;
                                            webview.loadUrl("javascript:window.fb.setFormTitle(window.formsetBridge.getCurrentFormNumber());");
                                        }
                                        break;
                                    }
                                }

                                return false;
                            }
                        });
                    }
                    // Navigation starts disabled; the onPageFinished scripts call
                    // window.fb.enableNavButton once the page is ready.
                    disableNavButtons();
                }
                else if (!isAttachment){
                    // Other forms get a plain view 44 dp from the top, with no native toolbar.
                    if (navigatedBack == true) return;
                    webview=new WebView(cordova.getActivity());
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(0, (int) (44*scale + 0.5f), 0, (int) (50*scale + 0.5f));
                    webview.setLayoutParams(params);
                    MainActivity.view.addView(webview);
                }
                final String script;
                // The settings and clients below are for the view being shown: the dialog's web view for an attachment.
                final WebView webview = isAttachment ? attachmentWebview : LCChildBrowser.this.webview;
                // Third-party cookies are allowed on whichever view is being set up.
                CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
                WebSettings settings = webview.getSettings();
                // Example: "Mozilla/5.0 ..." becomes "Forms-Mobile Mozilla/5.0 ...".
                String userAgent = settings.getUserAgentString();
                String userAgentToken = "Forms-Mobile";
                userAgent = userAgentToken + " " + userAgent;
                settings.setUserAgentString(userAgent);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
                settings.setGeolocationDatabasePath(cordova.getActivity().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
                // JavaScript, cache-first loading and file access are turned on only for forms;
                // the attachment view keeps its defaults apart from the zoom settings.
                if(!isAttachment){
                    settings.setJavaScriptEnabled(true);
                    settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    settings.setAllowFileAccess(true);
                }
                // Registered as "fb", the name the injected scripts call as window.fb;
                // releaseResources removes it by the same name.
                webview.addJavascriptInterface(new FormDomHandler(cordova.getActivity()), "fb");
                // Clears the previous page's timeout state so onPageStarted arms a new timer.
                myBrowserClient.resetBrowserClient();
                webview.setWebViewClient( myBrowserClient);
                webview.setWebChromeClient(new WebChromeClient() {

                    private JsResult myResult;
                    // Handles file inputs in the form. The callback is stored in MainActivity,
                    // which receives the chooser result under request code 1. The chooser offers
                    // any content type and, when a camera app and a photo file are available, a
                    // camera capture writing to a FileProvider URI. The chooser is also handed to
                    // MainActivity with setIntentParameters, and started here only if
                    // checkAndSetPermissionIfNeeded returns true.
                    @Override
                    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                        ((MainActivity)cordova.getActivity()).setFilePathCallback(filePathCallback);
                        String acceptType = "";
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Ensure that there's a camera activity to handle the intent

                        if (takePictureIntent.resolveActivity(cordova.getActivity().getPackageManager()) != null) {
                            // Create the File where the photo should go
                            File photoFile = null;
                            try {
                                photoFile = createImageFile();
                                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                            } catch (IOException ex) {
                                // Error occurred while creating the File

                            }
                            // Continue only if the File was successfully created
                            if (photoFile != null) {
                                // The "file:" path goes to MainActivity and the FileProvider URI
                                // to the camera, with write permission granted on it.
                                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                                ((MainActivity)cordova.getActivity()).setmCameraPhotoPath(mCameraPhotoPath);
                                mCameraPhotoUri = FileProvider.getUriForFile(cordova.getActivity(),
                                        cordova.getActivity ().getPackageName() + ".provider",
                                        photoFile);
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoUri);
                                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            } else {
                                takePictureIntent = null;
                            }
                        }

                        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);

                        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);

                        acceptType = "*/*";
                        contentSelectionIntent.setType(acceptType);

                        Intent[] intentArray;
                        if(takePictureIntent != null) {
                            intentArray = new Intent[]{takePictureIntent};
                        } else {
                            intentArray = new Intent[0];
                        }

                        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);

                        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                        MarshMallowPermission permission= new MarshMallowPermission(cordova.getActivity());
                        ((MainActivity)cordova.getActivity()).setIntentParameters(Intent.createChooser(chooserIntent, "File Chooser"), 1);
                        if(permission.checkAndSetPermissionIfNeeded()) {
                            cordova.getActivity().startActivityForResult(Intent.createChooser(chooserIntent, "File Chooser"), 1);
                        }

                        return true;
                    }

                    // Takes a single-URI callback and offers the camera alongside the content
                    // chooser, passing the photo URI to MainActivity. The two overloads below
                    // forward to this one.
                    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType){
                        ((MainActivity)cordova.getActivity()).setUploadmessage(uploadMsg);
                        File imageStorageDir = null;
                            try {
                                imageStorageDir = createImageFile();
                            } catch (IOException e) {
                            }

                        mCapturedImageURI = FileProvider.getUriForFile(cordova.getActivity(),
                                cordova.getActivity ().getPackageName() + ".provider", imageStorageDir);

                        // Camera capture image intent
                        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                        ((MainActivity)cordova.getActivity()).setmCapturedImageUri(mCapturedImageURI);
                        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        final Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("*/*");

                        // Create file chooser intent
                        Intent chooserIntent = Intent.createChooser(i, "File Chooser");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { captureIntent });
                        MarshMallowPermission permission= new MarshMallowPermission(cordova.getActivity());
                        ((MainActivity)cordova.getActivity()).setIntentParameters(chooserIntent, 1);
                        if(permission.checkAndSetPermissionIfNeeded()) {
                            // On select image call onActivityResult method of activity
                            cordova.getActivity().startActivityForResult(chooserIntent, 1);
                        }
                    }

                    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                        openFileChooser(uploadMsg, "");
                    }

                    public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                                String acceptType,
                                                String capture) {

                        openFileChooser(uploadMsg, acceptType);
                    }
                    // Shows page alerts as a native dialog titled "Validation Error"; its OK
                    // cancels the JsResult, which ends the page's alert call. Returning true tells
                    // the WebView the alert is handled here.
                    public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                        myResult = result;

                        AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                    .setTitle("Validation Error : ")
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                myResult.cancel();
                                            }
                                        });
                        builder.create().show();
                        return true;
                    }

                    // Grants geolocation to every origin for this request only; retain is false.
                    @Override
                    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                            callback.invoke(origin, true, false);
                        }
                    });

                if(!isAttachment){
                    // Builds the script injected after </title>: it waits for the form bridge's
                    // initialisation event, then sets the context and restores saved state.
                    if(formTypeString.equals(MOBILE_FORM)) {

                        String restoreFunctionCall = "";
                        // myFormDom is Base64 for this type, so it fits inside the single-quoted
                        // literal.
                        if(myFormDom != null){
                            String saveDataAsTemplate = "window.fb.logData('Form State loaded successfully.');";
                            String  errorCallback = "window.fb.logData('Failed to restore previous form state');";
                            String jsFunction = "window.formBridge.restoreFormState({success: function(){%s},error: function(obj){%s},base64FormState: '%s'});";
                            restoreFunctionCall = String.format(jsFunction, saveDataAsTemplate, errorCallback, myFormDom);
                        }
                        String contextProperty ="";
                        // Only forms get the draft id context, set to the task id.
                        if(isForm){
                            contextProperty  = "window.formBridge.customContextProperty('mfDraftId','"+myTaskId+"');";
                        }

                        script = "window.addEventListener('FormBridgeInitialized',function() {"+contextProperty+""+restoreFunctionCall+"window.$(window).on('xfaFirstPgLayoutComplete',function() {window.fb.logData('Page Finished');});window.fb.logData('Form Bridge initialzed');},false);";
                    } else if (formTypeString.equals(ADAPTIVE_FORM)){
                        // Registers a panel provider for the adaptive form: panel requests go to
                        // window.fb.getHtmlJson, which answers from the cache, and template
                        // requests are answered from the object built by readMultipleTemplateJson.
                        final String emitterScript = "(function () {var AFAJSonHtmlEmitter = function () {this.jsonhtmlcontext = null;this.jsonhtmlsuccessHandler = null;this.jsonhtmlerrorHandler = null;this.jsonhtmlcompleteHandler = null;this.multipletemplatejson = "+readMultipleTemplateJson()+";this.getHtmlJson = function (options) {this.jsonhtmlsuccessHandler = options.success;this.jsonhtmlerrorHandler = options.error;this.jsonhtmlcompleteHandler = options.complete;window.externalizedPath = options.path + '?wcmmode=disabled&guidePath='+encodeURIComponent(window.guideBridge.getGuidePath())+'&templateId='+options.templateId + '&fetchJSON=true&fetchHTML=true';window.fb.getHtmlJson(window.externalizedPath);};this.getMultipleTemplateJson = function (options) {var jsonreturn={},list = options.listOfTemplateIds;for(var templateId in list) {jsonreturn[list[templateId]] = this.multipletemplatejson[list[templateId]];}options.success(jsonreturn);};};window.jsonhtmlemitter = new AFAJSonHtmlEmitter();if(typeof window.guideBridge.registerPanelProvider === 'function') {window.guideBridge.registerPanelProvider(window.jsonhtmlemitter);}}());";

                        // JS script that reads attachment data in the page and passes it to the app for saving
                        final String uploaderScript;
                        final String imagePreviewScript;
                        // For forms, uploads are replaced by a plugin that reads each chosen file
                        // as a data URL and hands it to window.fb.saveAttachmentData one file
                        // after another, and window.open is replaced by a native preview.
                        if (isForm) {
                            // Upload URLs returned to the form point to <taskId>/tempData, the
                            // folder saveAttachmentData writes single files to.
                            final String FILE_UPLOAD_PATH = "appPath:///" + myTaskId + "/tempData";
                            uploaderScript = "window.guideBridge.registerConfig(\"uploaderPluginName\", \"uploaderPlugin\");" +
                                    "(function ($) {" +
                                    "/* since there is only iframe for the preview of all file attachments" +
                                    "// this map is added in the closure scope" +
                                    "// map contains the url(key) vs fileDomElement(value)" +
                                    "// it helps avoids the race condition */" +
                                    "var UploaderPlugin = function (element, options) {" +
                                    "this.options = options;" +
                                    "this.$element = $(element);" +
                                    "};" +

                                    "UploaderPlugin.prototype = {" +

                                    "_fileIframeName: 'guide-fu-iframe'," +
                                    "_filePath: '/tmp/fd/mf'," +
                                    "_iframeContainer: 'body#formBody'," +

                                    "fileIframe: function (name) {" +
                                    "return $(\"<iframe></iframe>\").attr({" +
                                    "style: 'display:none'," +
                                    "name: name" +
                                    "});" +
                                    "}," +

                                    "uploadFile: function (fileObj) {" +
                                    "var fileObject = _.extend({}, fileObj);" +
                                    "var fileUploadPath = '"+FILE_UPLOAD_PATH+"';" +
                                    "var fileDomElement = fileObject.fileDom;" +

                                    "window.multiple = fileObject.multiple;" +
                                    "if (window.multiple) {" +
                                    "var nonNullFileDoms = [], fileNames = [];" +
                                    "_.each(fileDomElement, function (fileDomElement, index) {" +
                                    "if(fileDomElement !== null) {" +
                                    "nonNullFileDoms.push(fileDomElement);" +
                                    "fileNames.push(fileObject.fileName[index]);" +
                                    "}" +
                                    "});" +
                                    "fileObject.fileName = fileNames;" +
                                    "fileObject.fileDom = nonNullFileDoms;" +
                                    "}" +
                                    "var fileName = fileObject.fileName;" +
                                    "var numOfAttachments = fileObject.fileDom.length;" +
                                    "window.attachmentsCount = numOfAttachments;" +

                                    "this.uploadEachFile(this, fileObject, fileName, 0);" +

                                    "if (!window.multiple) {" +
                                    "this.fileUrl = fileUploadPath + '/' + fileName;" +
                                    "} else {" +
                                    "this.fileUrl = fileObject.fileUploadPath;" +
                                    "}" +
                                    "console.log(\'fileUrl: \' + this.fileUrl);" +
                                    "return this.fileUrl;" +
                                    "}," +
                                    "uploadEachFile: function (context, fileObject, fileNames, index) {" +
                                    "var reader = new FileReader();" +
                                    "if (index < fileObject.fileDom.length) {" +
                                    "console.log(\'inside if index: \' + index);" +
                                    "var eachFileDom, eachFileObj, fileName;" +
                                    "if (fileObject.multiple) {" +
                                    "eachFileDom = fileObject.fileDom[index];" +
                                    "eachFileObj = eachFileDom[0].files[0];" +
                                    "fileName = fileNames[index];" +
                                    "} else {" +
                                    "this.fileMap[context.fileUrl] = context.$element;" +
                                    "eachFileDom = fileObject.fileDom;" +
                                    "eachFileObj = eachFileDom[0].files[0];" +
                                    "fileName = fileNames;" +
                                    "}" +
                                    "reader.readAsDataURL(eachFileObj);" +
                                    "reader.onloadend = function () {" +
                                    "window.attachmentData = reader.result;" +
                                    "window.attachmentFileName = fileName;" +
                                    "window.attachmentMimeType = eachFileObj.type;" +
                                    "if (fileObject.multiple) {" +
                                    "window.allfileelement = context.$element;" +
                                    "} else {" +
                                    "window.allfileelement = context.fileMap[context.fileUrl];" +
                                    "}" +
                                    "window.fb.saveAttachmentData(window.attachmentsCount, window.attachmentData, window.attachmentFileName, window.attachmentMimeType, window.multiple);" +
                                    "context.uploadEachFile(context, fileObject, fileNames, index + 1);" +
                                    "}" +
                                    "}" +
                                    "}," +

                                    "getFileUrl: function () {" +
                                    "return this.fileUrl;" +
                                    "}," +
                                    "getUrlFromIframeContents: function () {" +
                                    "var selector = this.options.iframeContainer + \" iframe[name='\" + this.options.iframeName + \"']\"," +
                                    "temp = $(selector).contents().find('#ChangeLog').html().split('br', 2)[1];" +
                                    "temp = temp.substring(temp.indexOf('created') + 9, temp.indexOf(';&lt;'));" +
                                    "temp = temp.substring(0, temp.length - 2);" +
                                    "var index = temp.indexOf(\"/jcr:content\");" +
                                    "if (index !== -1)" +
                                    "temp = temp.substring(0, index);" +
                                    "return temp;" +
                                    "}," +

                                    "initialize: function () {" +
                                    "/* Put iframe inside the iframe container" +
                                    "// On the load of iframe, display the contents of file" +
                                    "// since there is only one iframe for all the file attachments, there may be race condition" +
                                    "*/" +
                                    "if (this.$iframe == null || this.$iframe.length === 0) {" +
                                    " this.$iframe = this.fileIframe(this.options.iframeName).appendTo(this.options.iframeContainer);" +
                                    "this.fileMap = {}; " +
                                    "}" +

                                    "}" +
                                    "};" +

                                    "$.fn.uploaderPlugin = function (option, value) {" +
                                    "var get = '',element = this.each(function () {" +
                                    "/* in case of input type file*/" +
                                    "if ($(this).attr('type') === 'file') {" +
                                    "var $this = $(this)," +
                                    "data = $this.data('uploaderPlugin')," +
                                    "options = $.extend({}, UploaderPlugin.prototype.defaults(option, value), typeof option === 'object' && option);" +

                                    "/* Save the adobeFileAttachment data in jquery*/" +
                                    "if (!data) {" +
                                    "$this.data('uploaderPlugin', (data = new UploaderPlugin(this, options)));" +
                                    "data.initialize();" +
                                    "} else {" +
                                    "if(data.$element.get(0) !== this) {     data.$element = $(this); }" +
                                    "}" +

                                    "/* code to get and set an option*/" +
                                    "if (typeof option === 'string') {" +
                                    "get = data[option](value);" +
                                    "}" +

                                    "}" +
                                    "});" +
                                    "if (typeof get !== 'undefined') {" +
                                    "return get;" +
                                    "} else {" +
                                    "return element;" +
                                    "}" +
                                    "};" +
                                    "UploaderPlugin.prototype.defaults = function (options,value)  {" +
                                    "var propertyObject = {};" +
                                    "if(typeof options == 'object') {" +
                                    "propertyObject._fileIframeName = options._fileIframeName;" +
                                    "propertyObject._filePath = options._filePath;" +
                                    "propertyObject.actionUrl = options.actionUrl;" +
                                    "propertyObject._getUrl = options._getUrl;" +
                                    "}" +
                                    "if(typeof  value == 'object') {" +
                                    "propertyObject._fileIframeName = value._fileIframeName;" +
                                    "propertyObject._filePath = value._filePath;" +
                                    "propertyObject.actionUrl = value.actionUrl;" +
                                    "propertyObject._getUrl = value._getUrl;" +
                                    "}" +
                                    "return {" +
                                    "'fileUploadPath': propertyObject._filePath || UploaderPlugin.prototype._filePath," +
                                    "'iframeName': UploaderPlugin.prototype._fileIframeName + new Date().valueOf()," +
                                    "'fileUploadServlet': propertyObject._filePath || UploaderPlugin.prototype._filePath," +
                                    "'iframeContainer': propertyObject._iframeContainer || UploaderPlugin.prototype._iframeContainer," +
                                    "'_getUrl': propertyObject._getUrl || \"\"" +
                                    "};" +
                                    "};" +
                                    "})(xfalib.$);";
                            imagePreviewScript = "window.open = function (url, name, features) {window.fb.previewFieldLevelAttachment(url);};";
                        } else {
                            uploaderScript = "";
                            imagePreviewScript = "";
                        }
                        String restoreFunctionCall = "";
                        // The saved guide state is injected as a literal; restoreGuideState takes
                        // guideState from either the top level or data.guideState.
                        if(myFormDom != null){
                            String filemap = "";
                            // The attachment map is set as a context property before the state is
                            // restored.
                            if (myFileAttachmentMap!=null){
                                filemap = "var attachmentMap = JSON.stringify(" + myFileAttachmentMap + "); console.log(attachmentMap); window.guideBridge.customContextProperty('fileAttachmentMap',attachmentMap);";
                            }
                            String saveDataAsTemplate = "window.fb.logData('Guide State loaded successfully.');";
                            String  errorCallback = "window.fb.logData('Failed to restore previous form state');";
                            restoreFunctionCall = "var guidestate = "+myFormDom+";" + filemap + " window.guideBridge.restoreGuideState({success: function(){"+saveDataAsTemplate+"},error: function(obj){"+errorCallback+"},guideState:guidestate.guideState || guidestate.data.guideState});";
                        }
                        String contextProperty ="";
                        if(isForm) {
                            contextProperty = "window.guideBridge.customContextProperty('draftID','" + myTaskId + "');";
                        }
                        // The adaptive script runs on bridgeInitializeStart: context, provider,
                        // uploader, preview, the offline flag, an esignComplete handler that
                        // collects and validates the state and reports it like a done click, then
                        // the restore.
                        script = "window.addEventListener('bridgeInitializeStart',function(){"
                                + contextProperty
                                + emitterScript
                                + uploaderScript
                                + imagePreviewScript
                                + "window.guideBridge.setIsOffline(" + !serverReachable +");"
                                + "window.guideBridge.on('esignComplete', function() {window.fb.logData('signing complete');window.guideBridge.getGuideState({'success': function(guideState) {var resultSomArray = [];var valid=window.guideBridge.validate(resultSomArray, null, false); window.fb.setSignedDocLink(window.guideBridge.getSignedDocDownloadLink()); var guideValueMap = ''; if(window.guideBridge._prepareGuideValueMap) {guideValueMap = window.guideBridge._prepareGuideValueMap();}if(valid) {window.fb.postValidationProcessing(JSON.stringify(guideState), '', JSON.stringify(guideValueMap), 'true', null, null, null);} else {window.fb.postValidationProcessing(JSON.stringify(guideState), '', JSON.stringify(guideValueMap), 'false', null, null, resultSomArray[0].som);}},'error': function(error) {window.fb.logData(error);},reducedJSON:true});}) ; "
                                + restoreFunctionCall
                                + "window.fb.logData('Guide Bridge initialzed');},false);";
                    } else if(formTypeString.equals(FORM_SET)) {
                        // The form provider script is read from the app assets and Base64-encoded;
                        // the injected script decodes it with atob and adds it to the head once
                        // the form-set bridge initialises. A failed read leaves it empty.
                        String formProviderString = "";
                        try{
                            InputStream isProvider = cordova.getActivity().getAssets().open("www/js/runtime/mwsformprovider.js");
                            // available() is taken as the full asset size, and a single read fills
                            // the buffer.
                            int size = isProvider.available();
                            byte[] bufferProvider = new byte[size];
                            isProvider.read(bufferProvider);
                            isProvider.close();
                            formProviderString = Base64.encodeToString(bufferProvider, Base64.NO_WRAP);
                        }catch(Exception e){}
                        String restoreFunctionCall = "";
                        // Saved form-set state is a render context, restored through
                        // restoreFormsetState.
                        if(myFormDom != null){
                            String saveDataAsTemplate = "window.fb.logData('Form Set State loaded successfully.');";
                            String  errorCallback = "window.fb.logData('Failed to restore previous form state');";
                            restoreFunctionCall = "var rendercontext = "+myFormDom+"; window.formsetBridge.restoreFormsetState({successHandler: function(obj){"+saveDataAsTemplate+"},errorHandler: function(obj){"+errorCallback+"},renderContext: rendercontext});";
                        }
                        script = "window.fb.logData('###inside loadurl method.'); window.addEventListener('FormsetBridgeInitialized',function(){" +
                                "var parent= document.getElementsByTagName('head').item(0); " +
                                "var script = document.createElement('script');" +
                                "script.type='text/javascript';" +
                                "script.innerHTML=window.atob('" + formProviderString + "');" +
                                "parent.appendChild(script);" +
                                "var providerResult=window.formsetBridge.setFormProvider(window.mwsFormProvider); " +
                                "if(providerResult.getData() == null){" +
                                "window.fb.logData('error in setting formprovider '+providerResult.getErrorCode());" +
                                "} else {" +
                                "window.fb.logData('success in setting formprovider ');" +
                                "}window.$(window).on('xfaFirstPgLayoutComplete',function(){window.fb.logData('Page Finished');}); " +
                                "window.fb.logData('FormSet Bridge initialzed');"+restoreFunctionCall+"},false);";
                    }else{
                        // Other form types get no script.
                        script="";
                    }
                }
                else{
                    script="";
                }
                if (isAttachment) {
                    String pageUrl;
                    if (url.startsWith("file:")||url.startsWith("http")) {
                        pageUrl = url;
                    } else {
                        pageUrl = "file://" + getAppDocsPath() + "/" + url;
                    }

                        // HTML files open in the dialog, other http URLs go to an external app,
                        // and other local files go to a chooser.
                        if(url.endsWith(".html")||url.endsWith(".htm")) {
                            attachmentWebview.loadUrl(pageUrl);
                            setLayoutAndShow();
                        }else if(url.startsWith("http")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
                            cordova.getActivity().startActivity(intent);
                        }else{
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            String finalUrl = pageUrl.substring("file://".length());
                            setAttachmentPathForIntent(finalUrl);
                            i.setData(Uri.withAppendedPath(CONTENT_URI, finalUrl));
                            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            Intent intent = Intent.createChooser(i, "Open "+title);
                            try {
                                cordova.getActivity().startActivity(intent);
                            } catch (ActivityNotFoundException e) {

                            }
                        }

                }else {
                    // Forms get 250 s before the timeout page.
                    myBrowserClient.setTimeoutValue(250000);

                    // Cached pages are read from disk and loaded with the script inserted;
                    // uncached ones load from the network without it.
                    String filePath=dbHandler.getFilePath(url);

                    if(filePath!=null)
                    {
                        try
                        {
                            BufferedReader br = new BufferedReader(new FileReader(filePath));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                                sb.append("\n");
                            }
                            br.close();
                            String htmlString=sb.toString();
                            String stringToAppend="<script type=\"text/javascript\">"+script+"</script>";
                            String stringToAppendTo="</title>";
                            String[] separatedHTML = htmlString.split(stringToAppendTo);
                            // The script goes right after the first "</title>". Example:
                            // "<title>T</title><x>" gives "<title>T</title><script…></script><x>",
                            // and further pieces are rejoined with their "</title>". Without any
                            // "</title>", the output is the page followed by "</title>" and the
                            // script.
                            String finalHTML=separatedHTML[0]+stringToAppendTo+stringToAppend+(separatedHTML.length>1?separatedHTML[1]:"");
                            for(int index=2;index<separatedHTML.length;index++)
                            {
                                finalHTML+=stringToAppendTo+separatedHTML[index];
                            }
                            // Checked again because reading the file takes time, during which the
                            // user may have left the form.
                            if (navigatedBack == true) return;
                            // The base URL makes relative resource URLs resolve against the server
                            // origin; "about:blank" is the history URL.
                            webview.loadDataWithBaseURL(baseUrl,finalHTML,  "text/html", "utf-8", "about:blank");

                        }
                        catch(IOException e)
                        {
                            // A read failure falls back to the network URL, which then loads
                            // without the injected script.
                            webview.loadUrl(url);
                        }
                    }
                    else
                    {
                        webview.loadUrl(url);
                    }

                    setLayoutAndShow();
                }
            }

            // The attachment dialog is shown full screen after loading starts; the form view only
            // gets its id.
            private void setLayoutAndShow() {
                if (isAttachment) {
                    attachmentWebview.setId(R.id.webView);
                    attachmentWebview.requestFocus();
                    attachmentWebview.requestFocusFromTouch();
                    dialog.show();
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    params.copyFrom(dialog.getWindow().getAttributes());
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.height = WindowManager.LayoutParams.MATCH_PARENT;
                    dialog.getWindow().setAttributes(params);
                } else {
                    webview.setId(R.id.webView);
                }
            }

        };
        this.cordova.getActivity().runOnUiThread(runnable);
        return "";
    }

    /**
     * Sends an update to the browser callback, if there is one.
     *
     * @param obj
     * @param keepCallback
     */
    private void sendUpdate(JSONObject obj, boolean keepCallback) {
        if (browserCallbackContext != null) {
            sendUpdate(browserCallbackContext, obj, keepCallback);
        }
    }

    /**
     * Sends an update back to the JS with full PluginResult object.
     *
     * @param cb
     * @param obj
     * @param keepCallback
     */
    public void sendUpdate(CallbackContext cb, JSONObject obj, boolean keepCallback) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
        result.setKeepCallback(keepCallback);
        cb.sendPluginResult(result);
    }

    /**
     * The webview client receives notifications about appView
     */
    public class ChildBrowserClient extends WebViewClient {
        /**
         * Handles page events of the form and attachment views. Fonts with these extensions are
         * looked up again without their query string when the exact URL is not cached.
         */
        private final List<String> fontExtensions = Collections.unmodifiableList(Arrays
                .asList("eot", "svg", "ttf", "woff", "woff2"));

        /**
         * One timeout task per page load; null until onPageStarted arms it, and reset by
         * resetBrowserClient.
         */
        private AsyncTask<Void, Void, Void> timeoutTask;
        /**
         * Set by a timeout or load error; while true, done reports failure and back, next and jump
         * do nothing.
         */
        private boolean loadFailed = false;
        /**
         * Milliseconds before the timeout check; 20 s by default and 250 s once showWebPage sets
         * it for forms.
         */
        private int timeoutValue = 20000;

        public void setTimeoutValue(int timeoutValue){
            this.timeoutValue = timeoutValue;
        }

        public void resetBrowserClient()
        {
        	timeoutTask = null;
            loadFailed = false;
        }

        /**
         * Doubles the current quota, e.g. 5 MB becomes 10 MB.
         */
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(currentQuota * 2);
        }

        /**
         * Serves requests from the cache; the WebView calls it for each request on a thread other
         * than the UI thread. The URL must parse, is looked up in dbHandler and, for fonts,
         * retried without its query; a found, existing file is streamed with a MIME type chosen by
         * suffix. Anything else, including exceptions, goes to
         * getWebResourceResponseBasedOnServerReachable.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url){
           try{
            // Throws for malformed URLs
            new URI(url);
            String filePath = dbHandler.getFilePath(url);
            if(filePath == null) {
                // Take care of font files
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                if (extension != null && isFontFile(extension)){
                    filePath = getCachedResponseFromFileSystemForUrlWithoutQuery(url);
                }
                if (filePath == null) {
                    return getWebResourceResponseBasedOnServerReachable(url);
                }
            }
            File file = new File(filePath);
            if(!file.exists()) {
                return getWebResourceResponseBasedOnServerReachable(url);
            }
            FileInputStream fileStream = new FileInputStream(file);
            // Suffixes are checked in order; types not listed, such as .html, keep "text/js".
            String mimetype = "text/js";
            if(file.getPath().endsWith(".js")){
                mimetype = "text/javascript";
            }else if(file.getPath().endsWith(".css")){
                mimetype = "text/css";
            }else if(file.getPath().endsWith(".png")){
                mimetype = "image/png";
            }else if(file.getPath().endsWith(".jpg")){
                mimetype = "image/jpeg";
            }else if(file.getPath().endsWith(".gif")){
                mimetype = "image/gif";
            }else if(file.getPath().endsWith(".tiff")){
                mimetype = "image/tiff";
            }else if(file.getPath().endsWith(".tif")){
                mimetype = "image/tiff";
            }else if(file.getPath().endsWith("jpeg")){
                mimetype = "image/jpeg";
            }else if(file.getPath().endsWith(".bmp")){
                mimetype = "image/bmp";
            }else if(file.getPath().endsWith(".svg")){
                mimetype = "image/svg+xml";
            }
            return new WebResourceResponse(mimetype, "UTF-8", fileStream);
        }catch(Exception e){
            return getWebResourceResponseBasedOnServerReachable(url);
        }
        }

        /**
         * Arms the load timer once per page for forms. After timeoutValue ms, a page still below
         * 100% counts as failed and the timeout page is shown; a finished page gets the same
         * button-hiding script as onPageFinished, and FORM_LOADED is sent.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shows a timeout page if the form has not loaded within timeoutValue ms
            if (!isAttachment && timeoutTask == null) {
                loadFailed = false;
                timeoutTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // The sleep holds the AsyncTask serial executor, so other tasks started
                        // with execute wait until it ends or is interrupted by cancel(true).
                        Thread.sleep(timeoutValue);
                    } catch (InterruptedException e) {
                        // We don't have to take care of this exception.
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // The runnable is posted to the UI thread after the task finishes, so
                            // the task may be cancelled or the form view released in between; both
                            // are checked.
                            if (!isCancelled() && webview != null) {
                                // Example: a page at 80% after 250 s is stopped and replaced by
                                // the timeout page.
                                if (webview.getProgress() != 100) {
                                    loadFailed = true;
                                    webview.stopLoading();
                                    webview.loadData(String.format(TIMEOUT_MESSAGE, cordova.getActivity().getResources().getString(R.string.network_timeout)), "text/html", "utf-8");
                                }
                                else {
                                     if (formType.equals(MOBILE_FORM)) {
                                        //Used to hide the submit buttons and the toolbar
                                        webview.loadUrl("javascript:window.formBridge.connect(function(){ window.formBridge.hideSubmitButtons();if(window.formBridge.hideToolbar) { window.formBridge.hideToolbar(); }});");
                                    }
                                    else if(formType.equals(ADAPTIVE_FORM)){
                                        if (isForm) {
                                            webview.loadUrl("javascript: window.guideBridge.connect(function() {window.guideBridge.hideSubmitButtons();window.guideBridge.hideSaveButtons();window.guideBridge.hideSummaryPanel();window.guideBridge.hideFileAttachmentListingButtons();if (typeof window.guideBridge.hideResetButtons === 'function') { window.guideBridge.hideResetButtons();}});");
                                        }
                                        else {
                                            webview.loadUrl("javascript: window.guideBridge.connect(function() {window.guideBridge.hideSubmitButtons();window.guideBridge.hideSaveButtons();window.guideBridge.hideFileAttachmentListingButtons();window.guideBridge.hideFileAttachments();window.guideBridge.hideSummaryPanel();if(" + hideToolBar +") { window.guideBridge.hideGlobalToolbar();}if (typeof window.guideBridge.hideResetButtons === 'function') { window.guideBridge.hideResetButtons();}});");
                                        }
                                    } else if(formType.equals(FORM_SET)){
                                        webview.loadUrl("javascript: window.formsetBridge.getNavigator().hideNavigator();window.formsetBridge.getNavigator().disableSwipe();");
                                    }
                                    // FORM_LOADED is sent in this case too, so JavaScript hears of
                                    // the load either way.
                                    JSONObject obj = new JSONObject();
                                    try {
                                        obj.put("type", FORM_LOADED);
                                    } catch (JSONException ex) {
                                          ex.printStackTrace();
                                    }
                                    sendUpdate(loadFormCallbackContext, obj, true);
                                }
                            }
                        }
                    });
                }
            }.execute();
            }
        }

        /**
         * Runs the post-load setup only for a complete, non-failed form load: auto save starts,
         * the timer is cancelled, the page's own submit, save and similar buttons are hidden, and
         * the page is asked to re-enable native navigation. FORM_LOADED then goes to the show
         * callback.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (!isAttachment && !loadFailed && webview != null && webview.getProgress() == 100) {
            	startAutoSaveTimer();
                 if (timeoutTask != null) {
                     timeoutTask.cancel(true);
                 }
                if (formType.equals(MOBILE_FORM)) {
                     //Used to hide the submit buttons and the toolbar
                    webview.loadUrl("javascript:window.formBridge.connect(function(){ window.formBridge.hideSubmitButtons();window.fb.enableNavButton();if(window.formBridge.hideToolbar) { window.formBridge.hideToolbar(); }});");
                }
                else if(formType.equals(ADAPTIVE_FORM)){
                     // Read-only adaptive forms are disabled before the connect call.
                     String setDisable="";
                     if(isReadOnlyForm){
                         setDisable = "window.guideBridge.disableForm(); ";
                     }
                    if (isForm) {
                        webview.loadUrl("javascript: "+setDisable+"window.guideBridge.connect(function() {window.guideBridge.hideSubmitButtons();window.guideBridge.hideSaveButtons();window.guideBridge.hideSummaryPanel();window.guideBridge.hideFileAttachmentListingButtons();if (typeof window.guideBridge.hideResetButtons === 'function') { window.guideBridge.hideResetButtons();} window.fb.enableNavButton();});");
                    }
                    else {
                        webview.loadUrl("javascript: "+setDisable+"window.guideBridge.connect(function() {window.guideBridge.hideSubmitButtons();window.guideBridge.hideSaveButtons();window.guideBridge.hideFileAttachmentListingButtons();window.guideBridge.hideFileAttachments();window.guideBridge.hideSummaryPanel();window.fb.enableNavButton();if(" + hideToolBar +") { window.guideBridge.hideGlobalToolbar();} if (typeof window.guideBridge.hideResetButtons === 'function') { window.guideBridge.hideResetButtons();}});");
                    }
                }else if(formType.equals(FORM_SET)){
                    webview.loadUrl("javascript: window.formsetBridge.getNavigator().hideNavigator();window.formsetBridge.getNavigator().disableSwipe();window.fb.enableNavButton();");
                }
                JSONObject obj = new JSONObject();
                try {
                    obj.put("type", FORM_LOADED);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                sendUpdate(loadFormCallbackContext, obj, true);
            }
        }

        /**
         * Any reported error marks the load failed, stops the timer and replaces the page with the
         * timeout message; FORM_LOADED still goes out so JavaScript is not left waiting.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            loadFailed = true;
            if (timeoutTask != null) {
                timeoutTask.cancel(true);
            }
            view.loadData(String.format(TIMEOUT_MESSAGE, cordova.getActivity().getResources().getString(R.string.network_timeout)), "text/html", "utf-8");
            JSONObject obj = new JSONObject();
            try {
                obj.put("type", FORM_LOADED);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            sendUpdate(loadFormCallbackContext, obj, true);
        }

        /**
         * Each link navigation other than about:blank opens in an external app, and returning true
         * keeps it out of the form view. Loads started by loadUrl and loadDataWithBaseURL do not
         * pass through here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Open links in an external browser
            if(!url.equals("about:blank")){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;
            } else{
                return false;
            }
        }
        /**
         * Uncached requests go to the network when the server is reachable or the URL is a blob:
         * URL; otherwise they get an empty text/plain body.
         */
        private WebResourceResponse getWebResourceResponseBasedOnServerReachable(String url) {
            if (serverReachable || (url != null && url.indexOf("blob:") == 0)) {
                return getDefaultWebResourceResponse();
            } else {
                return getEmptyWebResourceResponse();
            }
        }
        private WebResourceResponse getEmptyWebResourceResponse() {
            ByteArrayInputStream is = new ByteArrayInputStream("".getBytes());
            String mimetype = "text/plain";
            return new WebResourceResponse(mimetype, "UTF-8", is);
        }

        private boolean isFontFile(String extension) {
            boolean isFontFile = false;
            if (fontExtensions.contains(extension)) {
                isFontFile = true;
            }
            return isFontFile;
        }

        /*
         * Looks up the cached file for the url with its query string removed.
         */
        private String getCachedResponseFromFileSystemForUrlWithoutQuery(String url){
            String filePath = null;
            try {
                URL urlObj = new URL(url);
                String query = urlObj.getQuery();
                if (query != null && !query.isEmpty()) {
                    int queryStartIndex = url.indexOf(query);
                    int urlEndIndex = queryStartIndex - 1; // drops the '?' before the query
                    String urlWithoutQuery = url.substring(0, urlEndIndex);
                    filePath = dbHandler.getFilePath(urlWithoutQuery);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return filePath;
        }
         /**
          * False during auto save and for draft or template saves, e.g. optionClickedGlobal
          * "isTemplate" skips validation.
          */
         public boolean isFormDataValidationRequired(){
            return !isAutoSave && !optionClickedGlobal.equals("isDraft")
            && !optionClickedGlobal.equals("isTemplate");
        }
        /*
        Loads the javascript that collects the form data, validating it where required,
        and passes it back to the native layer.
         */
        public void onDoneClick() {
            // A failed load skips the page and sends a failure done event.
            if (!loadFailed) {
                if(webview != null) {
                	// The focused field is blurred before the state is read, except during auto
                	// save.
                	if (isAutoSave != true){
                		webview.loadUrl("javascript: window.document.activeElement.blur();");
                	}
                    // Mobile forms: a missing bridge or a state with errors sends empty state to
                    // saveFormData, which writes nothing and reports the failure status. Otherwise
                    // the state goes to postValidationProcessing, after validateForm when
                    // validation is required.
                    if (formType.equals(MOBILE_FORM)) {
                        if(!isFormDataValidationRequired()){
                            String isAutoSaveStr="false";
                            if(isAutoSave==true){
                                isAutoSaveStr="true";
                            }
                            webview.loadUrl("javascript: if (!window.formBridge || window.formBridge.getFormState(true,1).errors) {window.fb.saveFormData('', '', '', 'false', '', " + isAutoSaveStr + ");} else {window.fb.postValidationProcessing(JSON.stringify(window.formBridge.getFormState(true,1).data), '', '', 'true', null, null, null);}");
                        } else{
                            webview.loadUrl("javascript: if (!window.formBridge || window.formBridge.getFormState(true,1).errors) {window.fb.saveFormData('', '', '', 'false', '', false);} else {window.formBridge.validateForm({success: function () {window.fb.postValidationProcessing(JSON.stringify(window.formBridge.getFormState(true,1).data), '', '', 'true', null, null, null);}, error: function (resultObject) {var somExpression = resultObject.getNextMessage().somExpression;window.fb.postValidationProcessing(JSON.stringify(window.formBridge.getFormState(true,1).data), '', '', 'false', null, null, somExpression);}});}");
                        }
                    }
                    else if(formType.equals(ADAPTIVE_FORM)){
                        if(isForm != true && !isFormDataValidationRequired()){
                            webview.loadUrl("javascript: if(window.guideBridge) { window.guideBridge.getGuideState({'success': function(guideState) {window.fb.setSignedDocLink(window.guideBridge.getSignedDocDownloadLink()); window.fb.postValidationProcessing(JSON.stringify(guideState), '', '', 'true', null, null, null);},'error': function(error) {window.fb.logData(error);},reducedJSON:true});}");
                        }
                        else if (isForm == true && !isFormDataValidationRequired()) {
                            String uploadPathStart = "'appPath:///tempData/";
                            uploadPathStart += myTaskId;
                            uploadPathStart = uploadPathStart + "'";
                            webview.loadUrl("javascript: if(window.guideBridge) { window.guideBridge.getGuideState({'success': function(guideState) {var resultSomArray = [];window.fb.setSignedDocLink(window.guideBridge.getSignedDocDownloadLink()); var fileAttachmentMapJson = window.guideBridge.getFileAttachmentMap();fileAttachmentMap = JSON.stringify(fileAttachmentMapJson);var guideValueMap = ''; if(window.guideBridge._prepareGuideValueMap) {guideValueMap = window.guideBridge._prepareGuideValueMap();}window.fb.postValidationProcessing(JSON.stringify(guideState), fileAttachmentMap, JSON.stringify(guideValueMap), 'true', null, null, null);},'error': function(error) {window.fb.logData(error);},reducedJSON:true,'fileUploadPath': " + uploadPathStart + "});}");
                        }
                        else if(isForm == true) {
                            String uploadPathStart = "'appPath:///tempData/";
                            uploadPathStart += myTaskId;
                            uploadPathStart = uploadPathStart + "'";
                            webview.loadUrl("javascript: if(window.guideBridge) { window.guideBridge.getGuideState({'success': function(guideState) {var resultSomArray = [];var valid=window.guideBridge.validate(resultSomArray, null, false);window.fb.setSignedDocLink(window.guideBridge.getSignedDocDownloadLink()); var fileAttachmentMapJson = window.guideBridge.getFileAttachmentMap();fileAttachmentMap = JSON.stringify(fileAttachmentMapJson);var guideValueMap = ''; if(window.guideBridge._prepareGuideValueMap) {guideValueMap = window.guideBridge._prepareGuideValueMap();}if(valid) {window.fb.postValidationProcessing(JSON.stringify(guideState), fileAttachmentMap, JSON.stringify(guideValueMap), 'true', null, null, null);} else {window.fb.postValidationProcessing(JSON.stringify(guideState), fileAttachmentMap, JSON.stringify(guideValueMap), 'false', null, null, resultSomArray[0].som);}},'error': function(error) {window.fb.logData(error);},reducedJSON:true,'fileUploadPath': " + uploadPathStart + "});}");
                        } else {
                            webview.loadUrl("javascript: if(window.guideBridge) { window.guideBridge.getGuideState({'success': function(guideState) {var resultSomArray = [];var valid=window.guideBridge.validate(resultSomArray, null, false);window.fb.setSignedDocLink(window.guideBridge.getSignedDocDownloadLink()); var guideValueMap = ''; if(window.guideBridge._prepareGuideValueMap) {guideValueMap = window.guideBridge._prepareGuideValueMap();}if(valid) {window.fb.postValidationProcessing(JSON.stringify(guideState), '', JSON.stringify(guideValueMap), 'true', null, null, null);} else {window.fb.postValidationProcessing(JSON.stringify(guideState), '', JSON.stringify(guideValueMap), 'false', null, null, resultSomArray[0].som);}},'error': function(error) {window.fb.logData(error);},reducedJSON:true});}");
                        }
                    } else if(formType.equals(FORM_SET)){
                        // Form sets first store the current form's data through saveFormStateJson,
                        // then send the render context. With validation, the failure reason picks
                        // the arguments: the field for currentFormInvalid, the form number and
                        // field for formsetIncomplete, and the message otherwise.
                        if(!isFormDataValidationRequired()){
                            webview.loadUrl("javascript: if(window.formsetBridge) { var currentFormNumber = window.formsetBridge.getCurrentFormNumber();var currentPrefillJson = window.formsetBridge.getCurrentFormstate().getData();window.fb.saveFormStateJson(currentFormNumber, JSON.stringify(currentPrefillJson));var renderContext = window.formsetBridge.getRenderContext();window.fb.postValidationProcessing(JSON.stringify(renderContext), '', '', 'true', null, null, null);}");
                        }else {
                            webview.loadUrl("javascript: if(window.formsetBridge) { var currentFormNumber = window.formsetBridge.getCurrentFormNumber();var currentPrefillJson = window.formsetBridge.getCurrentFormstate().getData();window.fb.saveFormStateJson(currentFormNumber, JSON.stringify(currentPrefillJson));var validResult = window.formsetBridge.validateFormset();var renderContext = window.formsetBridge.getRenderContext();if(!validResult.isSuccess() || validResult.getData().valid === false) {if (validResult.getData().reason === 'currentFormInvalid') {window.fb.postValidationProcessing(JSON.stringify(renderContext), '', '', 'false','currentFormInvalid',null,validResult.getNextMessage().data);} else if (validResult.getData().reason === 'formsetIncomplete') {var invalidObject = validResult.getNextMessage();window.fb.postValidationProcessing(JSON.stringify(renderContext), '', '', 'false','formsetIncomplete',invalidObject.data.formNumber,invalidObject.data.invalidField);} else {window.fb.postValidationProcessing(JSON.stringify(renderContext), '', '', 'false','unExpectedError',null,validResult.getNextMessage().message);}} else {window.fb.postValidationProcessing(JSON.stringify(renderContext), '', '', 'true', null, null, null);}}");
                        }
                    }
                }
            }else{ // The form failed to load
            	// Sends the failure status as formData with the current step name.
            	onFormDoneClick(FORM_DOM_SAVE_FAILURE,"false", stepNameGlobal);
            }
        }

        //Navigates back to the previous item or form
        public void onBackClick() {
            // Adaptive forms move focus to the previous item; form sets show the previous form, or
            // the no-more-forms alert at the first one. Each path ends by re-enabling navigation.
            if (!loadFailed) {
                if(formType.equals(ADAPTIVE_FORM)){
                    webview.loadUrl("javascript:  window.guideBridge.setFocus(null, 'prevItemDeep', true);window.fb.enableNavButton();");
                } else if(formType.equals(FORM_SET)){
                    webview.loadUrl("javascript: var mwsNavigator= window.formsetBridge.getNavigator(); if(mwsNavigator.getPreviousFormNumber() === 0) {window.fb.enableNavButton(); window.fb.showAlertForNoMoreForms(); } else {mwsNavigator.showPreviousForm({success:function(){window.fb.enableNavButton();window.fb.logData('success in showPreviousForm');},error:function(){window.fb.enableNavButton();window.fb.logData('error in showPreviousForm');},context:this});}");
                }
            }
        }

        /**
         * Like onBackClick, but a form set validates the current form first; on failure showAlert
         * lets the user move on anyway.
         */
        public void onNextClick() {
            if (!loadFailed)
                if (formType.equals("AdaptiveTaskForm")) {
                    LCChildBrowser.this.webview.loadUrl("javascript: window.guideBridge.setFocus(null, 'nextItemDeep', true);window.fb.enableNavButton();");
                } else if (formType.equals(FORM_SET)) {
                    LCChildBrowser.this.webview.loadUrl("javascript: var mwsNavigator= window.formsetBridge.getNavigator(); if(mwsNavigator.getNextFormNumber() ===0){ window.fb.enableNavButton(); window.fb.showAlertForNoMoreForms();} else {window.formsetBridge.validateCurrentForm({success:function(){ mwsNavigator.showNextForm({success:function(){window.fb.enableNavButton();window.fb.logData('success in showNextForm');},error:function(){window.fb.enableNavButton();window.fb.logData('error in showNextForm');},context:this,failOnValidations:false});}, error:function(somExpression){window.fb.showAlert('showNextForm',0);window.fb.logData('Error in ValidateForm '+somExpression);}});}");
                }
        }

        /**
         * index is inserted as a JavaScript number, e.g. "3"; jumping to the current form only
         * re-enables navigation.
         */
        public void jumpForm(String index) {
            if (!this.loadFailed)
                if (formType.equals(FORM_SET))
                    LCChildBrowser.this.webview.loadUrl("javascript: var mwsNavigator= window.formsetBridge.getNavigator(); var formNum = " + index + ";var currentFormNumber = window.formsetBridge.getCurrentFormNumber();if(currentFormNumber == formNum){    window.fb.enableNavButton();} else {window.formsetBridge.validateCurrentForm({success:function(){mwsNavigator.showForm(formNum,{success:function(){window.fb.enableNavButton();window.fb.logData('success in showForm');},error:function(){window.fb.enableNavButton();window.fb.logData('error in showForm');},context:this});}, error:function(somExpression){window.fb.showAlert('showForm',formNum);window.fb.logData('Error in ValidateForm in jumpForm: '+somExpression);}});}");
        }

        /**
         * Null tells the WebView to load the request itself.
         */
        private WebResourceResponse getDefaultWebResourceResponse() {
            return null;
        }

    }


    /**
     * Methods exposed to page scripts as window.fb. They run on the WebView's JavaScript thread,
     * so view changes are posted to the UI thread, and fields here carry data from a call to the
     * runnable it posts.
     */
    final class FormDomHandler {
        /**
         * Collect one multi-file upload across saveAttachmentData calls until the expected count
         * is reached, then are cleared.
         */
        ArrayList<String> attachmentFileNameArray = new ArrayList<>();
        ArrayList<String> attachmentFilePathArray = new ArrayList<>();
        String previewAttachmentFilePath = "";

        ArrayList<String> mimeTypeArray = new ArrayList<>();
        private String formStateJson;
        private String htmlJsonData;
        private String htmlData;
        private Context myContext;

        public FormDomHandler(Context context) {
            myContext = context;
        }

        /**
         * Receives collected state from the page. Invalid state shows a dialog: cancel re-enables
         * the buttons, the other button focuses the failing field, or for form sets jumps to the
         * failing form first. Valid state is routed by optionClickedGlobal: a workflow draft saves
         * at once, other drafts and templates ask for a name, workflow submits ask for a comment
         * unless auto-saving, and the rest save directly.
         */
        @JavascriptInterface
        public void postValidationProcessing(final String formDom, final String fileAttachmentMap, final String guideValueMap, final String isValidForm, final String reason, final String jumpformNumber, final String somExp) {
            if ("false".equals(isValidForm)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(myContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

                builder.setTitle(myContext.getResources().getString(R.string.confirm_title));
                builder.setMessage("The " + myContext.getResources().getString(R.string.form_invalid_complete));
                builder.setCancelable(false);
                builder.setNeutralButton(myContext.getResources().getString(R.string.confirm_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        // Both buttons reset the route option and draft flag, so the next done
                        // starts without them.
                        LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                enableNavButton();
                                optionClickedGlobal = "";
                                isDraftTemplate = "false";
                                webView.loadUrl("javascript: window.plugins.childBrowser.enableButtons();");
                            }
                        });
                    }
                });

                builder.setNegativeButton(myContext.getResources().getString(R.string.confirm_fix_error), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        optionClickedGlobal = "";
                        isDraftTemplate = "false";
                        LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                webView.loadUrl("javascript: window.plugins.childBrowser.enableButtons();");
                                // quote wraps the SOM expression as a JavaScript string; a null
                                // becomes "".
                                final String quotedSomExp = JSONObject.quote(somExp);
                                if (formType.equals(MOBILE_FORM)) {
                                    LCChildBrowser.this.webview.evaluateJavascript("window.fb.enableNavButton();window.formBridge.setFocus(" + quotedSomExp + ");", null);
                                } else if (formType.equals(ADAPTIVE_FORM)) {
                                    LCChildBrowser.this.webview.evaluateJavascript("window.fb.enableNavButton();window.guideBridge.setFocus(" + quotedSomExp + ");", null);
                                } else {
                                    if ("currentFormInvalid".equals(reason)) {
                                        LCChildBrowser.this.webview.evaluateJavascript("window.fb.enableNavButton();window.formsetBridge.setFocus(" + quotedSomExp + ");", null);
                                    } else {
                                        // formsetIncomplete: the form is shown by number first and
                                        // the field is focused once it is shown.
                                        LCChildBrowser.this.webview.evaluateJavascript("var mwsNavigator=window.formsetBridge.getNavigator();" + "mwsNavigator.showForm(Number(" + JSONObject.quote(jumpformNumber)
                                                + "),{success:function(){window.fb.enableNavButton();window.fb.logData('success in showForm');var somExpression =" + quotedSomExp
                                                + ";if(somExpression !== 'undefined') window.formsetBridge.setFocus(somExpression);},error:function(){window.fb.enableNavButton();window.fb.logData('error in showForm');},context:this});", null);
                                    }
                                }
                            }
                        });
                    }
                });
                // Form-set messages name the error text, the current form, or the incomplete
                // form's title, depending on the reason.
                if (formType.equals(FORM_SET)) {
                    if ("unExpectedError".equals(reason)) {
                        builder.setMessage("An error " + somExp + " has occurred." + myContext.getResources().getString(R.string.skip_error));
                    } else if ("currentFormInvalid".equals(reason)) {
                        builder.setMessage("The " + myContext.getResources().getString(R.string.form_invalid_complete));
                    } else if ("formsetIncomplete".equals(reason)) {
                        try {
                            builder.setMessage("The " + listOfFormTitles.getString(jumpformNumber) + " " + myContext.getResources().getString(R.string.form_invalid_complete));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // Example: "isDraft" on a workflow item saves at once under the current step name;
                // "isDraft" otherwise, or "isTemplate", opens the name dialog.
                if (optionClickedGlobal.equals("isTemplate") || optionClickedGlobal.equals("isDraft")) {
                    if (optionClickedGlobal.equals("isDraft") && isWorkFlowItemTask) {
                        saveFormData(formDom, fileAttachmentMap, guideValueMap, isValidForm, stepNameGlobal, isAutoSave);
                    } else {
                        showFormNameEditingDialog(formDom, fileAttachmentMap, guideValueMap, isValidForm);
                    }
                } else {
                    // A workflow submit prompts for a comment; auto saves and non-workflow forms
                    // save straight away.
                    if (isWorkFlowItemTask && !isAutoSave) {
                        showCommentDialog(formDom, fileAttachmentMap, guideValueMap, "true");
                    } else {
                        saveFormData(formDom, fileAttachmentMap, guideValueMap, "true", stepNameGlobal, isAutoSave);
                    }
                }
            }
        }

        /**
         * Confirms replacing a template of the same name. Save makes sure <docs>/TemplateFormJson
         * exists and saves; cancel only re-enables the app page's buttons.
         */
        private void showTemplateOverwriteConfirmationDialog(final String formDom, final String fileAttachmentMap, final String guideValueMap, final String isValidForm) {
            try {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LCChildBrowser.this.cordova.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                dialogBuilder.setTitle(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_save_template));
                dialogBuilder.setMessage(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.overwrite_template));
                dialogBuilder.setCancelable(false);

                dialogBuilder.setNegativeButton(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        File directory = new File(myAppDocsPath + "/TemplateFormJson");
                        if (directory.mkdirs() || directory.isDirectory()) {
                            saveFormData(formDom, fileAttachmentMap, guideValueMap, isValidForm, LCChildBrowser.this.stepNameGlobal, false);
                        }
                    }
                });
                dialogBuilder.setNeutralButton(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                webView.loadUrl("javascript: window.plugins.childBrowser.enableButtons();");
                            }
                        });
                    }
                });
                LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        dialogBuilder.create().show();
                    }
                });
            } catch (Exception e) {
            }

        }

        /**
         * Asks for a draft or template name, prefilled with stepNameGlobal. Save stores the typed
         * name in stepNameGlobal, which becomes modifiedStepName in the done event; a template
         * name already in templateNameListGlobal goes through the overwrite dialog first. Cancel
         * resets the option and draft flag and re-enables the buttons.
         */
        private void showFormNameEditingDialog(final String formDom, final String fileAttachmentMap, final String guideValueMap, final String isValidForm) {
            try {

                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LCChildBrowser.this.cordova.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                if (optionClickedGlobal.equals("isTemplate")) {
                    dialogBuilder.setTitle(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_save_template));
                    dialogBuilder.setMessage(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_save_template_message));
                } else {
                    dialogBuilder.setTitle(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_save_draft));
                    dialogBuilder.setMessage(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_save_draft_message));
                }

                dialogBuilder.setCancelable(false);
                final EditText input = new EditText(LCChildBrowser.this.cordova.getActivity());
                input.setPadding(50, input.getCompoundPaddingTop(), 50, input.getCompoundPaddingBottom());
                input.setTextColor(Color.BLACK);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                input.setText(stepNameGlobal);
                dialogBuilder.setView(input);
                dialogBuilder.setNegativeButton(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        stepNameGlobal = input.getText().toString();
                        if (optionClickedGlobal.equals("isTemplate") && templateNameListGlobal.contains(stepNameGlobal)) {
                            showTemplateOverwriteConfirmationDialog(formDom, fileAttachmentMap, guideValueMap, isValidForm);
                        } else {
                            File directory = new File(myAppDocsPath + "/TemplateFormJson");
                            if (directory.mkdirs() || directory.isDirectory()) {
                                saveFormData(formDom, fileAttachmentMap, guideValueMap, isValidForm, LCChildBrowser.this.stepNameGlobal, false);
                            }
                        }
                        // Cleared after the branch above has read it.
                        optionClickedGlobal = "";
                    }
                });
                dialogBuilder.setNeutralButton(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        optionClickedGlobal = "";
                        isDraftTemplate = "false";
                        LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                webView.loadUrl("javascript: window.plugins.childBrowser.enableButtons();");
                            }
                        });
                    }
                });
                LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        dialogBuilder.create().show();
                    }
                });
            } catch (Exception e) {
            }

        }

        /**
         * Confirms a workflow submit for routeSelectedGlobal, with a comment box only when
         * comments are allowed. Submit saves with the typed comment, which is empty when the box
         * was not shown; cancel resets the route and re-enables the buttons.
         */
        private void showCommentDialog(final String formDom, final String fileAttachmentMap, final String guideValueMap, final String isValidForm) {
            try {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LCChildBrowser.this.cordova.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                dialogBuilder.setTitle(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.task_title, routeSelectedGlobal));
                String complete = routeSelectedGlobal.toLowerCase();
                dialogBuilder.setMessage(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_submit_task_message, complete));
                dialogBuilder.setCancelable(false);
                final EditText input = new EditText(LCChildBrowser.this.cordova.getActivity());
                input.setPadding(50, input.getCompoundPaddingTop(), 50, input.getCompoundPaddingBottom());
                input.setTextColor(Color.BLACK);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                input.setSingleLine(false);
                input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                input.setHint(R.string.comment_placeholder);
                input.setHintTextColor(Color.GRAY);
                input.setSingleLine(false);
                input.setMinLines(3);
                input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                if (isCommentAllowed) {
                    dialogBuilder.setView(input);
                }
                dialogBuilder.setNegativeButton(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_submit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        commentGlobal = input.getText().toString();
                        saveFormData(formDom, fileAttachmentMap, guideValueMap, isValidForm, LCChildBrowser.this.stepNameGlobal, isAutoSave);
                        optionClickedGlobal = "";
                        routeSelectedGlobal = "";
                    }
                });
                dialogBuilder.setNeutralButton(LCChildBrowser.this.cordova.getActivity().getResources().getString(R.string.confirm_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        optionClickedGlobal = "";
                        routeSelectedGlobal = "";

                        LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                webView.loadUrl("javascript: window.plugins.childBrowser.enableButtons();");
                            }
                        });
                    }
                });
                LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        dialogBuilder.create().show();
                    }
                });
            } catch (Exception e) {
            }

        }

        /**
         * Writes the collected state to the files chosen by queryFormDomFileName(false): the form
         * state, the attachment map when non-empty, and for standalone adaptive forms the guide
         * value map. An auto save notifies the app page with autoSaveTask(taskId, 1); a regular
         * save ends with a done event carrying OfflineDataSaved or NetworkConnectionTimeout.
         * isAutoSave is cleared at the end either way.
         */
        @JavascriptInterface
        public void saveFormData(final String formDom, final String fileAttachmentMap, final String guideValueMap, final String isValidForm, final String stepName, final boolean autoSave) {
            String saveStatus = FORM_DOM_SAVE_FAILURE;
            optionClickedGlobal = "";
            // False only while the documents path is unknown; then nothing is written and the
            // failure status is reported.
            if (queryFormDomFileName(false)) {
                // Empty state writes nothing and keeps the failure status. The task folder is not
                // created by this method.
                if (formDom.length() != 0) {

                    File domFile = new File(myFormDomFile);

                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(domFile);

                        try {
                            fileOutputStream.write(formDom.getBytes("UTF-8"));
                        } finally {
                            fileOutputStream.close();
                        }
                        saveStatus = FORM_DOM_SAVE_SUCCESS;
                        if (autoSave) {
                            LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    webView.loadUrl("javascript: window.plugins.childBrowser.autoSaveTask('" + myTaskId + "', 1);");

                                }
                            });
                        }
                    } catch (IOException e) {
                        isAutoSave = false;
                        if (!autoSave) {
                            onFormDoneClick(saveStatus, isValidForm, stepName);
                        }
                    }
                }
                // The attachment map path is the "~" one during auto save and the plain one
                // otherwise.
                if (fileAttachmentMap.length() != 0) {
                    File fileAttachmentMapFile = new File(myAttachmentMapFile);
                    try {
                        FileOutputStream fileAttachmentMapOutputStream = new FileOutputStream(fileAttachmentMapFile);
                        try {
                            fileAttachmentMapOutputStream.write(fileAttachmentMap.getBytes("UTF-8"));
                        } finally {
                            fileAttachmentMapOutputStream.close();
                        }
                    } catch (IOException e) {
                        isAutoSave = false;
                    }
                }
                // Only forms that are not workflow items keep a guide value map, in guideMap.json.
                if (isForm && !isWorkFlowItemTask) {
                    if (formType.equals(ADAPTIVE_FORM)) {
                        if (guideValueMap.length() != 0) {
                            File guideValueMapFile = new File(myGuideValueMapFile);
                            try {
                                FileOutputStream guideValueMapOutputStream = new FileOutputStream(guideValueMapFile);
                                try {
                                    guideValueMapOutputStream.write(guideValueMap.getBytes("UTF-8"));
                                } finally {
                                    guideValueMapOutputStream.close();
                                }
                            } catch (IOException e) {
                                isAutoSave = false;
                            }
                        }
                    }
                }
            }
            isAutoSave = false;
            if (!autoSave) {
                onFormDoneClick(saveStatus, isValidForm, stepName);
            }
        }

        /**
         * Called from the page's done and esignComplete scripts; the link is held until a done
         * event sends it.
         */
        @JavascriptInterface
        public void setSignedDocLink(String link) {
            signedPdf = link;

        }

        /**
         * Answers the form-set provider's request for member form key: the cached HTML is read,
         * escaped for a single-quoted JavaScript literal and passed to htmlSuccessHandler; read
         * errors and uncached forms go to htmlErrorHandler.
         */
        @JavascriptInterface
        public void getHtml(String key) {

            String formUrl = "";
            try {
                // A key not in listOfForms leaves formUrl empty, and that empty value is still
                // looked up.
                formUrl = listOfForms.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String path = dbHandler.getFilePath(formUrl);
            // When no path is found the error handler is called.
            if (path != null) {
                String errorMessage = "";
                try {
                    BufferedReader br = new BufferedReader(new FileReader(path));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    try {
                        while ((line = br.readLine()) != null) {
                            // readLine drops line terminators, so each line gets a newline back; it
                            // is escaped below to keep the single-quoted literal on one line.
                            sb.append(line).append("\n");
                        }
                    } finally {
                        br.close();
                    }
                    htmlData = sb.toString();
                    // Escape backslashes, single quotes and newlines for the JavaScript string literal
                    htmlData = htmlData.replaceAll("\\\\", "\\\\\\\\");
                    htmlData = htmlData.replaceAll("'", "\\\\'");
                    htmlData = htmlData.replaceAll("\n", "\\\\n");
                    // Example: the line it's fine\ becomes it\'s fine\\ followed by \n inside the
                    // literal.
                    LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            webview.evaluateJavascript("javascript:window.mwsFormProvider.htmlSuccessHandler.apply(window.mwsFormProvider.htmlContext," + "['" + htmlData + "']);", null);
                        }
                    });
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                    final String finalErrorMessage = errorMessage;
                    LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            webview.evaluateJavascript("window.mwsFormProvider.htmlErrorHandler.apply(window.mwsFormProvider.htmlContext," + "[" + JSONObject.quote(finalErrorMessage) + "]);", null);
                        }
                    });
                }
            } else {
                LCChildBrowser.this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        webview.evaluateJavascript("window.mwsFormProvider.htmlErrorHandler.apply(window.mwsFormProvider.htmlContext,[\"Form not cached\"]);", null);
                    }
                });
            }

        }

		/**
		 * Answers the form-set provider's state request with
		 * <docs>/<taskId>/<formId>prefillData.json, the file written by getPrefillData and
		 * saveFormStateJson. The content is passed as a JavaScript literal; a missing file or a
		 * path outside the task folder gives null, and a read error goes to formStateErrorHandler.
		 */
		@JavascriptInterface
		public void getFormStateJson(String formId) {
			String formJsonFilePath = getAppDocsPath() + "/" + myTaskId + "/" + formId +"prefillData.json";
			File file = new File(formJsonFilePath);
			// isWithin rejects ids such as "../x" whose file would resolve outside the task
			// folder.
			if (file !=null && file.exists() && isWithin(new File(getAppDocsPath() + "/" + myTaskId), file)) {
				BufferedReader handle = null;
				try {
					handle = new BufferedReader( new FileReader(formJsonFilePath));
					StringBuilder contents = new StringBuilder();
					String line = null;
					try {
						while ((line = handle.readLine()) != null) 
						{
							contents.append(line);
						}
					} finally {
						handle.close();
					}

					formStateJson = contents.toString();
					cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String myJavascript = "javascript:window.mwsFormProvider.formStateSuccessHandler.apply(window.mwsFormProvider.formStateContext,["
									+ formStateJson +  "]);";
                            
                            webview.evaluateJavascript(myJavascript, null);
                           
						}
					});
				} catch (Exception ex) {
					// Escaped so the message stays inside the single-quoted JavaScript string
					final String message = ex.getMessage() == null ? null
							: ex.getMessage().replace("\\", "\\\\").replace("'", "\\'");
					cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webview.loadUrl("javascript:window.mwsFormProvider.formStateErrorHandler.apply(window.mwsFormProvider.formStateContext,['"
									+ message + "']);");
						}
					});
				}
			} else {
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String myJavascript = "javascript:window.mwsFormProvider.formStateSuccessHandler.apply(window.mwsFormProvider.formStateContext,[null]);";
						webview.loadUrl(myJavascript);
					}
				});
			}
		}
		
		/**
		 * Stores one member form's data as <formId>prefillData.json in the task folder, the file
		 * getFormStateJson reads back. Paths outside the task folder and write errors are dropped
		 * without a reply.
		 */
		@JavascriptInterface
		public void saveFormStateJson(String formId,String formdata){
			String fileName =  formId +"prefillData.json";
			String formJsonFilePath = getAppDocsPath() + "/" + myTaskId + "/" +fileName;
			
			try
			{
				File file = new File(formJsonFilePath);
				if (!isWithin(new File(getAppDocsPath() + "/" + myTaskId), file)) {
					return;
				}
				FileOutputStream outputStream=new FileOutputStream(file);
				try {
					outputStream.write(formdata.getBytes("UTF-8"));
				} finally {
					outputStream.close();
				}
			}
			catch(Exception e){
				
			}
		}
		
		/**
		 * True only for paths strictly below baseDir after canonical resolution; the base itself
		 * and a path that cannot be resolved give false. Example: base /d/T1 with target
		 * /d/T1/../T2/x resolves to /d/T2/x and is rejected.
		 */
		private boolean isWithin(File baseDir, File target) {
			try {
				String base = baseDir.getCanonicalPath();
				String path = target.getCanonicalPath();
				return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * Answers panel requests from the provider registered by the emitter script. The panel URL
		 * is serverUrl plus jsonUrl, looked up in dbHandler; cached text is handed to JSON.parse
		 * in the page after backslashes and single quotes are escaped. Each branch calls the
		 * complete handler after its success or error handler.
		 */
		@JavascriptInterface
		public void getHtmlJson(String jsonUrl) {
			// serverUrl is the value from the last getAppDocsPath call; if none has set it, the
			// URL starts with "null".
			String url = serverUrl + jsonUrl;
			String htmlJsonFilePath = dbHandler.getFilePath(url);
			if (htmlJsonFilePath != null) {
				BufferedReader handle = null;
				try {
					handle = new BufferedReader(new FileReader(htmlJsonFilePath));
					StringBuilder contents = new StringBuilder();
					String line = null;
					try {
						while ((line = handle.readLine()) != null) {
							contents.append(line);
						}
					} finally {
						handle.close();
					}
					htmlJsonData = contents.toString();
					htmlJsonData = htmlJsonData.replaceAll("\\\\","\\\\\\\\");
                    htmlJsonData = htmlJsonData.replaceAll("'","\\\\'");
					cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String myJavascript = "javascript:window.jsonhtmlemitter.jsonhtmlsuccessHandler.apply(window.jsonhtmlemitter.jsonhtmlcontext,[JSON.parse('" + htmlJsonData + "')]);"
								+ "window.jsonhtmlemitter.jsonhtmlcompleteHandler.apply(window.jsonhtmlemitter.jsonhtmlcontext,null);";
                            
                            webview.evaluateJavascript(myJavascript, null);
						}
					});
										
				} catch (Exception ex) {
					// Escaped so the message stays inside the single-quoted JavaScript string
					final String message = ex.getMessage() == null ? null
							: ex.getMessage().replace("\\", "\\\\").replace("'", "\\'");
					cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String myJavascript = "javascript:window.jsonhtmlemitter.jsonhtmlerrorHandler.apply(window.jsonhtmlemitter.jsonhtmlcontext,['"
									+ message + "']);"
									+ "window.jsonhtmlemitter.jsonhtmlcompleteHandler.apply(window.jsonhtmlemitter.jsonhtmlcontext,null);";
							webview.loadUrl(myJavascript);
						}
					});
				}
			} else {
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webview.loadUrl("javascript:window.jsonhtmlemitter.jsonhtmlerrorHandler.apply(window.jsonhtmlemitter.jsonhtmlcontext,['Panel not cached']);"
								+ "window.jsonhtmlemitter.jsonhtmlcompleteHandler.apply(window.jsonhtmlemitter.jsonhtmlcontext,null);");
					}
				});
			}
		}
		
		/**
		 * Undoes disableNavButtons. For form sets it also asks the page for the current form
		 * number, which returns through setFormTitle and showHidePreviousNextButtons to refresh
		 * the title and the edge buttons.
		 */
		@JavascriptInterface
		public void enableNavButton() {
			cordova.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(!isAttachment){
						// Enable back button and forward button.
						if (backButton != null) {
							backButton.getBackground().clearColorFilter();
							backButton.setAlpha(1.0f);
							backButton.setEnabled(true);
							backButton.setClickable(true);
						}
						if (forwardButton != null) {
							forwardButton.getBackground().clearColorFilter();
							forwardButton.setAlpha(1.0f);
							forwardButton.setEnabled(true);
							forwardButton.setClickable(true);
						}
						if (formType.equals(FORM_SET)) {
							webview.loadUrl("javascript:var currentFormNumber = window.formsetBridge.getCurrentFormNumber();"
									+ "window.fb.setFormTitle(currentFormNumber);"
									+ "window.fb.showHidePreviousNextButtons(currentFormNumber);");
												
							if (downButton != null) {
								downButton.getBackground().clearColorFilter();
								downButton.setBackground(getBackgroundColor());
								downButton.setEnabled(true);
								downButton.setClickable(true);
							}
							if (filterText != null) {
								filterText.setClickable(true);
								filterText.setEnabled(true);
							}
						}
					}
				}
			});
		}

		/**
		 * Greys back on form "1" and forward on the last form, whose number is the count of
		 * titles. Example: with four titles, "4" disables forward only and "2" enables both.
		 */
		@JavascriptInterface
		public void showHidePreviousNextButtons(final String currentFormNumber) {
			if( currentFormNumber == null) return;
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (currentFormNumber.equals("1")) {
						backButton.setAlpha(0.5f);
						backButton.setClickable(false);
						backButton.setEnabled(false);
					} else {
						backButton.setAlpha(1.0f);
						backButton.setEnabled(true);
						backButton.setClickable(true);
					}
					if (Integer.parseInt(currentFormNumber) == listOfFormTitles.length()) {
						forwardButton.setAlpha(0.5f);
						forwardButton.setClickable(false);
						forwardButton.setEnabled(false);
					} else {
						forwardButton.setAlpha(1.0f);
						forwardButton.setEnabled(true);
						forwardButton.setClickable(true);
					}
				}
			});
        }

		/**
		 * Offers to move on after a failed validation. Continue shows the next form, or form
		 * formNumber, with validations ignored, using the mwsNavigator variable left in the page
		 * by the navigation script; cancel re-enables navigation.
		 */
		@JavascriptInterface
		public void showAlert(final String formNavigate ,final String formNumber) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(myContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			dialog.setTitle(myContext.getResources().getString(R.string.confirm_title));
			dialog.setMessage(myContext.getResources().getString(R.string.confirm_message));
			dialog.setCancelable(false);
			dialog.setNegativeButton(myContext.getResources().getString(R.string.confirm_continue), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
					cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(formNavigate.equals("showNextForm")) {
								webview.loadUrl("javascript:mwsNavigator.showNextForm({success:function(){window.fb.enableNavButton();window.fb.logData('success in showNextForm');}," +
							   "error:function(errorType){window.fb.enableNavButton();window.fb.logData('error in showNextForm');},context:this,failOnValidations:false});");
							} else {
								webview.loadUrl("javascript:mwsNavigator.showForm(" + formNumber + ",{success:function(){window.fb.enableNavButton();window.fb.logData('success in showForm');},"
										+ "error:function(){window.fb.enableNavButton();window.fb.logData('error in showForm');},context:this});");
							}
						}
					});
				}
			});
			dialog.setNeutralButton(myContext.getResources().getString(R.string.confirm_cancel), new DialogInterface.OnClickListener() {           
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							enableNavButton();
						}
					});
				}
			});
			dialog.create().show();
		}

		/**
		 * Shown when there is no previous or next form to move to; OK only closes it.
		 */
		@JavascriptInterface
		public void showAlertForNoMoreForms() {
			AlertDialog.Builder dialog = new AlertDialog.Builder(myContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			dialog.setTitle(myContext.getResources().getString(R.string.no_more_forms_title));
			dialog.setMessage(myContext.getResources().getString(R.string.no_more_forms_message));
			dialog.setCancelable(false);
			dialog.setNegativeButton(myContext.getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
			dialog.create().show();
		}

		/**
		 * Shown when an attachment path falls outside its folder, the folder cannot be made, or
		 * the file cannot be written.
		 */
		@JavascriptInterface
		public void showAlertForFieldAttachmentError() {
			AlertDialog.Builder dialog = new AlertDialog.Builder(myContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			dialog.setTitle(myContext.getResources().getString(R.string.field_attachment_error_title));
			dialog.setMessage(myContext.getResources().getString(R.string.field_attachment_error_message));
			dialog.setCancelable(false);
			dialog.setNegativeButton(myContext.getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
			dialog.create().show();
		}

		/**
		 * Fills the dropdown from a comma-separated list of form ids, e.g. "3,1" gives the titles
		 * of forms 3 and 1 in that order. Both current and search lists are reset, the filter is
		 * emptied and the list opened, with the overlay hint when more than six forms qualify.
		 */
		@JavascriptInterface
		public void setAllEligibleForms(String formIds) {
			if( formIds != null) {
				ArrayList<String> list = new ArrayList<String>(Arrays.asList(formIds.split(",")));
				searchList = new ArrayList<String>();
				currentList = new ArrayList<String>();
				currentListIds = new ArrayList<String>(list);
				searchListIds = new ArrayList<String>(list);
				
				for(int i=0; i<list.size(); i++) {
					try {
						currentList.add(listOfFormTitles.getString(list.get(i)));
						searchList.add(listOfFormTitles.getString(list.get(i)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				adapter = new CustomAdapter(cordova.getActivity() , searchList);
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listView.setAdapter(adapter);
						setListViewHeightBasedOnItems(listView);
						// Emptying the filter runs the TextWatcher's empty branch, which sets the
						// adapter from currentList again.
						filterText.setText("");
						isListVisible = true;
						listView.setVisibility(View.VISIBLE);
                        if(searchList.size() > 6)
                        overlayImage.setVisibility(View.VISIBLE);
                        else
                        overlayImage.setVisibility(View.INVISIBLE);
					}
				});
				}
		}
		
		/**
		 * Puts the title of formNumber into the filter box; an unknown number leaves the text as
		 * it is.
		 */
		@JavascriptInterface
		public void setFormTitle(final String formNumber) {
			if( formNumber != null) {
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							filterText.setText(listOfFormTitles.getString(formNumber));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}


		/**
		 * Page log messages are discarded.
		 */
		@JavascriptInterface
		public void logData(String message) {
		}
		
		/**
		 * Forwards the request to the app page's openFileChooserKitKat.
		 */
		@JavascriptInterface
		public void openFileChooserKitKat() {
			cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
					webView.loadUrl("javascript: window.plugins.childBrowser.openFileChooserKitKat();");
                }
            });
		}
		
		@JavascriptInterface
		public void previewFieldLevelAttachment(String attachmentFilePath) {
			previewAttachmentFilePath = attachmentFilePath;
			if(attachmentFilePath.startsWith("/") || attachmentFilePath.startsWith("file:")
					|| attachmentFilePath.startsWith("appPath://")) {
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript: window.plugins.childBrowser.showFieldLevelAttachment("
                                   	+ jsString(previewAttachmentFilePath) + ");");
					}
				});
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(attachmentFilePath));
				cordova.getActivity().startActivity(intent);
			}
		} 
		
		/**
		 * Stores one uploaded file sent by the uploader script. fileData is a data URL, e.g.
		 * "data:image/png;base64,AAAA", whose part after the first comma is the Base64 payload.
		 * Single files go to <docs>/<taskId>/tempData/<title> and are then previewed. Multiple
		 * files go to <docs>/tempData/<taskId>/<folder>/<name>; once the collected count reaches
		 * attachmentCount, the app page records them all and the page's file element is told the
		 * upload is done.
		 */
		@JavascriptInterface
		public void saveAttachmentData(String attachmentCount, String fileData, String attachmentTitle, String attachmentMimeType, String isMultiple) { 
		   String[] attachmentFileDataSplit = fileData.split(",");
		   String data = attachmentFileDataSplit[1]; 
		   String basePath = getAppDocsPath();
		   FileOutputStream out = null;
		   File attachmentDirectory = null;
		   File file = null;
		   // Multi-file titles carry a folder part, e.g. "att1/photo.jpg" gives folder "att1" and
		   // name "photo.jpg".
		   if(isMultiple.equals("true")) {
			  String folderPath = attachmentTitle.substring(0, attachmentTitle.lastIndexOf('/'));
			  String fileName = attachmentTitle.substring(attachmentTitle.lastIndexOf('/') + 1);
			  attachmentDirectory = new File(basePath +"/tempData/" + myTaskId + "/" +folderPath);
			  file = new File(attachmentDirectory, fileName);
			  if (!isWithin(new File(basePath +"/tempData/" + myTaskId), file)) {
				  showAlertForFieldAttachmentError();
				  return;
			  }
			  attachmentFileNameArray.add(attachmentTitle);
			  // Recorded before the write, as an appPath URL relative to the documents folder.
			  String filePath = "appPath:///tempData/" + myTaskId + "/" +folderPath + "/" + fileName;
			  attachmentFilePathArray.add(filePath);
			  mimeTypeArray.add(attachmentMimeType);
		   } else {
			  attachmentDirectory = new File(basePath +"/"+ myTaskId + "/tempData");
			  file = new File(attachmentDirectory, attachmentTitle);
			  if (!isWithin(attachmentDirectory, file)) {
				  showAlertForFieldAttachmentError();
				  return;
			  }
			  previewAttachmentFilePath = "appPath:///"+ myTaskId + "/tempData/" + attachmentTitle;
		   }
		   // An existing folder passes through isDirectory; otherwise mkdirs must create it.
		   if (!attachmentDirectory.mkdirs() && !attachmentDirectory.isDirectory()) {
			  showAlertForFieldAttachmentError();
		   } else {
			  try {
				 out = new FileOutputStream(file);
				 byte[] decodedString = Base64.decode(data, Base64.DEFAULT);
				 try {
					try {
						out.write(decodedString);
					} finally {
						out.close();
					}
					// attachmentCount is compared with the number of files collected so far in
					// this handler.
					int expectedAttachmentCount = Integer.parseInt(attachmentCount);
					if(isMultiple.equals("true") && attachmentFilePathArray.size() == expectedAttachmentCount) {
						cordova.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// List.toString gives "[a, b]"; dropping the brackets leaves "a,
								// b", so names, paths and types reach the app page as
								// comma-and-space separated lists in the same order.
								String fileName = attachmentFileNameArray.toString();
								fileName = fileName.substring(1, fileName.length()-1);
								String filePath = attachmentFilePathArray.toString();
								filePath = filePath.substring(1, filePath.length()-1);
								String mimeType = mimeTypeArray.toString();
								mimeType = mimeType.substring(1, mimeType.length()-1);
								String myJavascript = "javascript: window.plugins.childBrowser.updateAttachmentsInFormJson(" + jsString(fileName) + "," + jsString(filePath) + "," + jsString(mimeType) + "," + jsString(myTaskId) + ");";
								webView.loadUrl(myJavascript);
								// allfileelement is set in the page by the uploader script before
								// it calls saveAttachmentData.
								myJavascript = "javascript:window.allfileelement.trigger('adobeFileUploader.multipleFileUploaded');";
								webview.loadUrl(myJavascript); 
								attachmentFileNameArray.clear();
								attachmentFilePathArray.clear();
								mimeTypeArray.clear();								
							}
						});
					} else if(!isMultiple.equals("true")){
						cordova.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() { 
								webView.loadUrl("javascript: window.plugins.childBrowser.showFieldLevelAttachment("
											+ jsString(previewAttachmentFilePath) + ");");
							}
						});
					}
				  } 
				  catch (IOException e) {
					 e.printStackTrace();
					 file.delete();
					 showAlertForFieldAttachmentError();
				  }
			  } 
			  catch (FileNotFoundException e) {
				 e.printStackTrace();
				 showAlertForFieldAttachmentError();
			  }
		     }
		  }
    }
}
