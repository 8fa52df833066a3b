package com.adobe.aem.forms.phonegap.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.adobe.aem.forms.R;
import com.adobe.aem.forms.common.LCSQLiteDBHandler;
import com.adobe.aem.forms.common.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.PatternSyntaxException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that shows task forms and caches forms and their manifest resources under the
 * app's files directory for offline use.
 */
public class LCChildBrowser extends CordovaPlugin {
	
	/**
	 * Result codes of the caching methods; FORM_CACHED_FAILED stays the result whenever a step
	 * fails or throws.
	 */
	public static int FORM_CACHED_EVENT = 3;
	public static int FORM_CACHED_FAILED = 4;
	
	/**
	 * Timeouts in milliseconds: 10 s to connect and 180 s to read, used by every download in this
	 * class.
	 */
	private static int CONNECTION_TIMEOUT = 10*1000;
	private static int READ_TIMEOUT = 180*1000;
	
	private static String FORM_SET = "FormSetTaskForm";
	private static String ADAPTIVE_FORM = "AdaptiveTaskForm";
	
	public LCSQLiteDBHandler dbHandler;
	


	private LinearLayout topBar;
	private WebView webview;
	private ImageButton backButton;
	private ImageButton forwardButton;
	private ImageButton downButton;
	private TextView formTitle;
	private ImageView overlayImage;
	private String formType;
	
	private Boolean isCommentAllowed = false;
	EditText filterText;
	ListView listView;
	
	private CallbackContext browserCallbackContext = null;

	private boolean isAttachment = false;
	private boolean isForm = false;
	private boolean isWorkFlowItemTask = false;
	private boolean isReadOnlyForm = false;
	
	private String myAppDocsPath;
	private String myTaskId;
	
	private  CacheManager formsMgr;
	/**
	 * Maps an offline manifest path key to the local file listing that form's cached resources,
	 * one per line.
	 */
	private  HashMap<String, String> offlineHtmlUrls;
	
