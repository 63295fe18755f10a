package com.next.vula;
import android.Manifest;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.next.vula.templates.Advert;
import com.next.vula.templates.ChatRoom;
import com.next.vula.templates.GeneralFeedSortable;
import com.next.vula.templates.GenericAttachment;
import com.next.vula.templates.Site;
import com.rennevio.vulapackage.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.danlew.android.joda.JodaTimeAndroid;

public class Main extends Activity implements View.OnClickListener {

    private static MediaPlayer mediaPlayer = null;
    private static Thread radioThread = null;

    private Button leftMenuButton;
    private Button rightMenuButton;

    private Analytics analytics;

    private SlidingMenu slidingMenu;

    private GlobalManager globalManager;

    private RelativeLayout radioBanner;

    private RelativeLayout screen;

    private ScrollView rightMenuContainer;
    private ScrollView leftMenuContainer;
    private ScrollView mainContentScroller;

    private TextView loadingBanner;
    private TextView loadingBannerError;

    private TextView title;

    private Schedular schedular;

    private Timer chatRoomTimer;

    private long timestamp;

    private boolean hasWarnedExit;

    private LinearLayout mainContent;

    public GlobalManager getGlobalManager() {
        return globalManager;
    }

    public LinearLayout getLeftMenu() {
        return leftMenu;
    }

    public ScrollView getLeftMenuContainer() {
        return leftMenuContainer;
    }

    public int getLeftMenuTileLayout() {
        return leftMenuTileLayout;
    }

    public int getMenuTileSelectedColor() {
        return menuTileSelectedColor;
    }

    public int getMenuTileUnselectedColor() {
        return menuTileUnselectedColor;
    }

    public int getMenuLogoutColor() {
        return menuLogoutColor;
    }

    public int getActiveTextColor() {
        return activeTextColor;
    }

    public int getInactiveTextColor() {
        return inactiveTextColor;
    }

    //These get switched out by the set theme func :)
    private int titleBGColor;
    private int leftMenuTitleLayout;
    private int leftMenuTileLayout;
    private int rightMenuTileLayout;
    private int generalItemLayout;
    private int generalItemExpandedLayout;
    private int generalItemAttachmentLayout;
    private int generalItemSeperatorLayout;
    private int generalGoogleAdvertLayout;
    private int generalGoogleAdvertMainLayout;
    private int folderLayout;
    private int fileLayout;
    private int varsityNewsLayout;
    private int generalBannerLayout;
    private int chatMessageLayout;
    private int weatherLayout;
    private int serverPDFLayout;
    private int emptyLayout;

    private int saleTopLayout;
    private int saleItemLayout;
    private int saleExpandedLayout;

    private int menuTileSelectedColor;
    private int menuTileUnselectedColor;
    private int menuTileInactiveColor;
    private int menuLogoutColor;
    private int menuBGColor;
    private int menuSeperatorTextColor;
    private int altBGBackgroundColor;

    private int permInactiveColor;
    private int activeTextColor;
    private int inactiveTextColor;


    private int chatBoxOwnerColor;
    private int chatBoxColor;

    private int whiteColor;

    private int announcementTabColor;
    private int assignmentTabColor;
    private int calendarTabColor;

    private ArrayList<View> featureTabs;

    private LinearLayout leftMenu;

