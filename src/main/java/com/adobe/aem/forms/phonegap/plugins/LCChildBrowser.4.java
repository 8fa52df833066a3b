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
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

// Loads a page or attachment into a web view, builds the toolbar, form filter and dialog around it,
// and injects the scripts for each form type.
public class LCChildBrowser extends CordovaPlugin {
    private WebView webview;
    private WebView attachmentWebview;
    private Dialog dialog;
    private TextView titleBar;
    private ImageButton doneButton;
    private String myTaskId;
    private String formType;
    private ArrayList<String> searchList;
    private ArrayList<String> currentList;
    private ArrayList<String> currentListIds;
    private ArrayList<String> SearchListIds;
    private boolean hideToolBar;
    private boolean isAttachment = false;
    private boolean isForm = false;
    private String myFormDom = null;
    private String myFileAttachmentMap = null;
    private TextView formTitle;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton downButton;
    private JSONObject listOfForms;
    private JSONObject listOfFormTitles;
    private LinearLayout topBar;
    private RelativeLayout.LayoutParams params;
    EditText filterText;
    ListView listView;
    CustomAdapter adapter;
    private ImageView overlayImage;

    private final ChildBrowserClient myBrowserClient = new ChildBrowserClient();
    private boolean serverReachable = false;
    public LCSQLiteDBHandler dbHandler;

