package com.next.vula;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import com.next.vula.templates.GeneralFeedSortable;
import com.next.vula.templates.GenericAttachment;
import com.rennevio.vulapackage.Login;
import com.rennevio.vulapackage.R;

import java.io.File;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.cookie.Cookie;

/**
 * Core Application activity underlying the Vula application. Once user is
 * authenticated, they can perform all things Sakai from here such as browse sites, tools, resources
 * and downloads and manage them. Also manages user state.
 *
 * @see Schedular, Login, GlobalManager, Download
 */
public class Main extends Activity implements View.OnClickListener{

    private ScrollView mainContentScroller;
    private LinearLayout mainContent;
    private GlobalManager globalManager;
    private Analytics analytics;
    private Schedular schedular;
    private int serverPDFLayout, altBGBackgroundColor;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == AppConstants.RESPONSE_CODE.TRADE_REFRESH.ordinal() && resultCode == RESULT_OK){
            clearAds();
            new LoadUCTTrade("*", "*",
                    globalManager.getUniversity().getUniversityNameShort()+"-"+globalManager.getUserCreds().getUserName(), "*",
                        "createEpoch", "desc", 0,false,true ).execute();
            ((Button)mainContent.findViewById(R.id.SaleMyAdsButton)).setText("Go Back");
            setTitle("My Ads", true);
            mainContent.findViewById(R.id.SaleMinor).setVisibility(View.GONE);
        }
        if(requestCode == AppConstants.RESPONSE_CODE.REMINDER.ordinal() && resultCode == RESULT_OK){
            new SetReminder(data.getExtras().getLong("epoch"), (GeneralFeedSortable)data.getSerializableExtra("feedItem"))
                    .execute();
        }
    }

    /**
     * Factory method for creating feature icons for menu items
     * @param roundedIcon Item to have a custom icon assigned to it
     */
    private void setMenuFeature(View roundedIcon){
        if(roundedIcon != null && roundedIcon.findViewById(R.id.TileIcon) != null){
            switch((AppConstants.MENU_FEATURE)roundedIcon.getTag()){
                case FEATURE_DOWNLOADS:
                    ((ImageView) roundedIcon.findViewById(R.id.TileIcon)).setImageResource(R.drawable.downloadicon_w);
                    break;
                case FEATURE_UCT_JAMMIE:
                    ((ImageView) roundedIcon.findViewById(R.id.TileIcon)).setImageResource(R.drawable.icon_shuttle_w);
                    break;
                case FEATURE_UCT_CALENDAR:
                    ((ImageView) roundedIcon.findViewById(R.id.TileIcon)).setImageResource(R.drawable.icon_calendar_w);
                    break;
                case FEATURE_UCT_RADIO:
                    ((ImageView) roundedIcon.findViewById(R.id.TileIcon)).setImageResource(R.drawable.uctradio_w);
                    break;
                case FEATURE_UCT_MAPS:
                    ((ImageView) roundedIcon.findViewById(R.id.TileIcon)).setImageResource(R.drawable.icon_map_w);
                    break;
                case FEATURE_UCT_VARSITY_NEWS:
                    ((ImageView) roundedIcon.findViewById(R.id.TileIcon)).setImageResource(R.drawable.icon_news_w);
                    break;
                case FEATURE_UCT_TRADE:
                    ((ImageView) roundedIcon.findViewById(R.id.TileIcon)).setImageResource(R.drawable.icon_trade_w);
                    break;
            }
        }
    }

    /**
     * Create and insert new Server PDF to Main container using custom layout
     * No error checking is enabled, there is an assumption that only valid parameters are supplied
     * @param pdfTitle Title of the document - nullable
     * @param pdfSubtitle Subtitle of theh document - nullable
     * @param pdfURL Source URL to the PDF
     * @param folderName Folder the attachment is stored under
     * @param alternate Indicates background should be highlighted
     * @return returns the inserted RelativeLayout object
     */
    private RelativeLayout createAndInsertServerPDF(String pdfTitle, String pdfSubtitle, String pdfURL,
                                  String folderName, boolean alternate){
        RelativeLayout mainLayout = (RelativeLayout)LayoutInflater.from(this)
                .inflate(serverPDFLayout, null, false);
        ((TextView)mainLayout.findViewById(R.id.serverPDFTitle)).setText(pdfTitle);
        ((TextView)mainLayout.findViewById(R.id.serverPDFSubtitle)).setText(pdfSubtitle);
        mainLayout.setTag(new GenericAttachment(Utils.getFileNameFromURL(pdfURL), pdfURL, folderName, false));
        mainLayout.setOnClickListener(this);
        if(alternate) mainLayout.findViewById(R.id.serverPDFContainer).setBackgroundColor(getResources()
                .getColor(altBGBackgroundColor));
        fadeAnimation(mainLayout.findViewById(R.id.serverPDFContainer), 0f, 1f, 500,
                new Random().nextInt(400)+100, true, true, null);
        mainContent.addView(mainLayout);
        return mainLayout;
    }

    /**
     * Class holds the details of a phone number. A private class
     */
    private class ContactNumber{
        public String getContactName() {
            return contactName;
        }

        public String getContactNumber() {
            return contactNumber;
        }

        String contactName, contactNumber;

        public ContactNumber(String contactName, String contactNumber) {
            this.contactName = contactName;
            this.contactNumber = contactNumber;
        }
    }

    private void callDialoge(final ContactNumber contactNumber){
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(contactNumber.getContactName(), contactNumber.getContactName()
                +" - "+contactNumber.getContactNumber());
        clipboard.setPrimaryClip(clip);
        AlertDialog.Builder phoneOptions = new AlertDialog.Builder(this);
        phoneOptions.setView(getCustomTextView(contactNumber.getContactName()+" ("+contactNumber.getContactNumber()+
                ") contact details have been copied to your clipboard."));
        phoneOptions.setPositiveButton("Call Contact", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:"+contactNumber.getContactNumber()));
                try {
                    startActivity(callIntent);
                } catch (SecurityException e) {
                    //Do nothing permission denied.
                }
            }
        });
        phoneOptions.setNeutralButton("Save Contact", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent insertContact = new Intent(ContactsContract.Intents.Insert.ACTION);
                insertContact.setType(ContactsContract.Contacts.CONTENT_TYPE);
                insertContact.putExtra(ContactsContract.Intents.Insert.NAME, contactNumber.getContactName());
                insertContact.putExtra(ContactsContract.Intents.Insert.PHONE, contactNumber.getContactNumber());
                try {
                    startActivity(insertContact);
                } catch (SecurityException e) {
                    //Do nothing permission denied.
                }
            }
        });
        phoneOptions.show().setCanceledOnTouchOutside(true);
    }

    /**
     * Prompts user with options before signing out of the application. On success - complete logout
     * method is called
     * @see GlobalManager
     */
    private void promptLogout() {
        new AlertDialog.Builder(Main.this).setView(getCustomTextView("Are you sure you want to logout?"))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                goBackToLogin(true);
                            }

                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).show().setCanceledOnTouchOutside(true);
    }

    /**
     * Perform the logout action by closing the session state held in the GlobalManager
     * (and deregistering the push token on a full logout).
     * Returns back to login screen of the application
     * @see Login
     */
    private void goBackToLogin(final boolean purgeRequested){
        new LogoutAction(purgeRequested).execute();
    }

    public TextView getCustomTextView(String dialogMessage){
        TextView dialogText = new TextView(this);
        dialogText.setText(dialogMessage);
        dialogText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        dialogText.setTextSize(pixelConvertS(18));
        dialogText.setTextColor(Color.WHITE);
        dialogText.setPadding(pixelConvert(15), pixelConvert(15), pixelConvert(15), pixelConvert(15));
        return dialogText;
    }

    /**
     * Scale View dimensions from pixels to another scale
     * @param dimen pixel size on any given screen
     * @returns results indicating new pixel size on any screen
     */
    public int pixelConvert(final int dimen) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int resultSize = dimen;
        if(dimen == -1) {
            resultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    displayMetrics.widthPixels, getResources().getDisplayMetrics());
        }else if(dimen == -2 ) {
           resultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    displayMetrics.heightPixels, getResources().getDisplayMetrics());
        }else {
            resultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    dimen, getResources().getDisplayMetrics());
        }
        return resultSize;
    }

    public float pixelConvertS(final int dimen) {
        float borderSize;
        float scale = getResources().getDisplayMetrics().scaledDensity;
        borderSize = pixelConvert(dimen)/scale;
        return borderSize;
    }

    /**
     * Helper method for animating view position.
     * @param viewToAnimate View Target for animation
     * @param startX Starting X delta
     * @param endX Ending X delta
     * @param startY Starting Y delta
     * @param endY Ending Y delta
     * @param animationDuration Duration period in ms
     * @param animationDelay Delay period in ms
     * @param gravityMode True if the transformation should be applied before the animation starts
     * @param remainAtStart True if view should stay at its end position once the animation completes
     * @param animationListener Listener that will fire events when the animation completes.
     */
    public void translateAnimation(View viewToAnimate, int startX, int endX, int startY,
                                   int endY, int animationDuration, int animationDelay,
                                   boolean gravityMode, boolean remainAtStart, Animation.AnimationListener animationListener){
        TranslateAnimation translateAnimation = new TranslateAnimation(startX,
                endX, startY, endY);
        translateAnimation.setFillAfter(remainAtStart);
        translateAnimation.setFillBefore(gravityMode);
        translateAnimation.setDuration(animationDuration);
        translateAnimation.setStartOffset(animationDelay);
        if(animationListener != null)translateAnimation.setAnimationListener(animationListener);
        viewToAnimate.startAnimation(translateAnimation);
    }

    /**
     * Helper method for animating view alpha values. Will either fade out or fade in.
     * @param viewToAnimate View target for animation.
     * @param startAlpha Starting position.
     * @param endAlpha Ending position.
     * @param animationDuration Duration period in ms
     * @param animationDelay Delay period in ms
     * @param remainAtStart True if the view should keep the end alpha once the animation completes
     * @param remainAtEnd True if the start alpha should be applied before the animation starts
     * @param animationListener Listener that will fire events when the animation completes.
     */
    public void fadeAnimation(View viewToAnimate, float startAlpha, float endAlpha, int animationDuration,
                              int animationDelay, boolean remainAtStart, boolean remainAtEnd, Animation.AnimationListener animationListener){
        AlphaAnimation alphaAnimation = new AlphaAnimation(startAlpha, endAlpha);
        alphaAnimation.setDuration(animationDuration);
        alphaAnimation.setStartOffset(animationDelay);
        alphaAnimation.setFillAfter(remainAtStart);
        alphaAnimation.setFillBefore(remainAtEnd);
        if(animationListener != null)alphaAnimation.setAnimationListener(animationListener);
        viewToAnimate.startAnimation(alphaAnimation);
    }

    /**
     * Helper method tat injects a download task into the background to be performed. Download tasks
     * are independent of each other and do not impact performance or sacrifice user experience (download
     * progress is not carried out by this method)
     * @param resource Resource object containing the information about the resource file to download
     * @see Download
     */
    public void downloadFile(final GenericAttachment resource, String siteTag){
        if(!resource.getIsURLConfirmed() && !Utils.isURL(resource.getName())) {
            resource.setFolderName(siteTag == null?"Uncategorised":siteTag);
            final Download downloadFile = new Download(Main.this, resource);
            if (downloadFile.fileExists()) {
                confirmationFileExists(resource.getName(), downloadFile);
            } else
                downloadFile.execute();
        }else new OpenExternalLink(resource.getName()).execute();
    }

    /**
     * Display pop up to the user and ask them to specify which action to take on download. If
     * an action button is pressed, perform the intended action. If not, do nothing and dismiss dialog
     * @param resourceName Name of the file corresponding to the files location
     * @param downloadFile Reference to download object
     */
    public void confirmationFileExists(final String resourceName, final Download downloadFile){
        try {
            if (!Main.this.isFinishing()) {
                new AlertDialog.Builder(Main.this)
                        .setCancelable(true)
                        .setPositiveButton("Open File", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (analytics != null)
                                    analytics.postAnalyticTag(globalManager.getUniversity(),
                                            "File Download Reuse", true);
                                openFile(downloadFile.getAbsolutePathToFile());
                            }
                        })
                        .setNegativeButton("Re-Download", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (analytics != null)
                                    analytics.postAnalyticTag(globalManager.getUniversity(),
                                            "File Download Redownload", true);
                                downloadFile.deleteFile();
                                if (downloadFile.getStatus() == AsyncTask.Status.PENDING)
                                    downloadFile.execute();
                            }
                        }).show().setCanceledOnTouchOutside(true);

            }
        }catch (WindowManager.BadTokenException e){
            //Do nothing here, not safe to display popup meaning the activity is shutting down.
        }
    }

    /**
     * Opens the file at the given path in an external viewer chosen by its MIME type, granting
     * read access through the file provider.
     * @param absolutePathToFile Path of file resource on disk
     */
    public void openFile(final String absolutePathToFile) {
        try {
            String justFileName = absolutePathToFile.substring(absolutePathToFile.lastIndexOf("/") + 1);
            String extension = justFileName.substring(justFileName.lastIndexOf(".") + 1);
            File file = new File(absolutePathToFile);
            Uri path = FileProvider.getUriForFile(getApplicationContext(), "vula.app.provider", file);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            Intent dlManager = new Intent();
            dlManager.setAction(Intent.ACTION_VIEW);
            dlManager.setDataAndType(path, mimeType);
            dlManager.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(dlManager);
        }catch (SecurityException e){
            popUpMessage("Unfortunately this file cannot be viewed on your device. " +
                    "Please consider using the online website to view it.", "Close");
        }
        catch(ActivityNotFoundException e){
            popUpMessage("Sorry, there appears to be no application on your device that can read this file.",
                    "Close");
        }
    }

    /**
     * Pops up a miniature message to the user with a neutral button which fires no event on press.
     * @param message Message to be displayed to user
     * @param buttonName Name of Button to be displayed to user
     */
    public void popUpMessage(final String message, final String buttonName){
        final AlertDialog.Builder popUpBuilder = new AlertDialog.Builder(Main.this);
        popUpBuilder.setView(getCustomTextView(message));
        popUpBuilder.setNeutralButton(buttonName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        final AlertDialog popUp = popUpBuilder.create();
        try { popUp.show(); } catch(Exception ignored) {}
    }

    /**
     * Set Activity attribute to lock screen / unlock screen orientation in any orientation (portrait
     * or horizontal) based on the true world's orientation.
     * @param lockScreen true to lock, false to unlock
     */
    public void lockScreen(final boolean lockScreen){
        if(lockScreen) {
            WindowManager windowManager =  getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            int screenHeight = 0, screenWidth= 0, rotation = display.getRotation();
            // if Android API level is lower than 13
            if (Build.VERSION.SDK_INT < 13){
                screenHeight = display.getHeight();
                screenWidth = display.getWidth();
            }
            else{
                Point screenResolution = new Point();
                display.getSize(screenResolution);
                screenHeight = screenResolution.y;
                screenWidth = screenResolution.x;
            }
            switch (rotation){
                // if rotation is 90 degree
                case Surface.ROTATION_90:
                    if (screenWidth > screenHeight)setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                // if rotation is 180 degree
                case Surface.ROTATION_180:
                    if (screenHeight > screenWidth) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                // if rotation is 270 degree
                case Surface.ROTATION_270:
                    if (screenWidth > screenHeight) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                default:
                    if(screenHeight > screenWidth) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
            }
        }else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        //Note: All Orientations refers to Natural device mapping.
    }

    /**
     * Create and setup a new WebView object with the default settings and handler.
     * @return Returns the new webview
     */
    private WebView getMainWebview(boolean animateBanner){
        WebView defaultWebView = new WebView(this);
        defaultWebView.getSettings().setJavaScriptEnabled(true);
        defaultWebView.getSettings().setAllowContentAccess(true);
        defaultWebView.setVerticalScrollBarEnabled(false);
        defaultWebView.setHorizontalScrollBarEnabled(false);
        defaultWebView.setWebViewClient(new VulaWebHandler(animateBanner));
        return defaultWebView;
    }

    private class VulaWebHandler extends WebViewClient {

        private boolean firstLoadComplete, animateBanner;

        public VulaWebHandler(final Boolean animateBanner){
            this.firstLoadComplete = false;
            this.animateBanner = animateBanner;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            if (url.contains("/access/")) {
                downloadFile(new GenericAttachment(Utils.getFileNameFromURL(url), url, null,
                        Boolean.FALSE), getSelectedSite().getTitle());
            } else if (url.contains("mailto:")) {
                //User clicked mail resource.
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                        url.substring(url.indexOf("mailto:")+7 ) });
                Main.this.startActivity(Intent.createChooser(emailIntent, "Send Email"));
            }else{
                Cookie sessionCookie = globalManager.getSessionCookie();
                if(sessionCookie != null) {
                    String cookieName = sessionCookie.getName();
                    String cookieValue = sessionCookie.getValue();
                    String cookieString = cookieName + "=" + cookieValue;
                    Log.d("Vula", "Cookie Tag: " + cookieName);
                    HashMap<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Cookie", cookieString);
                    CookieSyncManager.createInstance(Main.this);
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeSessionCookie();
                    String domain = sessionCookie.getDomain();
                    cookieManager.setCookie(domain, cookieName + "=" + cookieValue);
                    CookieSyncManager.getInstance().sync();
                    view.loadUrl(url, extraHeaders);
                }else view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (view != null && view.getTitle() != null && (view.getTitle().contains(": Gateway :")
                    || view.getTitle().contains(":Gateway"))){
                goBackToLogin(false);
            }else{
                if(!firstLoadComplete){
                    if(view!=null)view.setVisibility(View.VISIBLE);
                    if(animateBanner) setLoadingStatus(false,false);
                    firstLoadComplete=true;
                }
                mainContentScroller.scrollTo(0,0);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            //When page starts loading.
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String errorPage = "<head><link href=\"css/bootstrap.min.css\" rel=\"stylesheet\"></head>" +
                    "<div style=\"margin-top:20px;margin-bottom:20px;\"><center><a href=\""+
                    (failingUrl == null ? "" : TextUtils.htmlEncode(failingUrl))+"\">" +
                    "<button class=\"btn btn-default\">Failed to Load<br>Tap to Refresh</button></a></center></div>";
            view.loadDataWithBaseURL("file:///android_asset/",
                    errorPage, "text/html", "UTF-8", null);
        }
    }

    private class OpenExternalLink extends AsyncTask<Void, Void, String>{

        ProgressDialog linkProgress;
        String link;

        public OpenExternalLink(String link){
            this.link = link;
        }

        @Override
        protected void onPreExecute() {
            linkProgress = ProgressDialog.show(Main.this, null, "Retrieving Link", true);
            linkProgress.setCancelable(false);
        }

        @Override
        protected String doInBackground(final Void... voids) {
            if(link.toUpperCase().endsWith(".URL"))
                return globalManager.processResourceURL(link);
            else return link;
        }

        @Override
        protected void onPostExecute(String intentData) {
            linkProgress.dismiss();
            if(intentData != null){
                Intent externalLink = new Intent(Intent.ACTION_VIEW);
                externalLink.setData(Uri.parse(intentData));
                Main.this.startActivity(externalLink);
            }else{
                final AlertDialog.Builder popUp = new AlertDialog.Builder(Main.this);
                popUp.setView(getCustomTextView("Failed to open resource"));
                popUp.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        new OpenExternalLink(link).execute();
                    }
                });
                popUp.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });
                popUp.show().setCanceledOnTouchOutside(true);
            }
        }
    }

    private class LogoutAction extends AsyncTask<Void, Void, Void> {

        private boolean logoutFull;
        ProgressDialog logoutProgressDialog;

        public LogoutAction(Boolean logoutFull) {
            this.logoutFull = logoutFull;
        }

        @Override
        protected void onPreExecute() {
            if (logoutFull) {
                logoutProgressDialog = ProgressDialog.show(Main.this, null, "Cleaning Workspace...", true);
                logoutProgressDialog.setCancelable(false);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (globalManager != null && logoutFull) {
                globalManager.deregisterGCMToken(Main.this);
                globalManager.closeStateSessionSafe();
            } else if (globalManager != null) {
                globalManager.closeStateSessionSafe();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void success) {
            if (logoutFull && globalManager != null) {
                globalManager.setSaveState(false);
                StateManager.purgeManager(getApplicationContext());
            }
            try {
                if (logoutProgressDialog != null) logoutProgressDialog.dismiss();
            } catch (WindowManager.BadTokenException | IllegalArgumentException e) {
                //do nothing here
            }
            startActivity(new Intent(getApplicationContext(), Login.class));
            finish();
        }
    }

    /**
     * Save up-to-date state information input in <b>this</b> activity into external global manager
     * @see GlobalManager
     */
    @Override
    public void onPause(){
        super.onPause();
        try {
            if (globalManager != null) {
                globalManager.saveState(this);
            }
        }catch (RuntimeException e){
            //Saving state failed; ignored.
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if(this.globalManager == null || this.schedular == null){
            goBackToLogin(false);
        }
    }

    private class SilentLogout extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                globalManager.deregisterGCMToken(Main.this);
                globalManager.clearCookies(Main.this);
                globalManager.closeStateSessionSafe();
                globalManager.saveState(Main.this);
            }catch (Exception e){
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            Toast.makeText(Main.this, "Silent Logout Complete", Toast.LENGTH_SHORT).show();
        }
    }
}
