package com.adobe.aem.forms.phonegap.plugins;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.adobe.aem.forms.R;
import com.adobe.aem.forms.common.CustomAdapter;
import com.adobe.aem.forms.common.LCSQLiteDBHandler;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCChildBrowser extends CordovaPlugin {

	protected static final String LOG_TAG = "LCChildBrowser";
	

    public static int FORM_DONE_EVENT = 2;
    public static int FORM_CACHED_EVENT = 3;
    public static int FORM_CACHED_FAILED = 4;
    public static int FORM_LOADED = 5;
    
    private static String MOBILE_FORM = "NewHtmlTaskForm";
    private static String ADAPTIVE_FORM = "AdaptiveTaskForm";
    private static String FORM_SET = "FormSetTaskForm";
    
    private static String FORM_DOM_SAVE_FAILURE = "NetworkConnectionTimeout";
    private static String FORM_DOM_SAVE_SUCCESS = "OfflineDataSaved";
    private static String SWIPE_RIGHT_COMMAND = "swipeRight";
    
	private static int CONNECTION_TIMEOUT = 10000;
	private static int READ_TIMEOUT = 180000;
	
	private static String TIMEOUT_MESSAGE = "<html><body style='text-align:center'>"
        + "<span style='height: 200px; width: 200px; font-size: 50px;'>%s</span></body></html>";
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.adobe.aem.forms.common/");
	
	private CacheManager formsMgr;
	public LCSQLiteDBHandler dbHandler;
	private Timer autoSaveTimer = null;
	private String formType;
	private final Object lock = new Object();
	private final ChildBrowserClient myBrowserClient = new ChildBrowserClient();
	private CallbackContext browserCallbackContext = null;

	private ImageButton backButton;
	private ImageButton forwardButton;
	private ImageButton doneButton;
	private ImageButton downButton;
	private TextView formTitle;
	private TextView titleBar;
	private LinearLayout topBar;
	private WebView webview;
	private WebView attachmentWebview;
	EditText filterText;
	private CallbackContext loadFormCallbackContext;
	private boolean isListVisible;
	private boolean hideToolBar;
	private Dialog dialog;
	ListView listView;
	CustomAdapter adapter;
	private ImageView overlayImage;

	private ArrayList<String> searchList;
	private ArrayList<String> SearchListIds;
	private ArrayList<String> currentList;
	private ArrayList<String> currentListIds;
	private JSONObject listOfForms;
	private JSONObject listOfFormTitles;

	private String myAppDocsPath;
	private String myAttachmentMapFile;
	private String myGuideValueMapFile;
	private String myTaskId;
	private String signedPdf;
	private boolean isAttachment = false;
	private String myFormDom = null;
	private String myFileAttachmentMap = null;
	private String myFormDomFile = null;
	private boolean serverReachable = false;
	private boolean isForm = false;
	private boolean isWorkFlowItemTask = false;
	private boolean isReadOnlyForm = false;

	private RelativeLayout.LayoutParams params;
	private ArrayList<String> templateNameListGlobal;
	private String routeSelectedGlobal = "";
	private String optionClickedGlobal = "";
	private String stepNameGlobal = "";
	private Boolean isCommentAllowed = false;
	private String commentGlobal;
	/**
	 * 255/6.67 truncates to 38, so this is white at about 15% opacity.
	 */
	private int pressedStateColor = Color.argb((int) (255/6.67), 255, 255, 255);
	private int autoSaveInterval = -1;
	private String serverUrl;
	
	private boolean isAutoSave = false;
	
	private String mCameraPhotoPath = null;
	private Uri mCameraPhotoUri = null;
	private Uri mCapturedImageURI = null;
	private String attachmentPathForIntent = null;
		
	private String isDraftTemplate = "false";
	
    
    class AutoSaveTask extends TimerTask {
		@Override
		public void run() {
			// This is set on the timer thread before the UI-thread call is queued, so it is
			// already true when onDoneClick runs.
			isAutoSave = true;
			// Timer tasks run on a background thread, and the child browser's views may only be
			// touched on the UI thread.
			cordova.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					myBrowserClient.onDoneClick();
				}
			});
		}
	}
	
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Helpers are created lazily on the first action, because the activity is not available
        // until Cordova has set up the plugin.
        PluginResult.Status status = PluginResult.Status.OK;
        if (formsMgr == null) {
            formsMgr = new CacheManager();
        }
        if(dbHandler == null) {
    		dbHandler = new LCSQLiteDBHandler(cordova.getActivity());
    	}
        
        if(offlineHtmlUrls == null) {
			offlineHtmlUrls = new HashMap<String, String>();
		}
        // This makes getSharedInstance hand out the instance Cordova is dispatching to, not the
        // placeholder created when the class loads.
        lcchildBrowser = this;
        // This reset runs for every action. initiateFormPreValidation may then overwrite it, and
        // it uses "" rather than "false" when the key is absent.
        isDraftTemplate = "false";
        
        try {
            if ("showForm".equals(action)) {
            	isAttachment = false;
            	this.loadFormCallbackContext = callbackContext;
                JSONObject optionsObj = args.getJSONObject(0);
                // This reads the "isOffline" key, which setServerReachableState inverts.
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
				// args[0] is passed as the second argument, and args[1] is the URL to show.
				callbackContext.sendPluginResult(showWebPageHandler(formInfo, args.getString(0), callbackContext));
				return true;
			} else if ("getAttachmentPath".equals(action)) {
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
				callbackContext.sendPluginResult(deleteAutoSavedFiles(args.getString(0)));
				return true;
			} else if("populateDbUsingResourcesBeingCachedMap".equals(action)) {
				callbackContext.sendPluginResult(new PluginResult(status, ""));
				return true;
			} else if("moveCapturedImage".equals(action)) {
				callbackContext.sendPluginResult(moveCapturedImage(args.getString(0)));
				return true;
			}  else if("initNavigatedBack".equals(action)) {
				callbackContext.sendPluginResult(initNavigatedBack(callbackContext));
			}else {
                status = PluginResult.Status.INVALID_ACTION;
            }
            PluginResult pluginResult = new PluginResult(status, "");
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            return true;
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            return false;
        }
    }

	/**
	 * The argument is the form's offline flag, so "true" means the server is not reachable. Any
	 * other string, including "false", counts as reachable.
	 */
	private void setServerReachableState(String state) {
		if(state.equals("true")){
			this.serverReachable = false;
		}else{
			this.serverReachable = true;
		}
	}

	/**
	 * Before any execute call, this returns the instance created when the class loads, which
	 * Cordova has not initialised.
	 */
	public static LCChildBrowser getSharedInstance(){
		if(lcchildBrowser == null){
			lcchildBrowser = new LCChildBrowser();
		}
		return lcchildBrowser;
	}
	
	public void setSyncingIconForCurrentlyUpdatingForm() {
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This calls the inherited Cordova webView (the app's main page), not the child
				// browser's own webview field.
				LCChildBrowser.this.webView.loadUrl("javascript: window.setSyncingIconForCurrentlyUpdatingForm();");
			}
		});
	}
	
	private PluginResult showMoreOptions(JSONArray args, final CallbackContext callbackContext){
    	try {
    		JSONArray options = args.getJSONArray(0);
    		final int length = options.length();
    		final CharSequence[] items = new CharSequence[length];
    		for(int i=0; i<length; i++){
    			items[i] = options.getString(i);
    		}
    		// The builder is prepared off the UI thread, but create and show must happen on it.
    		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(cordova.getActivity(), 5);
    		
    		dialogBuilder.setTitle(R.string.task_actions_title);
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
			    	
			    	// Picking an item also dismisses the dialog, so the caller first gets the
			    	// chosen route and then "Dismiss" on the same kept callback.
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
    		// NO_RESULT with keepCallback leaves the JavaScript callback open, so the dialog's
    		// later click and dismiss updates can still reach it.
    		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
    		result.setKeepCallback(true);
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return new PluginResult(PluginResult.Status.ERROR, "Error while executing showMoreOptions");
    }
	
	private void startAutoSaveTimer() {
		// -1 disables auto-save. A timer that already exists is kept, so a new interval only
		// applies after stopAutoSaveTimer and a restart. An interval of 0 or below makes
		// scheduleAtFixedRate throw.
		if(autoSaveInterval!=-1 && autoSaveTimer == null){
			autoSaveTimer = new Timer();
			// The first save comes one full interval after the start, then one every interval, in
			// milliseconds.
			autoSaveTimer.scheduleAtFixedRate(new AutoSaveTask(), autoSaveInterval, autoSaveInterval);
		}
	}
	
	private void stopAutoSaveTimer() {
		if(autoSaveTimer!=null){
			autoSaveTimer.cancel();
			// A cancelled Timer cannot be scheduled again, so the field is cleared to let
			// startAutoSaveTimer build a new one.
			autoSaveTimer = null;
		}
	}

	private PluginResult setAutoSaveInterval(JSONArray args, CallbackContext callbackContext) {
		try {
			// The interval arrives in seconds. For example, "30" becomes 30000 ms. If parsing
			// fails, the previous interval stays and OK is still returned.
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


	private boolean navigatedBack = false;
    private PluginResult initNavigatedBack(CallbackContext callbackContext){
    	navigatedBack = false;
		return new PluginResult(PluginResult.Status.OK, "Sucess");
    }
	// Deletes the autosaved temporary files (names starting with "~") in the given directory
	private PluginResult deleteAutoSavedFiles(String dirPath){
		// The path is relative to the app documents folder. If the directory is missing, listFiles
		// returns null. The resulting exception is caught, and OK is still returned.
		File file = new File(getAppDocsPath()+"/"+dirPath);
		try {
			File[] listFiles = file.listFiles();
			for (int i = 0; i < listFiles.length; ++i) {
				if (listFiles[i].isFile()) {
					// Only top-level files whose names start with "~" are removed. Subdirectories
					// are left alone, and failed deletes are ignored.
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
	private PluginResult reinitEntries(JSONArray args, CallbackContext callbackContext) {
		if(offlineHtmlUrls!=null){
			offlineHtmlUrls.clear();
		}
		return new PluginResult(PluginResult.Status.OK, "Reinitialize entries");
	}
	public PluginResult reinitCache(CallbackContext callbackContext){
		if(dbHandler.reInitDB()) {
			return new PluginResult(PluginResult.Status.OK, "cleared browser cache");
		} else {
            return new PluginResult(PluginResult.Status.ERROR, "Failed to clear browser cache");
        }
	}

	public PluginResult clearFormCache(JSONArray args, CallbackContext callbackContext){
		try {
			String formUrl = args.getString(0);
			String guideValFile = args.getString(1);
			String guideAttachmentMapFile = args.getString(2);
			// The arguments are the form URL, the guide value file and the attachment map file, in
			// that order.
			if(dbHandler.removeEntry(formUrl, guideValFile, guideAttachmentMapFile)){
				return new PluginResult(PluginResult.Status.OK, "Cleared form from Cache and Disk");
			}else{
				return new PluginResult(PluginResult.Status.ERROR, "Failed to clear the task form from cache.");
			}
		} catch (JSONException e) {
			return new PluginResult(PluginResult.Status.ERROR, "Failed to clear the task form from cache.");
		}
	}
	
	private void onFormCached(CallbackContext callbackContext, int eventType, String formUrl) {
		try {
			JSONObject result = new JSONObject();
			result.put("type", eventType);
			result.put("message", formUrl);
			sendUpdate(callbackContext, result, true);
		} catch (JSONException e) {}
	}

	private PluginResult closeFormView(JSONArray args, CallbackContext callbackContext){
		try {
			// Only the exact string "true" stops auto-save, clears the task's "~" files and
			// releases resources. Any other value only hides the views.
			final String shouldStopAutoSaveTimer = args.getString(0);
			cordova.getActivity().runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			    	if(shouldStopAutoSaveTimer.equals("true")){
			    		stopAutoSaveTimer();
			    		// This runs in the main Cordova page. Passing 0 there goes along with the
			    		// native timer having just been stopped.
			    		LCChildBrowser.this.webView.loadUrl("javascript: window.plugins.childBrowser.autoSaveTask('"+myTaskId+"', "+0+");");
			    		deleteAutoSavedFiles(myTaskId);
			    		
			    		releaseResources();
			    	}
			    	if(webview != null){
			    		// INVISIBLE keeps each view's layout space. The null checks cover views
			    		// that were never created for this form.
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
				    
				    InputMethodManager imm = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(cordova.getActivity().getCurrentFocus().getWindowToken(), 0);
			    }
			});
		} catch (JSONException e) {}
		// OK is returned before the queued UI work has run.
		return new PluginResult(PluginResult.Status.OK, "Close the form");
	}
	
    private PluginResult initiateFormPreValidation(JSONArray args, CallbackContext callbackContext){
    	try {
			JSONObject routeInfo = args.getJSONObject(0);
			// Every missing key falls back to "" (the template list to empty), so values from an
			// earlier call are always replaced.
			optionClickedGlobal = routeInfo.has("optionClicked")?routeInfo.getString("optionClicked"):"";
			stepNameGlobal = routeInfo.has("stepName")?routeInfo.getString("stepName"):"";
			JSONArray templateNameList = routeInfo.has("templateNameList")?routeInfo.getJSONArray("templateNameList"):new JSONArray();
			isDraftTemplate = routeInfo.has("isDraftTemplate")?routeInfo.getString("isDraftTemplate"):"";
			routeSelectedGlobal = routeInfo.has("routeSelected")?routeInfo.getString("routeSelected"):"";
			// The list is rebuilt on each call, so templates from a previous validation never
			// carry over.
			templateNameListGlobal = new ArrayList<String>();
			final int length = templateNameList.length();
			for(int i=0; i<length; i++){
				templateNameListGlobal.add(templateNameList.getString(i));
			}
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
				    
				    // This runs after the views are shown again, and on the UI thread, like the
				    // auto-save path.
				    myBrowserClient.onDoneClick();
			    }
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	// The result is sent at once, before the queued UI work runs, even if parsing failed.
    	return new PluginResult(PluginResult.Status.OK, "Close the form");
    }
	
	private static LCChildBrowser lcchildBrowser = new LCChildBrowser();
}
