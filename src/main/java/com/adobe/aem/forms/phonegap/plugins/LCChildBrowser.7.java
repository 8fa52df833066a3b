package com.adobe.aem.forms.phonegap.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import com.adobe.aem.forms.R;
import com.adobe.aem.forms.common.CustomAdapter;
import com.adobe.aem.forms.common.LCSQLiteDBHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class LCChildBrowser extends CordovaPlugin {

public LCSQLiteDBHandler dbHandler;
	
	ListView listView;
	EditText filterText;
	CustomAdapter adapter;
	private String serverUrl;
	private String myTaskId;
	private String formType;
	private JSONObject listOfFormTitles;
	private ArrayList<String> currentList;
	private ArrayList<String> searchList;
	private ArrayList<String> currentListIds;
	private ArrayList<String> SearchListIds;
	private boolean isListVisible;
	private static String FORM_SET ="FormSetTaskForm";
	private WebView webview;
	
	private ImageView overlayImage;
	private ImageButton backButton;
	private ImageButton forwardButton;
	private ImageButton downButton;
			
	private boolean isAttachment=false;
	
	final class FormDomHandler {
		private String formStateJson;
		private String htmlJsonData;
		
		ArrayList<String> attachmentFileNameArray = new ArrayList<String>();
		ArrayList<String> attachmentFilePathArray = new ArrayList<String>();
		String previewAttachmentFilePath = "";
		ArrayList<String> mimeTypeArray = new ArrayList<String>();
		
		private Context myContext;
		
		@JavascriptInterface
		public void getFormStateJson(String formId) {
			String formJsonFilePath = getAppDocsPath() + "/" + myTaskId + "/" + formId +"prefillData.json";
			File file = new File(formJsonFilePath);
			if (file !=null && file.exists() && isWithin(new File(getAppDocsPath() + "/" + myTaskId), file)) {
				BufferedReader handle = null;
				try {
					handle = new BufferedReader( new FileReader(formJsonFilePath));
					StringBuilder contents = new StringBuilder();
					String line = null;
					while ((line = handle.readLine()) != null) 
					{
						contents.append(line);
					}
					handle.close();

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
		
		@JavascriptInterface
		public void saveFormStateJson(String formId,String formdata){
			String formUrl =  formId +"prefillData.json";
			String formJsonFilePath = getAppDocsPath() + "/" + myTaskId + "/" +formUrl;
			
			try
			{
				File file = new File(formJsonFilePath);
				if (!isWithin(new File(getAppDocsPath() + "/" + myTaskId), file)) {
					return;
				}
				FileOutputStream outputStream=new FileOutputStream(file);
				outputStream.write(formdata.getBytes("UTF-8"));
				outputStream.close();
			}
			catch(Exception e){
				
			}
		}
		
		private boolean isWithin(File baseDir, File target) {
			try {
				String base = baseDir.getCanonicalPath();
				String path = target.getCanonicalPath();
				return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
			} catch (IOException e) {
				return false;
			}
		}

		@JavascriptInterface
		public void getHtmlJson(String jsonUrl) {
			String url = serverUrl + jsonUrl;
			String htmlJsonFilePath = dbHandler.getFilePath(url);
			if (htmlJsonFilePath != null) {
				BufferedReader handle = null;
				try {
					handle = new BufferedReader(new FileReader(htmlJsonFilePath));
					StringBuilder contents = new StringBuilder();
					String line = null;
					while ((line = handle.readLine()) != null) {
						contents.append(line);
					}
					handle.close();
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
			} 
		}
		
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

		@JavascriptInterface
		public void showHidePreviousNextButtons(final String currentformNumber) {
			if( currentformNumber == null) return;
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (currentformNumber.equals("1")) {
						backButton.setAlpha(0.5f);
						backButton.setClickable(false);
						backButton.setEnabled(false);
					} else {
						backButton.setAlpha(1.0f);
						backButton.setEnabled(true);
						backButton.setClickable(true);
					}
					if (Integer.parseInt(currentformNumber) == listOfFormTitles.length()) {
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

		@JavascriptInterface
		public void showAlert(final String formNavigate ,final String formNumber) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(myContext, 5);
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

		@JavascriptInterface
		public void showAlertForNoMoreForms() {
			AlertDialog.Builder dialog = new AlertDialog.Builder(myContext, 5);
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

		@JavascriptInterface
		public void showAlertForFieldAttachmentError() {
			AlertDialog.Builder dialog = new AlertDialog.Builder(myContext, 5);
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

		@JavascriptInterface
		public void setAllEligibleForms(String formIds) {
			if( formIds != null) {
				ArrayList<String> list = new ArrayList<String>(Arrays.asList(formIds.split(",")));
				searchList = new ArrayList<String>();
				currentList = new ArrayList<String>();
				currentListIds = new ArrayList<String>(list);
				SearchListIds = new ArrayList<String>(list);
				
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


		@JavascriptInterface
		public void logData(String message) {
		}
		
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
						webView.loadUrl("javascript: window.plugins.childBrowser.showFieldLevelAttachment('"
                                   	+ previewAttachmentFilePath + "');");
					}
				});
			} else {
                String url = attachmentFilePath;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				cordova.getActivity().startActivity(intent);
			}
		} 
		
		@JavascriptInterface
		public void saveAttachmentData(String attachmentCount, String fileData, String attachmentTitle, String attachmentMimeType, String isMultiple) { 
		   String[] attachmentFileDataSplit = fileData.split(",");
		   String data = attachmentFileDataSplit[1]; 
		   String basePath = null;
		   basePath = getAppDocsPath();
		   FileOutputStream out = null;
		   File wallpaperDirectory = null;
		   File file = null;
		   if(isMultiple.equals("true")) {
			  String folderPath = attachmentTitle.substring(0, attachmentTitle.lastIndexOf('/'));
			  String fileName = attachmentTitle.substring(attachmentTitle.lastIndexOf('/') + 1);
			  wallpaperDirectory = new File(basePath +"/tempData/" + myTaskId + "/" +folderPath);
			  file = new File(wallpaperDirectory, fileName);
			  if (!isWithin(new File(basePath +"/tempData/" + myTaskId), file)) {
				  showAlertForFieldAttachmentError();
				  return;
			  }
			  attachmentFileNameArray.add(attachmentTitle);
			  String filePath = "appPath:///tempData/" + myTaskId + "/" +folderPath + "/" + fileName;
			  attachmentFilePathArray.add(filePath);
			  mimeTypeArray.add(attachmentMimeType);
		   } else {
			  wallpaperDirectory = new File(basePath +"/"+ myTaskId + "/tempData");
			  file = new File(wallpaperDirectory, attachmentTitle);
			  if (!isWithin(wallpaperDirectory, file)) {
				  showAlertForFieldAttachmentError();
				  return;
			  }
			  previewAttachmentFilePath = "appPath:///"+ myTaskId + "/tempData/" + attachmentTitle;
		   }
		   if (!wallpaperDirectory.mkdirs() && !wallpaperDirectory.isDirectory()) {
			  showAlertForFieldAttachmentError();
		   } else {
			  try {
				 out = new FileOutputStream(file);
				 byte[] decodedString = Base64.decode(data, Base64.DEFAULT);
				 try {
					out.write(decodedString);
					out.close();
					int expectedAttachmentCount = Integer.parseInt(attachmentCount);
					if(isMultiple.equals("true") && attachmentFilePathArray.size() == expectedAttachmentCount) {
						cordova.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String fileName = attachmentFileNameArray.toString();
								fileName = fileName.substring(1, fileName.length()-1);
								String filePath = attachmentFilePathArray.toString();
								filePath = filePath.substring(1, filePath.length()-1);
								String mimeType = mimeTypeArray.toString();
								mimeType = mimeType.substring(1, mimeType.length()-1);
								String myJavascript = "javascript: window.plugins.childBrowser.updateAttachmentsInFormJson('" + fileName + "','" + filePath + "','" + mimeType + "','" + myTaskId + "');";
								webView.loadUrl(myJavascript);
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
								webView.loadUrl("javascript: window.plugins.childBrowser.showFieldLevelAttachment('"
											+ previewAttachmentFilePath + "');");
							}
						});
					}
				  } 
				  catch (IOException e) {
					 e.printStackTrace();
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