	private boolean navigatedBack = false;
	
	
	private void showCloseConfirmationDialog(final CallbackContext callbackContext)
	{
		try{
			final JSONObject obj = new JSONObject();
			// The dialog is built on the calling thread but shown on the UI thread below. It is
			// not cancelable, so the callback only ever gets type 0 or type 2.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this.cordova.getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

			builder.setTitle(this.cordova.getActivity().getResources().getString(R.string.confirm_operation));
			builder.setMessage(this.cordova.getActivity().getResources().getString(R.string.discard_task));
			builder.setCancelable(false);
			builder.setNegativeButton(this.cordova.getActivity().getResources().getString(R.string.confirm_continue),
					new DialogInterface.OnClickListener() {
						// Continue discards the task: every view is hidden, type 0 is sent, then
						// resources are released.
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							try {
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
								// Assumes a focused view exists; getCurrentFocus() returns null
								// when nothing has focus.
								inputMgr.hideSoftInputFromWindow(LCChildBrowser.this.cordova.getActivity().getCurrentFocus()
										.getWindowToken(), 0);
								
								sendUpdate(callbackContext, obj,true);
								releaseResources();
								
								
							} catch (JSONException e) {

								e.printStackTrace();
							}
						}
					});
			builder.setNeutralButton(this.cordova.getActivity().getResources().getString(R.string.confirm_cancel),
					new DialogInterface.OnClickListener() {
						// Cancel keeps the task open and only reports type 2.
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
	 * Reads the resource list of a manifest, from the network if no local list is known for
	 * filePath, else from that list. Returns whatever was read before an I/O error, so an empty
	 * list means nothing could be read.
	 */
	public ArrayList<String> cacheManifestResources(String filePath, String appUrl, boolean isNewlyInsertedEntry, boolean forceCache) {
		
		ArrayList<String> resources = new ArrayList<String>();
		try {
			String manifestFileCachePath = offlineHtmlUrls.get(filePath);
			if (manifestFileCachePath == null) {
				URL url = new URL(appUrl + filePath);
				URLConnection connection = url.openConnection();
				String cookie = CookieManager.getInstance().getCookie(appUrl + filePath);
				connection.setRequestProperty("Cookie", cookie);
				connection.setRequestProperty("Accept-Language", Utils.getDeviceLanguage());
				connection.setConnectTimeout(CONNECTION_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String inputLine;
			
				while ((inputLine = br.readLine()) != null) {
					// Header and "#" comment lines are kept verbatim. Every other line is prefixed
					// with appUrl without checking whether it is already absolute.
					if(inputLine.indexOf("CACHE MANIFEST") != -1 || inputLine.startsWith("#")){
						resources.add(inputLine);
					}
					else{
						resources.add(appUrl + inputLine);
					}
				}
				br.close();
				formsMgr.cacheManifestResources(resources, cordova.getActivity(),dbHandler,isNewlyInsertedEntry,forceCache);
			} else {
	           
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
	 * Downloads one panel file and always overwrites its cached copy, unlike cacheUrl.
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
			FileOutputStream os = new FileOutputStream(new File(filePath));
			int len=0;
			byte[] buffer = new byte[1024];
			while((len=inputStream.read(buffer))>0) {
				os.write(buffer,0,len);
			}
			os.close();
			inputStream.close();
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

	/**
	 * url may carry "\n#lastModifiedTime:..." lines. The database key is the full string, so a new
	 * modified time gives a new entry while the file stays keyed by the first line.
	 */
	public int cacheUrl(String url, String formType, String offlineHtmlPathKey,ArrayList<String> resourcesUrls, boolean forceCache, boolean isNewlyInsertedEntry) {
		int result = FORM_CACHED_FAILED;
		String[] urlParts = url.split("\n");
		// the entry key keeps the appended lines, the download uses only the first one
		String baseUrl = urlParts[0];
		
		
		try {
			// Already downloaded and not forced: only a reference entry without a path is added,
			// and the existing resources list is reused.
			if(dbHandler.isEntryAvailable(baseUrl) && !forceCache){
				if(dbHandler.insertEntry(url,null,isNewlyInsertedEntry)){
					if(offlineHtmlUrls.get(offlineHtmlPathKey) == null){
						String filePath = dbHandler.getFilePath(baseUrl);
						if(filePath != null){
							// Resource lists sit next to the cached file, e.g.
							// ".../lcforms/1700000000000_cachedResources".
							String cacheResourcesPath = filePath+"_cachedResources";
							offlineHtmlUrls.put(offlineHtmlPathKey, cacheResourcesPath);
						}
						
					}
					result = FORM_CACHED_EVENT;
				}
			}else{
				URL url1 = new URL(baseUrl);
				URLConnection connection = url1.openConnection();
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
				boolean writeToFile = true;
				File file = new File(filePath);
				// Unless forced, an existing file is kept and the stream just opened is left
				// unread.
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
							// A newline is written before every entry except the first, so the
							// list reads back line by line in cacheManifestResources and
							// processManifestFileEntry.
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
	 * Caches a form, its manifest resources, and its child forms or panels, then always reports
	 * through onFormCached, even after an exception.
	 */
	private void processManifestFileEntry(String url, CallbackContext callbackContext, String formType, String jsonListOfForms, String forceCache) {
		ArrayList<String> resourcesUrls = new ArrayList<String>();
		String syncStatus = "Failed to cached the form";
		boolean isNewlyInsertedEntry = false;
		int result = FORM_CACHED_FAILED;
		// A forceCache of "true" forces a download. Otherwise a download is forced only if the
		// database says the modified time needs a sync.
		boolean invokeOnce = forceCache.contentEquals("true");
		try {
			// In case of formset workflow task add only the url without the dataRef part to db
			if(formType.equals(FORM_SET) && url.indexOf("dataRef") != -1){
				// The "- 1" also drops the separator before dataRef, e.g. "/f.html?dataRef=x"
				// becomes "/f.html".
				url = url.substring(0,url.indexOf("dataRef") - 1);
			}
			
			URL url1 = new URL(url);
			String appUrl = url1.getProtocol() + "://" + url1.getAuthority();
			// A reference count of zero or less marks a form seen for the first time.
			if(dbHandler.getRefCount(url) <= 0){
				 isNewlyInsertedEntry = true;
			}
			
			String filePath = url1.getPath();
			String filePathWithoutExt = filePath.substring(0, filePath.lastIndexOf("."));
			String filePathExt = filePath.substring(filePath.lastIndexOf("."));
			String query = url1.getQuery();
			// Example: "/content/forms/f.html?a=1" gives the key
			// "/content/forms/f.offline.html?a=1".
			String offlineHtmlPathKey = filePathWithoutExt+".offline"+filePathExt;
			if(query != null && !query.isEmpty()){
				query = "?"+query;
				offlineHtmlPathKey = offlineHtmlPathKey+query;
			}
			// in case of data ref present extract only absolute path to be used as the offlineHtmlPathKey
			if(offlineHtmlPathKey.indexOf("dataRef") != -1){
				offlineHtmlPathKey = offlineHtmlPathKey.substring(0, offlineHtmlPathKey.indexOf("dataRef") - 1);
			}
			String manifestFileCachePath = offlineHtmlUrls.get(offlineHtmlPathKey);
			// cache entry key of the form, extended by the form's last modified time
			String cacheKey = url;
			// No local list yet, so the manifest is fetched from the server.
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
					// This compares the untrimmed line, so a header or comment with leading spaces
					// is handled as a URL.
					if (inputLine.equals("CACHE MANIFEST") || inputLine.startsWith("#")) {
						resourcesUrls.add(inputLine);
					} else {
						try{
							URI uri = new URI(inputLine);
							// Absolute entries are kept as they are; relative ones get the scheme
							// and authority of the form. Entries that are not valid URIs are
							// dropped.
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
					// The modified-time line also starts with "#", so it is stored with the
					// resources and can be found again when the list is read back from its file.
					if(inputLine.indexOf("formLastModifiedTime") != -1){
						// append the form's last modified time to the cache entry key
						cacheKey = cacheKey+"\n#lastModifiedTime:"+(inputLine.split(":"))[1];
						// Once a sync is found to be required it stays required; the database is
						// only asked while the flag is false.
						if(!invokeOnce){
							invokeOnce = dbHandler.isSyncRequired(cacheKey);
						}
					}
				}
				br.close();
				
				formsMgr.cacheManifestResources(resourcesUrls, cordova.getActivity(),dbHandler,isNewlyInsertedEntry,false);
			} else {
	           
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
			
			// The parent form is always recorded as a new reference.
			result = cacheUrl(cacheKey, formType, offlineHtmlPathKey, resourcesUrls, invokeOnce,true);
			
			if(result == FORM_CACHED_EVENT){
				 syncStatus = "Successfully cached the form";
			
				// Each child form of a form set is cached the same way. The first failure stops
				// the loop and becomes the result.
				if(formType.equals(FORM_SET)){
					JSONObject jsonObject = new JSONObject(jsonListOfForms);
					Iterator<?> keys = jsonObject.keys();
					while(keys.hasNext()){
						String key = (String)keys.next();
						url1 = new URL(jsonObject.getString(key));
						url = jsonObject.getString(key);
						filePath = url1.getPath();
						filePathWithoutExt = filePath.substring(0, filePath.lastIndexOf("."));
						filePathExt = filePath.substring(filePath.lastIndexOf("."));
						query = url1.getQuery();
						// A null query adds nothing, a non-empty one adds "?query", and an empty
						// one stays empty.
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
						invokeOnce = false;
						// Manifest resources has to be cached only for a new url
						boolean isNewlyInsertedFormEntry = false;
						if(dbHandler.getRefCount(key) <= 0){
							 isNewlyInsertedFormEntry = true;
						}
						resourcesUrls = cacheManifestResources(offlineHtmlPathKey, appUrl,isNewlyInsertedFormEntry,false);
						for(String resourceUrl : resourcesUrls){
							if(resourceUrl.indexOf("formLastModifiedTime") != -1){
								url = url+"\n#lastModifiedTime:"+(resourceUrl.split(":"))[1];
								invokeOnce = dbHandler.isSyncRequired(url);
								break;
							}
						}
						// Children pass the parent's isNewlyInsertedEntry, not their own flag.
						result = cacheUrl(url, formType, offlineHtmlPathKey, resourcesUrls, invokeOnce,isNewlyInsertedEntry);
						if(result == FORM_CACHED_FAILED){
							break;
						}
					}
				}else if(formType.equals(ADAPTIVE_FORM) && jsonListOfForms != null && jsonListOfForms.length() > 0){
					JSONObject jsonObject = new JSONObject(jsonListOfForms);
					Iterator<String> panels = jsonObject.keys();
					while(panels.hasNext()){
						// Each panel file is fetched with the cookies of the form URL.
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
		
		onFormCached(callbackContext, result, syncStatus);
	}
	
	/**
	 * Returns NO_RESULT with keepCallback so the same callback can receive the caching result
	 * later from the background task.
	 */
	private PluginResult cacheForm(final JSONArray args, final CallbackContext callbackContext) {
		
		PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT,"Caching form resources on separate thread.");
		pluginResult.setKeepCallback(true);
		try {
			final String url = args.getString(0);
			final String formType = args.getString(1);
			final String jsonListOfForms = args.getString(2);
			final String forceCache = args.getString(3);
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
	
	
	
	/**
	 * Copies a picked file into tempData/<taskId> under a unique name. On any failure it returns
	 * the input URI unchanged.
	 */
	private String copyFileToTempDataFolder(String sourceFileUri) {
		String sourceLocalPath = sourceFileUri;
		
		try {
			sourceFileUri = sourceFileUri.replace("file://", "");
			
			InputStream inputStream = new FileInputStream(sourceFileUri);
			// The time prefix keeps repeated uploads of the same file name apart.
			String filePrefix = "fileupload"+System.currentTimeMillis();
			String fileName = sourceFileUri.substring(sourceFileUri.lastIndexOf("/")+1);
			int bytesRead;
			byte[] buffer = new byte[1024];
			String tempLocalDir = "tempData"+File.separator+this.myTaskId;
			File tempDataDir = new File(myAppDocsPath + File.separator + tempLocalDir);
			// Rejects a task id that would resolve outside tempData, e.g. one containing "..".
			boolean insideTempData = isInsideFolder(tempDataDir, new File(myAppDocsPath + File.separator + "tempData"));
			// mkdirs() returns false when the folder already exists, hence the isDirectory() check
			// below.
			boolean dirCreated = insideTempData && tempDataDir.mkdirs();
			if (insideTempData && (dirCreated || tempDataDir.isDirectory())) {
				OutputStream output = new FileOutputStream(tempDataDir + File.separator +filePrefix+ fileName);
				while((bytesRead = inputStream.read(buffer)) != -1) {
					output.write(buffer,0,bytesRead);
				}
				output.close();
				sourceLocalPath = "appPath:///"+tempLocalDir + File.separator + filePrefix + fileName;
			}
			inputStream.close();
		} catch (IOException e) {
		}
		return sourceLocalPath;
	}
	
	/**
	 * Compares canonical paths. The separator suffix stops a sibling such as "tempDataX" from
	 * matching "tempData".
	 */
	private static boolean isInsideFolder(File file, File folder) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(folderPath) || filePath.startsWith(folderPath + File.separator);
	}
	
	private PluginResult moveCapturedImage(final String sourceFileUri) {
		
		String destinationPath = copyFileToTempDataFolder(sourceFileUri);
		// ERROR is only returned if the JSON cannot be built. A failed copy still gives OK with
		// the original URI.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
		
		try {
			JSONObject res = new JSONObject();
			res.put("localPersistenceFilePath", destinationPath);
			pluginResult = new PluginResult(PluginResult.Status.OK, res);
		} catch (JSONException e) {
		}
		return pluginResult;
	}

	private PluginResult showWebPageHandler(JSONObject obj, String url,CallbackContext callbackContext) {
		try {
			String formURL=null;
			String taskId = null;
			String taskFormType = null;
			String hideToolbar = null;
			String listOfForms = null;
			String listOfTitles = null;
			// These flags arrive as strings; any value other than "true" or "false" leaves the
			// current field unchanged.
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
			
			// Unlike the other flags, this one resets to false when absent.
			if(obj.has("isCommentAllowed")) {
				isCommentAllowed = obj.getBoolean("isCommentAllowed");
			} else {
				isCommentAllowed = false;
			}
			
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
			browserCallbackContext = callbackContext;
			// Attachments keep dataRef; form-set task URLs lose it the same way as in
			// processManifestFileEntry.
			if(!isAttachment && (taskFormType.equals(FORM_SET) && formURL.indexOf("dataRef") != -1)){
				// in case of formset task type strip the dataRef part
				// else let the url with dataRef be passed on to the native implementation.
				formURL = formURL.substring(0, formURL.indexOf("dataRef") -1);
			}

			String setStatus = showWebPage(formURL,taskId, url,taskFormType,hideToolbar,listOfForms,listOfTitles,this.isForm);
			// A non-empty status is an error message and ends the callback. An empty status keeps
			// the callback open for later browser events.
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
			// The callback is stored even on a parse error, replacing any earlier browser
			// callback.
			browserCallbackContext = callbackContext;
			PluginResult result =  new PluginResult(cbStatus, "");
			
			return result;
		}
	}

}