    private HashMap<String, ChatRoom.ChatMessage> chatBoxUIMessages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_layout);

        globalManager = StateManager.bootStrap(getApplicationContext());

        // Without a bootstrapped manager or session sites there is nothing to show, so the user
        // goes back to login before any view is touched.
        if(globalManager == null || globalManager.getCurrentSessionSites() == null) {
            goBackToLogin(false);
            return;
        }

        title = (TextView) findViewById(R.id.Title);
        leftMenu = (LinearLayout) findViewById(R.id.LeftMenu);
        rightMenu = (LinearLayout) findViewById(R.id.RightMenu);
        mainContent = (LinearLayout) findViewById(R.id.Content);
        mainContentScroller =(ScrollView)findViewById(R.id.ContentScroll);
        leftMenuButton= (Button)findViewById(R.id.LeftMenuButton);
        rightMenuButton= (Button)findViewById(R.id.RightMenuButton);
        screen = (RelativeLayout)findViewById(R.id.Screen);
        loadingBanner = (TextView)findViewById(R.id.LoadingBanner);
        loadingBannerError = (TextView)findViewById(R.id.LoadingBannerError);
        loadingBannerError.setOnClickListener(this);
        loadingBannerError.setTag(AppConstants.OPERATIONS.refresh);

        // Both loading banners are detached from the layout right after lookup. Their fields keep
        // them so they can be attached again later; until then they are not shown.
        RelativeLayout temp = (RelativeLayout)loadingBanner.getParent();
        temp.removeView(loadingBanner);

        temp = (RelativeLayout)loadingBannerError.getParent();
        temp.removeView(loadingBannerError);

        schedular = new Schedular();

        setTheme();

        bootstrapMenuSystemAndTitle();
        bootstrapLeftMenu();

        // Joda-Time needs its time-zone data set up before any date handling that follows.
        JodaTimeAndroid.init(this);

        analytics = new Analytics(getApplicationContext());

        if(analytics != null) analytics.postAnalyticTag(globalManager.getUniversity(), "Home", true);


        // This must run before resumeFromState, because an external link replaces the persisted
        // selection that resumeFromState then reads.
        boolean invoked = isExternallyInvoked();

        // Home is loaded only when neither a resumed selection nor an external link has already
        // chosen what to show.
        if(!resumeFromState() && !invoked)
            schedular.add(new LoadHome());

        checkPermissions(false);
    }

    /**
     * Shows or hides the extra right-hand button. Its click listener is removed while it is
     * hidden.
     */
    private void setThumbButton(boolean show) {
        if(show) {
            findViewById(R.id.RightMenuButtonExtra).setVisibility(View.VISIBLE);
            findViewById(R.id.RightMenuButtonExtra).setOnClickListener(this);
        }
        else {
            findViewById(R.id.RightMenuButtonExtra).setVisibility(View.GONE);
            findViewById(R.id.RightMenuButtonExtra).setOnClickListener(null);
        }
    }

    /**
     * Storage permissions are always requested. CALL_PHONE is added only when phone is true.
     */
    private void checkPermissions(boolean phone) {
        ArrayList<String> perms = new ArrayList<String>();

        perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(phone) perms.add(Manifest.permission.CALL_PHONE);

        // The list is copied into an array sized to match, because the permissions library takes a
        // String array.
        String[] permsArray = new String[perms.size()];
        permsArray = perms.toArray(permsArray);

        // A "don't ask again" denial sends the user to the settings screen with this message.
        Permissions.Options options = new Permissions.Options()
                .sendDontAskAgainToSettings(true)
                .setSettingsDialogMessage("The Vula App does not have the permissions it requires to run correctly. Please enable them in the settings.");

        Permissions.check(this,
                permsArray,
                null, options,
                new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        Log.d("Vula", "Permissions granted.");

                    }
                });
    }
    private LinearLayout rightMenu;

    private void setTheme() {
        // Only the DARK scheme assigns layouts and colours here. For any other scheme, or a null
        // manager, these fields keep their default of 0.
        if(globalManager != null && globalManager.getColorScheme() != GlobalManager.ColorScheme.DARK || (globalManager != null && globalManager.getColorScheme() == GlobalManager.ColorScheme.LIGHT)) {

        } else {

            titleBGColor = R.color.dark_title_bg;
            leftMenuTitleLayout = R.layout.dark_left_site_tile_header;
            leftMenuTileLayout = R.layout.dark_left_site_tile;
            rightMenuTileLayout = R.layout.dark_right_tool_tile;
            generalItemLayout = R.layout.dark_general_feed_item;
            generalItemExpandedLayout = R.layout.dark_general_feed_expand;
            generalItemAttachmentLayout = R.layout.dark_general_attachment;
            generalItemSeperatorLayout = R.layout.dark_general_feed_seperator;
            generalGoogleAdvertLayout = R.layout.dark_general_feed_ad;
            generalGoogleAdvertMainLayout = R.layout.dark_general_ad;
            folderLayout = R.layout.dark_dl_folder;
            fileLayout = R.layout.dark_dl_file;
            varsityNewsLayout = R.layout.dark_general_varsity;
            generalBannerLayout = R.layout.dark_general_banner;
            chatMessageLayout = R.layout.dark_chatroom_message;
            weatherLayout = R.layout.dark_weather_banner;
            serverPDFLayout = R.layout.dark_server_pdf;
            emptyLayout = R.layout.dark_empty;
            saleTopLayout = R.layout.dark_general_sale_top;
            saleItemLayout = R.layout.dark_general_sale_item;
            saleExpandedLayout = R.layout.dark_general_sale_item_expand;
            menuTileSelectedColor = R.color.dark_menu_tile_selected_bg;
            menuTileUnselectedColor = R.color.dark_menu_tile_unselected_bg;
            menuTileInactiveColor = R.color.dark_menu_tile_inactive_bg;
            menuLogoutColor = R.color.dark_menu_logout_bg;
            menuBGColor = R.color.dark_menu_bg;
            announcementTabColor = R.color.dark_general_feed_item_announcement;
            assignmentTabColor = R.color.dark_general_feed_item_assignment;
            calendarTabColor = R.color.dark_general_feed_item_calendar;
            activeTextColor = R.color.dark_menu_text_active;
            inactiveTextColor = R.color.dark_menu_text_inactive;
            permInactiveColor = R.color.dark_menu_perm_inactive;
            menuSeperatorTextColor = R.color.dark_menu_text_sep;
            altBGBackgroundColor = R.color.dark_alt_bg_tile;
            chatBoxOwnerColor = R.color.dark_chat_buble_owner;
            chatBoxColor = R.color.dark_chat_bubble;
            whiteColor = R.color.white;
        }
    }


    private boolean resumeFromState() {
        // With no saved state there is nothing to replay, and onCreate falls back to loading the
        // home screen.
        if(!globalManager.getPersistantSelection().hasState()) return false;

        // This throwaway view only carries a tag into onClick, so resuming goes through the same
        // path as a real menu tap.
        View holder = new View(this);

        String siteID = globalManager.getPersistantSelection().getSiteID();
        String toolID = globalManager.getPersistantSelection().getToolID();
        AppConstants.MENU_FEATURE feature = globalManager.getPersistantSelection().getMenuFeature();

        // A site without a tool, a site with a tool, and a bare feature are told apart by which
        // IDs are null. Any other mix, or an ID no longer in the session sites, counts as nothing
        // to resume.
        if(siteID != null && toolID == null && globalManager.hasSiteID(siteID)) {
            holder.setTag(Utils.getSiteWithID(globalManager.getCurrentSessionSites(), siteID));
        } else if(siteID != null && toolID != null && globalManager.hasSiteIDAndTool(siteID, toolID)) {
            holder.setTag(Utils.getSiteWithID(globalManager.getCurrentSessionSites(), siteID).getToolWithID(toolID));
        } else if(siteID == null && toolID == null && feature != AppConstants.MENU_FEATURE.NONE) {
            holder.setTag(feature);
        } else {
            return false;
        }

        // The stored selection is captured before onClick and written back after it, so whatever
        // onClick records while replaying the click, the selection that was resumed is what stays
        // persisted.
        PersistantSelection persistantSelection = globalManager.getPersistantSelection();
        onClick(holder);
        globalManager.setPersistantSelection(persistantSelection);

        return true;
    }

    /**
     * Does nothing for a null ID or empty content. Otherwise the first feed view whose tag has
     * this ID is clicked to expand it, and focus is requested so the view can scroll to it.
     */
    private void checkToOpenGeneralFeedItem(String generalItemID) {
        if(generalItemID == null || mainContent == null || mainContent.getChildCount() == 0) return;

        for(int position = 0; position < mainContent.getChildCount(); position++) {
            if(mainContent.getChildAt(position).getTag() instanceof GeneralFeedSortable) {
                GeneralFeedSortable item = (GeneralFeedSortable)mainContent.getChildAt(position).getTag();

                if(item != null && item.getID() != null && item.getID().equals(generalItemID)) {
                    onClick(mainContent.getChildAt(position));

                    // A failure to move focus is ignored, because the item has already been
                    // opened.
                    try {
                        mainContent.getChildAt(position).setFocusable(true);
                        mainContent.getChildAt(position).setFocusableInTouchMode(true);
                        mainContent.requestFocus();
                    } catch(Exception e) {

                    }
                    return;
                }
            }
        }
    }



    /**
     * The menu key toggles the sliding menu. Returning false means no options menu is ever shown,
     * and errors from the menu are ignored.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            if (!slidingMenu.isSlidingEnabled()) {
                return false;
            }
            slidingMenu.toggle(true);
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of Back counts, not auto-repeats. An open menu is closed first.
        // After that, the first press warns and the next press finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (slidingMenu != null) {
                if (slidingMenu.isMenuShowing()) {
                    slidingMenu.toggle(true);
                } else {
                    if (hasWarnedExit) {
                        finish();
                    } else {
                        hasWarnedExit = true;
                        Toast.makeText(this, "Press Again To Exit", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            return false;
        }

        return false;
    }

    private boolean isExternallyInvoked() {
        // A launch with no extras has no external link.
        String externallyInvokedURL = getIntent().getExtras() == null?null:getIntent().getExtras().getString("externalInvoke");
        Site externallyInvokedSite = null;

        if(externallyInvokedURL != null && globalManager != null) {
            externallyInvokedSite = globalManager.getBestMatchingSiteForURL(externallyInvokedURL);

            // Links under "<target>/access" are file links and are downloaded straight away, even
            // when no site matches. In that case the method still returns false, so home loads as
            // well.
            if (externallyInvokedURL.startsWith(globalManager.getUniversity().getTargetLocation() + "/access")) {
                globalManager.setPersistantSelection(new PersistantSelection(externallyInvokedSite == null ? null : externallyInvokedSite.getId()));
                GenericAttachment attachment = new GenericAttachment(Utils.getFileNameFromURL(externallyInvokedURL), externallyInvokedURL, null, false);
                downloadFile(attachment, externallyInvokedSite == null ? null : externallyInvokedSite.getTitle());
            } else if (externallyInvokedURL.startsWith(globalManager.getUniversity().getTargetLocation() + "/portal") && externallyInvokedSite != null) {
                globalManager.setPersistantSelection(new PersistantSelection(externallyInvokedSite == null ? null : externallyInvokedSite.getId()));
            }
        }

        // True only when there was a link and it matched a site, which tells onCreate to skip
        // loading home.
        return (externallyInvokedURL != null && externallyInvokedSite != null);
    }

    /**
     * Skips the popup when there is no greeting text or it is empty.
     */
    private void applyGreetingPopup() {
        if(globalManager == null || globalManager.getServerNextResponse().getApp_pop_on_login() == null || globalManager.getServerNextResponse().getApp_pop_on_login().length() == 0) return;

        popUpMessage(globalManager.getServerNextResponse().getApp_pop_on_login(), "Close");
    }

    /**
     * Skips an empty banner. Otherwise the banner is appended to the content and keeps its URL in
     * a LinkTag, so onClick can open it.
     */
    private void applyBanner() {
        if(globalManager == null || globalManager.getServerNextResponse().getBanner_text() == null || globalManager.getServerNextResponse().getBanner_text().length() == 0) return;

        RelativeLayout item = createBanner(globalManager.getServerNextResponse().getBanner_text(), R.color.white, R.color.dark_general_banner);
        item.setTag(new LinkTag(globalManager.getServerNextResponse().getBanner_url()));
        item.setOnClickListener(this);
        mainContent.addView(item);
    }

    /**
     * The banner layout depends on the theme, while the text and background colours are resource
     * IDs chosen by the caller.
     */
    private RelativeLayout createBanner(String message, int textColor, int bgColor) {
        RelativeLayout generalInstance = (RelativeLayout)LayoutInflater.from(this).inflate(generalBannerLayout, null, false);

        ((TextView)generalInstance.findViewById(R.id.BannerText)).setText(message);
        ((TextView)generalInstance.findViewById(R.id.BannerText)).setTextColor(getResources().getColor(textColor));
        ((TextView)generalInstance.findViewById(R.id.BannerText)).setBackgroundColor(getResources().getColor(bgColor));

        return generalInstance;
    }

    private void applyAdvert() {
        if(globalManager == null) return;

        // When the large AdMob ad is enabled, it takes the place of the server's own advert and
        // the empty message.
        if(globalManager.getServerNextResponse().admob_large_enabled) {
            createGoogleAdBanner(true);
            return;
        }

        ServerNextResponse response = globalManager.getServerNextResponse();

        //If the advert does not exist or was not loaded then show the empty message.
        if(response.getAd() == null || response.getAd().getImageDiskLocation() == null || !new File(response.getAd().getImageDiskLocation()).isFile()) {
            showEmptyMessage("Let's Get Started", "Swipe right for more");
            return;
        } else {
            CustomAdview adview = new CustomAdview(this);
            String url = response.getAd().getClickURL();

            adview.setImageBitmap(BitmapFactory.decodeFile(response.getAd().getImageDiskLocation()));
            // Pads the image by 15 on each side, converted to pixels by pixelConvert.
            adview.setPadding(pixelConvert(15), pixelConvert(15), pixelConvert(15), pixelConvert(15));

            // Click URLs of the form "FEATURE:..." open that in-app feature. Any other URL is
            // wrapped in AddPopper for onClick to handle.
            if(url != null && url.equals("FEATURE:UCT_VARSITY_NEWS")) adview.setTag(AppConstants.MENU_FEATURE.FEATURE_UCT_VARSITY_NEWS);
            else if(url != null && url.equals("FEATURE:UCT_JAMMIE")) adview.setTag(AppConstants.MENU_FEATURE.FEATURE_UCT_JAMMIE);
            else if(url != null && url.equals("FEATURE:UCT_MAPS")) adview.setTag(AppConstants.MENU_FEATURE.FEATURE_UCT_MAPS);
            else if(url != null && url.equals("FEATURE:UCT_RADIO")) adview.setTag(AppConstants.MENU_FEATURE.FEATURE_UCT_RADIO);
            else if(url != null && url.equals("FEATURE:UCT_TRADE")) adview.setTag(AppConstants.MENU_FEATURE.FEATURE_UCT_TRADE);
            else if(url != null && url.equals("FEATURE:UCT_CALENDAR")) adview.setTag(AppConstants.MENU_FEATURE.FEATURE_UCT_CALENDAR);
            else if(url != null && url.equals("FEATURE:DOWNLOADS")) adview.setTag(AppConstants.MENU_FEATURE.FEATURE_DOWNLOADS);

            else adview.setTag(new AddPopper(response.getAd()));

            adview.setOnClickListener(this);

            mainContent.addView(adview);


            // Every displayed advert is logged under the file name from its URL.
            if(analytics != null) analytics.postAnalyticTag(globalManager.getUniversity(), "Displayed Advert - " + Utils.getFileNameFromURL(response.getAd().getUrlOfAd()), true);
        }
    }

    private boolean errorOccured;

    /**
     * Loads the home screen. doInBackground does no work, so everything happens on the UI thread
     * in onPostExecute.
     */
    private class LoadHome extends AsyncTask<Void, Void, GenericResult> {

        @Override
        protected void onPostExecute(GenericResult result) {
            // A LoadHome that finishes after newer work was queued, or after being cancelled, is
            // dropped so it cannot overwrite the newer screen. The check is synchronized on the
            // scheduler, which is the shared object for this.
            synchronized (schedular) {
                if(schedular.hasNext() || isCancelled()) return;
            }

            resetMainContentConditions();

            setTitle("Hello " + globalManager.getUserProfile().getFirstName(), false);

            applyWeatherBanner();
            applyBanner();
            applyAdvert();
            applyGreetingPopup();

            setThumbButton(true);
            deselectAllTabs();

            // Home stores NONE with no site or tool, which resumeFromState treats as nothing to
            // resume on the next launch.
            globalManager.setPersistantSelection(new PersistantSelection(AppConstants.MENU_FEATURE.NONE));
            setLoadingStatus(false, false);
        }

        @Override
        protected GenericResult doInBackground(Void... params) {
            return null;
        }
    }



    /**
     * Tag type marking a view whose click opens a URL.
     */
    private class LinkTag {
        String url;

        public String getUrl() {
            return url;
        }

        public LinkTag(String url) {
            this.url = url;
        }
    }

    /**
     * Tag type marking an advert view whose click is handled through its Advert.
     */
    private class AddPopper {
        Advert advert;

        public Advert getAdvert() {
            return advert;
        }

        public AddPopper(Advert advert) {
            this.advert = advert;
        }
    }

}