    private boolean navigatedBack=false;
    private static String FORM_SET = "FormSetTaskForm";
    private static String ADAPTIVE_FORM = "AdaptiveTaskForm";
    private static String MOBILE_FORM = "NewHtmlTaskForm";
    public static final Uri CONTENT_URI = Uri.parse("content://com.adobe.aem.forms.common/");
    private int pressedStateColor=Color.argb(38, 255, 255, 255);
	private boolean isListVisible;
    private String mCameraPhotoPath = null;
    private Uri mCameraPhotoUri = null;
    private Uri mCapturedImageURI = null;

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
        URL u = null;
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
                u = new URL(url);
            } catch (MalformedURLException e) {
               // Nothing to do
            }
            queryFormDomFileName(true);
        }
        final String baseUrl = getBaseUrlFromUrl(u);
        Runnable runnable = new Runnable() {
            public void run() {
                float scale = cordova.getActivity().getResources().getDisplayMetrics().density;
                if (isAttachment) {
                    dialog = new Dialog(cordova.getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.webview_layout);
                    attachmentWebview= (WebView)dialog.findViewById(R.id.webView);
                    titleBar=(TextView)dialog.findViewById(R.id.titleBar);
                    if(title!=null) {
                        titleBar.setText(title);
                    }
                    WebSettings settings = attachmentWebview.getSettings();
                    settings.setBuiltInZoomControls(true);
                    settings.setDisplayZoomControls(false);
                    settings.setUseWideViewPort(true);
                    settings.setLoadWithOverviewMode(true);

                    doneButton = (ImageButton) dialog.findViewById(R.id.doneButton);

                    doneButton.getBackground().clearColorFilter();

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
                if (!isAttachment && (formTypeString.equals(FORM_SET) || (formTypeString.equals(ADAPTIVE_FORM)) && Boolean.parseBoolean(hideString))){
                    webview=new WebView(cordova.getActivity());
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(0, (int) (98*scale + 0.5f), 0, (int) (50*scale + 0.5f));
                    webview.setLayoutParams(params);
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
                    params.setMargins(0, (int) (52*scale + 0.5f), (int) (72*scale + 0.5f), 0);
                    backButton.setLayoutParams(params);
                    Bitmap icon = BitmapFactory.decodeResource(cordova.getActivity().getResources(), R.drawable.leftarrow);
                    Bitmap scaledicon=Bitmap.createScaledBitmap(icon, (int) (24*scale + 0.5f), (int) (24*scale + 0.5f), true);
                    backButton.setImageBitmap(scaledicon);
                    backButton.setBackgroundColor(Color.parseColor("#1e1e1e"));
                    MainActivity.view.addView(backButton);

                    backButton.getBackground().clearColorFilter();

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
                    Bitmap icon1 = BitmapFactory.decodeResource(cordova.getActivity().getResources(), R.drawable.rightarrow);
                    Bitmap scaledicon1=Bitmap.createScaledBitmap(icon1, (int) (24*scale + 0.5f), (int) (24*scale + 0.5f), true);
                    forwardButton.setImageBitmap(scaledicon1);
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
                        params.setMargins((int) (10*scale + 0.5f), (int) (52*scale + 0.5f), 0, 0);
                        filterText.setLayoutParams(params);
                        filterText.setMaxLines(1);
                        filterText.setTextSize(15);
                        filterText.setBackground(getBackgroundColor());
                        MainActivity.view.addView(filterText);

                        listView=new ListView(cordova.getActivity());
                        if(cordova.getActivity().getResources().getBoolean(R.bool.isTablet))
                            params = new RelativeLayout.LayoutParams((int) (300*scale + 0.5f), (int) (1*scale + 0.5f));
                        else
                            params = new RelativeLayout.LayoutParams((int) (164*scale + 0.5f), (int) (1*scale + 0.5f));
                        params.setMargins((int) (11*scale + 0.5f), (int) (97*scale + 0.5f), 0, 0);
                        listView.setLayoutParams(params);
                        listView.setDivider(null);
                        listView.setDividerHeight(0);
                        MainActivity.view.addView(listView);
                        overlayImage = new ImageView(cordova.getActivity());
                        overlayImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                        overlayImage.setX(920f);//parent view x
                        overlayImage.setY(85f);//parent view y
                        overlayImage.setLayoutParams(new RelativeLayout.LayoutParams(350, 60));//width,height
                        overlayImage.setBackgroundResource(R.drawable.menuitemlastoverlay);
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

                        TextWatcher textWatcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                if(s.length()>0) {
                                    if(currentList!=null && currentListIds!=null && currentListIds.size()!=0)
                                    {
                                        if (searchList!=null){
                                            searchList.clear();
                                            SearchListIds.clear();
                                        }
                                        for(int i=0;i<currentList.size();i++){
                                            if (currentList.get(i).toLowerCase().contains(s.toString().toLowerCase())){
                                                searchList.add(currentList.get(i));
                                                SearchListIds.add(currentListIds.get(i));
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
                                    if(currentList!=null) {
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

                        filterText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                webview.loadUrl("javascript:var eligibleforms=window.formsetBridge.getAllEligibleForms();window.fb.setAllEligibleForms(''+eligibleforms);");
                            }
                        });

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
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                            {
                                String clickedItemText=(String) listView.getItemAtPosition(position);
                                listView.setVisibility(View.INVISIBLE);
                                overlayImage.setVisibility(View.INVISIBLE);
								isListVisible = false;
                                imm.hideSoftInputFromWindow(cordova.getActivity().getCurrentFocus().getWindowToken(), 0);
                                disableNavButtons();
                                myBrowserClient.JumpForm(SearchListIds.get(position));
                                filterText.setText(clickedItemText);
                            }
                        });
                        downButton = new ImageButton(cordova.getActivity());
                        downButton.setId(R.id.downButton);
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
                        Bitmap icon2 = BitmapFactory.decodeResource(cordova.getActivity().getResources(), R.drawable.ddchevron);
                        Bitmap scaledicon2 = Bitmap.createScaledBitmap(icon2, (int) (12*scale + 0.5f), (int) (12*scale + 0.5f), true);
                        downButton.setImageBitmap(scaledicon2);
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
                    disableNavButtons();
                }
                else if (!isAttachment){
                    if (navigatedBack == true) return;
                    webview=new WebView(cordova.getActivity());
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(0, (int) (44*scale + 0.5f), 0, (int) (50*scale + 0.5f));
                    webview.setLayoutParams(params);
                    MainActivity.view.addView(webview);
                }
                final String script;
                CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
                WebSettings settings = webview.getSettings();
                String userAgent = settings.getUserAgentString();
                String userAgentToken = "Forms-Mobile";
                userAgent = userAgentToken + " " + userAgent;
                settings.setUserAgentString(userAgent);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
                settings.setGeolocationDatabasePath(cordova.getActivity().getApplicationContext().getDir("database", 0).getPath());
                if(!isAttachment){
                    settings.setJavaScriptEnabled(true);
                    settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    settings.setAllowFileAccess(true);
                }
                webview.addJavascriptInterface(new FormDomHandler(cordova.getActivity()), "fb");
                myBrowserClient.resetBrowserCleint();
                webview.setWebViewClient( myBrowserClient);
                webview.setWebChromeClient(new WebChromeClient() {

                    private JsResult myResult;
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
                                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                                ((MainActivity)cordova.getActivity()).setmCameraPhotoPath(mCameraPhotoPath);
                                mCameraPhotoUri = FileProvider.getUriForFile(((MainActivity)cordova.getActivity()),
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

                    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType){
                        ((MainActivity)cordova.getActivity()).setUploadmessage(uploadMsg);
                        File imageStorageDir = null;
                            try {
                                imageStorageDir = createImageFile();
                            } catch (IOException e) {
                            }

                        mCapturedImageURI = FileProvider.getUriForFile(((MainActivity)cordova.getActivity()),
                                cordova.getActivity ().getPackageName() + ".provider", imageStorageDir);

                        // Camera capture image intent
                        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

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
                    public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                        myResult = result;

                        AlertDialog.Builder builder = new AlertDialog.Builder((MainActivity)cordova.getActivity(), 5)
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

                    @Override
                    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                            callback.invoke(origin, true, false);
                        }
                    });

                if(!isAttachment){
                    if(formTypeString.equals(MOBILE_FORM)) {

                        String restoreFunctionCall = "";
                        if(myFormDom != null){
                            String saveDataAsTemplate = "window.fb.logData('Form State loaded successfully.');";
                            String  errorCallback = "window.fb.logData('Failed to restore previous form state');";
                            String jsFunction = "window.formBridge.restoreFormState({success: function(){%s},error: function(obj){%s},base64FormState: '%s'});";
                            restoreFunctionCall = String.format(jsFunction, saveDataAsTemplate, errorCallback, myFormDom);
                        }
                        String contextProperty ="";
                        if(isForm){
                            contextProperty  = "window.formBridge.customContextProperty('mfDraftId','"+myTaskId+"');";
                        }

                        script = "window.addEventListener('FormBridgeInitialized',function() {"+contextProperty+""+restoreFunctionCall+"window.$(window).on('xfaFirstPgLayoutComplete',function() {window.fb.logData('Page Finished');});window.fb.logData('Form Bridge initialzed');},false);";
                    } else if (formTypeString.equals(ADAPTIVE_FORM)){
                        final String emitterScript = "(function () {var AFAJSonHtmlEmitter = function () {this.jsonhtmlcontext = null;this.jsonhtmlsuccessHandler = null;this.jsonhtmlerrorHandler = null;this.jsonhtmlcompleteHandler = null;this.multipletemplatejson = "+readMultipleTemplateJson()+";this.getHtmlJson = function (options) {this.jsonhtmlsuccessHandler = options.success;this.jsonhtmlerrorHandler = options.error;this.jsonhtmlcompleteHandler = options.complete;window.externalizedPath = options.path + '?wcmmode=disabled&guidePath='+encodeURIComponent(window.guideBridge.getGuidePath())+'&templateId='+options.templateId + '&fetchJSON=true&fetchHTML=true';window.fb.getHtmlJson(window.externalizedPath);};this.getMultipleTemplateJson = function (options) {var jsonreturn={},list = options.listOfTemplateIds;for(var templateId in list) {jsonreturn[list[templateId]] = this.multipletemplatejson[list[templateId]];}options.success(jsonreturn);};};window.jsonhtmlemitter = new AFAJSonHtmlEmitter();if(typeof window.guideBridge.registerPanelProvider === 'function') {window.guideBridge.registerPanelProvider(window.jsonhtmlemitter);}}());";

                        // JS script that reads attachment data in the page and passes it to the app for saving
                        final String uploaderScript;
                        final String imagePreviewScript;
                        if (isForm) {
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
                                    "window.allfileelement = this.fileMap[context.fileUrl];" +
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
                                    "propertyObject._getUrl = options._getUrl;" +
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
                        if(myFormDom != null){
                            String filemap = "";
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
                        String formProviderString = "";
                        try{
                            InputStream isProvider = cordova.getActivity().getAssets().open("www/js/runtime/mwsformprovider.js");
                            int size = isProvider.available();
                            byte[] bufferProvider = new byte[size];
                            isProvider.read(bufferProvider);
                            isProvider.close();
                            formProviderString = Base64.encodeToString(bufferProvider, Base64.NO_WRAP);
                        }catch(Exception e){}
                        String restoreFunctionCall = "";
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
                            } catch (android.content.ActivityNotFoundException e) {

                            }
                        }

                }else {
                    myBrowserClient.setTimeoutValue(250000);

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
                            String finalHTML=separatedHTML[0]+stringToAppendTo+stringToAppend+separatedHTML[1];
                            for(int index=2;index<separatedHTML.length;index++)
                            {
                                finalHTML+=stringToAppendTo+separatedHTML[index];
                            }
                            if (navigatedBack == true) return;
                            webview.loadDataWithBaseURL(baseUrl,finalHTML,  "text/html", "utf-8", "about:blank");

                        }
                        catch(IOException e)
                        {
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
}
