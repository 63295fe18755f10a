/*
 * Runs the signed-in screen: onCreate restores a GlobalManager through StateManager, fills a left
 * sliding menu with sites and features and a right menu with the chosen site's tools, then draws
 * pages into the scrolling mainContent column. Taps on menu and content views reach the single
 * onClick, which picks a branch by the class of the tapped view's tag, or else by view id. Most
 * loads are AsyncTask subclasses added to schedular, and each draws in onPostExecute unless
 * schedular.hasNext() is true or it was cancelled. resetMainContentConditions clears the column
 * and shows the loading banner, and setLoadingStatus(false, ...) removes it. The radio player and
 * its thread are static, so they outlive one activity instance.
 */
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
import android.animation.LayoutTransition;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import com.next.vula.animation.QuickMenu;
import com.next.vula.animation.TitleAnimation;
import com.next.vula.templates.WeatherAeris;
import java.text.SimpleDateFormat;
import java.util.Collections;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.next.vula.templates.Announcements;
import com.next.vula.templates.Assignments;
import com.next.vula.templates.Calendar;
import java.util.Date;
import java.util.Random;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.Period;
import org.jsoup.Jsoup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import com.next.vula.templates.GradeBook;
import com.next.vula.templates.Resources;
import com.next.vula.templates.VarsityNewsArticle;
import java.util.TimerTask;
import org.jsoup.safety.Whitelist;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import com.next.vula.templates.SaleItem;
import java.io.Serializable;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebViewClient;
import androidx.core.content.FileProvider;
import com.rennevio.vulapackage.Login;
import org.apache.http.cookie.Cookie;
import android.net.TrafficStats;
import java.util.Arrays;
import java.util.Comparator;
import com.next.vula.templates.GeneralResponse;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.next.vula.templates.ToolAPI;
import com.next.vula.templates.Unknown;

/**
 * Core Application activity underlying the Vula application. Once user is
 * authenticated, they can perform all things Sakai from here such as browse sites, tools, resources
 * and downloads and manage them. Also manages user state.
 *
 * @see Schedular, Login, GlobalManager, Download
 */
public class Main extends Activity implements View.OnClickListener {

    /**
     * Static, so a playing stream survives this activity being recreated. A non-null radioThread
     * is read across the class as "radio is on": setLoadingStatus and LoadChatRoom use it to
     * choose insert positions, applyGlobalRadioBanner uses it to show the stop banner, and the
     * buffering counter uses it to decide whether to update its text.
     */
    private static MediaPlayer mediaPlayer = null;
    private static Thread radioThread = null;

    private Button leftMenuButton;
    private Button rightMenuButton;

    /**
     * onClick sends the user back to login while this is null, so onCreate must assign it before
     * any view can be tapped.
     */
    private Analytics analytics;

    /**
     * Hosts the left and right menu scrollers. It is created in bootstrapMenuSystemAndTitle, and
     * bootstrapRightMenu switches it between LEFT and LEFT_RIGHT mode depending on whether a site
     * with tools is selected.
     */
    private SlidingMenu slidingMenu;

    private GlobalManager globalManager;

    /**
     * Set only by LoadUCTRadio. The toggleRadioStream operation rewrites its label when it is
     * non-null.
     */
    private RelativeLayout radioBanner;

    private RelativeLayout screen;

    private ScrollView rightMenuContainer;
    private ScrollView leftMenuContainer;
    private ScrollView mainContentScroller;

    /**
     * Both banners are detached from the inflated layout in onCreate, and setLoadingStatus later
     * inserts them into mainContent or removes them. The error banner is tagged with the refresh
     * operation, so tapping it reruns resumeFromState.
     */
    private TextView loadingBanner;
    private TextView loadingBannerError;

    private TextView title;

    /**
     * Queue of content loaders. Every loader's onPostExecute synchronises on this object and
     * discards its result when hasNext() is true, so a load queued later is the one that draws.
     */
    private Schedular schedular;

    /**
     * Fires UpdateChatroom every 15 seconds while a chat room is shown. resetMainContentConditions
     * cancels it, monitorChatRoom replaces it and onDestroy cancels it.
     */
    private Timer chatRoomTimer;

    /**
     * Start time of the current load in milliseconds. setLoadingStatus(true, ...) sets it, and it
     * is only used to log how long the load took.
     */
    private long timestamp;

    /**
     * Two-press exit. The first back press with the menu closed sets this and shows a toast, and
     * the second finishes the activity. resetMainContentConditions clears it, so opening any new
     * content re-arms the warning.
     */
    private boolean hasWarnedExit;

    private LinearLayout mainContent;

    public GlobalManager getGlobalManager() {
        return globalManager;
    }

    /**
     * These getters expose the menu layout and colour resource ids chosen by setTheme to other
     * classes that receive this activity.
     */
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
    /**
     * Layout resource ids chosen by setTheme. Every inflate in this class reads these fields
     * rather than fixed layouts, so they must be set before bootstrapMenuSystemAndTitle and
     * bootstrapLeftMenu run.
     */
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

    /**
     * These hold colour resource ids, not colour values. Each use passes them through
     * getResources().getColor, and createBanner and createMenuButton also expect ids.
     */
    private int menuTileSelectedColor;
    private int menuTileUnselectedColor;
    private int menuTileInactiveColor;
    private int menuLogoutColor;
    private int menuBGColor;
    private int menuSeperatorTextColor;
    private int altBGBackgroundColor;

    /**
     * Text colour for the permanently inactive "Other" tile, applied by deselectTab when
     * withPermanentColor is true.
     */
    private int permInactiveColor;
    private int activeTextColor;
    private int inactiveTextColor;


    private int chatBoxOwnerColor;
    private int chatBoxColor;

    private int whiteColor;

    /**
     * Side-strip colours for feed items, picked by item type in getGeneralFeedItemColour.
     */
    private int announcementTabColor;
    private int assignmentTabColor;
    private int calendarTabColor;

    /**
     * Left-menu tiles whose tag is a MENU_FEATURE. deselectAllFeatureTabs casts every tag in this
     * list to MENU_FEATURE, so a tile tagged with anything else, such as the emergency QuickMenu
     * tile, must be created with appendToFeatureGroup false.
     */
    private ArrayList<View> featureTabs;

    private LinearLayout leftMenu;

    /**
     * Maps message id to message for every chat tile on screen; it is used to skip duplicates and
     * to refresh timestamps. It is null when no chat room is shown, and then UpdateChatroom draws
     * nothing. A LoadChatRoom built with a non-null toLoadUI replaces it with an empty map.
     */
    private HashMap<String, ChatRoom.ChatMessage> chatBoxUIMessages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_layout);

        // Without a restored session, or without its site list, there is nothing to show. The
        // activity therefore hands over to LogoutAction and returns before any view is bound.
        globalManager = StateManager.bootStrap(getApplicationContext());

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

        // A view can have only one parent. Both banners are removed from the inflated layout here
        // because setLoadingStatus later adds them to mainContent, and that add would throw while
        // they were still attached.
        RelativeLayout temp = (RelativeLayout)loadingBanner.getParent();
        temp.removeView(loadingBanner);

        temp = (RelativeLayout)loadingBannerError.getParent();
        temp.removeView(loadingBannerError);

        // Created before any LoadHome or resumeFromState call can add a task to it.
        schedular = new Schedular();

        // Must run before the two bootstrap calls. Those calls inflate layouts and resolve colours
        // from the ids this method assigns, and the ids are 0 until then.
        setTheme();

        bootstrapMenuSystemAndTitle();
        bootstrapLeftMenu();

        // Joda is initialised before loadPanes and expandFeedItem build DateTime, Interval and
        // Period values.
        JodaTimeAndroid.init(this);

        analytics = new Analytics(getApplicationContext());

        if(analytics != null) analytics.postAnalyticTag(globalManager.getUniversity(), "Home", true);


        // Runs before resumeFromState because it may store a new persistent selection for the
        // linked site, which resumeFromState then replays.
        boolean invoked = isExternallyInvoked();

        // The home page is queued only when neither a restored selection nor an external link
        // chose what to show.
        if(!resumeFromState() && !invoked)
            schedular.add(new LoadHome());

        // Storage permission is requested on every start. The call permission is only added by the
        // contact branch of onClick.
        checkPermissions(false);
    }

    /**
     * The extra right-hand button opens the about popup. LoadHome shows it and
     * resetMainContentConditions hides it, so it appears only on the home page.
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
     * Builds the permission list (storage always, CALL_PHONE only when phone is true) and has the
     * permissions library check it. Only the granted callback is overridden, and it just logs.
     */
    private void checkPermissions(boolean phone) {
        ArrayList<String> perms = new ArrayList<String>();

        perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(phone) perms.add(Manifest.permission.CALL_PHONE);

        String[] permsArray = new String[perms.size()];
        permsArray = perms.toArray(permsArray);

        // These options route a permanently denied permission to the system settings screen, shown
        // with this message.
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

    /**
     * The dark layout and colour ids below are assigned when globalManager is null or its colour
     * scheme is DARK.
     */
    private void setTheme() {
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


    /**
     * Replays the last saved selection. It builds a throwaway View, tags it with the saved Site,
     * Site.Tool or MENU_FEATURE and passes it to onClick, so restoring takes the same path as a
     * tap. It returns false when nothing was saved, when the saved site or tool is missing from
     * this session, or when the saved feature is NONE. LoadHome stores NONE, so a session last
     * seen on the home page starts on home again.
     */
    private boolean resumeFromState() {
        if(!globalManager.getPersistantSelection().hasState()) return false;

        View holder = new View(this);

        String siteID = globalManager.getPersistantSelection().getSiteID();
        String toolID = globalManager.getPersistantSelection().getToolID();
        AppConstants.MENU_FEATURE feature = globalManager.getPersistantSelection().getMenuFeature();

        if(siteID != null && toolID == null && globalManager.hasSiteID(siteID)) {
            holder.setTag(Utils.getSiteWithID(globalManager.getCurrentSessionSites(), siteID));
        } else if(siteID != null && toolID != null && globalManager.hasSiteIDAndTool(siteID, toolID)) {
            holder.setTag(Utils.getSiteWithID(globalManager.getCurrentSessionSites(), siteID).getToolWithID(toolID));
        } else if(siteID == null && toolID == null && feature != AppConstants.MENU_FEATURE.NONE) {
            holder.setTag(feature);
        } else {
            return false;
        }

        // onClick replaces the persistent selection with a new one built only from ids, which
        // drops extra fields such as the feed item id. The saved object is put back afterwards so
        // that checkToOpenGeneralFeedItem can still find that item once the site's panes load.
        PersistantSelection persistantSelection = globalManager.getPersistantSelection();
        onClick(holder);
        globalManager.setPersistantSelection(persistantSelection);

        return true;
    }

    /**
     * Scans mainContent for the first pane whose tag is the feed item with this id, expands it
     * through onClick and then moves focus to it. It does nothing for a null id or an empty
     * column. Focus failures are ignored because the item is already expanded at that point.
     */
    private void checkToOpenGeneralFeedItem(String generalItemID) {
        if(generalItemID == null || mainContent == null || mainContent.getChildCount() == 0) return;

        for(int position = 0; position < mainContent.getChildCount(); position++) {
            if(mainContent.getChildAt(position).getTag() instanceof GeneralFeedSortable) {
                GeneralFeedSortable item = (GeneralFeedSortable)mainContent.getChildAt(position).getTag();

                if(item != null && item.getID() != null && item.getID().equals(generalItemID)) {
                    onClick(mainContent.getChildAt(position));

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
     * The hardware menu key toggles the sliding menu in place of an options menu. Returning false
     * means no options menu is ever displayed, and any error from the sliding menu is swallowed.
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
        // Only the first back event counts, so holding the key down does not open, close or exit
        // repeatedly.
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

    /**
     * Reads the "externalInvoke" extra. A link under the university's "/access" path downloads the
     * file into the best matching site's folder and selects that site. A "/portal" link only
     * selects the site, and only when one matched. The result is true only when both a link and a
     * matching site exist, so an access link with no matching site still downloads, and onCreate
     * also loads the home page.
     */
    private boolean isExternallyInvoked() {
        String externallyInvokedURL = getIntent().getExtras() == null?null:getIntent().getExtras().getString("externalInvoke");
        Site externallyInvokedSite = null;

        if(externallyInvokedURL != null && globalManager != null) {
            externallyInvokedSite = globalManager.getBestMatchingSiteForURL(externallyInvokedURL);

            if (externallyInvokedURL.startsWith(globalManager.getUniversity().getTargetLocation() + "/access")) {
                globalManager.setPersistantSelection(new PersistantSelection(externallyInvokedSite == null ? null : externallyInvokedSite.getId()));
                GenericAttachment attachment = new GenericAttachment(Utils.getFileNameFromURL(externallyInvokedURL), externallyInvokedURL, null, false);
                downloadFile(attachment, externallyInvokedSite == null ? null : externallyInvokedSite.getTitle());
            } else if (externallyInvokedURL.startsWith(globalManager.getUniversity().getTargetLocation() + "/portal") && externallyInvokedSite != null) {
                globalManager.setPersistantSelection(new PersistantSelection(externallyInvokedSite == null ? null : externallyInvokedSite.getId()));
            }
        }

        return (externallyInvokedURL != null && externallyInvokedSite != null);
    }

    /**
     * Shown each time the home page is built, whenever the server response carries a non-empty
     * login popup text.
     */
    private void applyGreetingPopup() {
        if(globalManager == null || globalManager.getServerNextResponse().getApp_pop_on_login() == null || globalManager.getServerNextResponse().getApp_pop_on_login().length() == 0) return;

        popUpMessage(globalManager.getServerNextResponse().getApp_pop_on_login(), "Close");
    }

    /**
     * The server banner is tagged with its URL inside a LinkTag. onClick opens the URL in a viewer
     * and ignores the tap when the URL is null.
     */
    private void applyBanner() {
        if(globalManager == null || globalManager.getServerNextResponse().getBanner_text() == null || globalManager.getServerNextResponse().getBanner_text().length() == 0) return;

        RelativeLayout item = createBanner(globalManager.getServerNextResponse().getBanner_text(), R.color.white, R.color.dark_general_banner);
        item.setTag(new LinkTag(globalManager.getServerNextResponse().getBanner_url()));
        item.setOnClickListener(this);
        mainContent.addView(item);
    }

    /**
     * Inflates the themed banner layout. textColor and bgColor are colour resource ids and are
     * resolved here.
     */
    private RelativeLayout createBanner(String message, int textColor, int bgColor) {
        RelativeLayout generalInstance = (RelativeLayout)LayoutInflater.from(this).inflate(generalBannerLayout, null, false);

        ((TextView)generalInstance.findViewById(R.id.BannerText)).setText(message);
        ((TextView)generalInstance.findViewById(R.id.BannerText)).setTextColor(getResources().getColor(textColor));
        ((TextView)generalInstance.findViewById(R.id.BannerText)).setBackgroundColor(getResources().getColor(bgColor));

        return generalInstance;
    }

    /**
     * When the server enables the large ads-library banner, it replaces everything else. Otherwise
     * an advert image already saved on disk is shown. When that image is missing or is not a file,
     * the home page gets the "Let's Get Started" empty message instead.
     */
    private void applyAdvert() {
        if(globalManager == null) return;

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
            // pixelConvert turns 15 dp into device pixels, for example 30 px at density 2.
            adview.setPadding(pixelConvert(15), pixelConvert(15), pixelConvert(15), pixelConvert(15));

            // A click URL of the form "FEATURE:<name>" becomes the matching MENU_FEATURE tag, so
            // tapping the advert opens that feature through onClick like its menu tile. Any other
            // URL, including null, is wrapped in an AddPopper and opens in a viewer.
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


            if(analytics != null) analytics.postAnalyticTag(globalManager.getUniversity(), "Displayed Advert - " + Utils.getFileNameFromURL(response.getAd().getUrlOfAd()), true);
        }
    }

    /**
     * Set by every setLoadingStatus call. A title tap retries only while this is true, and
     * LoadChatRoom shifts its insert index down by one so it stays below the error banner.
     */
    private boolean errorOccured;

    /**
     * Builds the home page entirely in onPostExecute. The background step returns null and only
     * serves to pass the task through the scheduler like the other loaders.
     */
    private class LoadHome extends AsyncTask<Void, Void, GenericResult> {

        @Override
        protected void onPostExecute(GenericResult result) {
            // Synchronising on schedular and checking hasNext() lets a load queued later win. If
            // another task is waiting, or this one was cancelled, the result is discarded without
            // touching mainContent.
            synchronized (schedular) {
                if(schedular.hasNext() || isCancelled()) return;
            }

            // Clears the column and inserts the loading banner, which setLoadingStatus(false,
            // false) removes at the end. The weather, server banner, advert and popup below are
            // added in that order.
            resetMainContentConditions();

            setTitle("Hello " + globalManager.getUserProfile().getFirstName(), false);

            applyWeatherBanner();
            applyBanner();
            applyAdvert();
            applyGreetingPopup();

            setThumbButton(true);
            deselectAllTabs();

            // Saving NONE makes the next resumeFromState return false, so the home page is what
            // reappears after a restart.
            globalManager.setPersistantSelection(new PersistantSelection(AppConstants.MENU_FEATURE.NONE));
            setLoadingStatus(false, false);
        }

        @Override
        protected GenericResult doInBackground(Void... params) {
            return null;
        }
    }



    /**
     * Tag type for the server banner. onClick recognises it by its class and opens the stored URL.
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
     * Tag type for the custom advert image. It carries the Advert whose click URL onClick logs and
     * opens.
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


  /* Weather */
  private void applyWeatherBanner() {
    /* Sticky Header Banner */
    if (!globalManager.getServerNextResponse().getWeather_enabled()) {
      // Nothing is drawn when the server has disabled weather.
      return;
    }

    WeatherAeris forecast = globalManager.getServerNextResponse().getWeather();
    LinearLayout theWeather = (LinearLayout) LayoutInflater.from(this).inflate(weatherLayout, null, false);

    // The capture time is in seconds, hence the factor 1000. A forecast older than 43200 seconds
    // is treated as missing. For example, one captured 13 hours ago gives 46800 seconds, so the
    // banner shows "No Weather Available" with the details hidden.
    View theCharts = theWeather.findViewById(R.id.WeatherExtra);
    /* Check whether valid data exists (no older than half a day) */
    if (forecast == null || ((System.currentTimeMillis() - forecast.getCaptureTime() * 1000L) / 1000L > 86400 / 2)) {
      ((TextView) theWeather.findViewById(R.id.WeatherText)).setText("...");
      ((TextView) theWeather.findViewById(R.id.WeatherSubtitle)).setText("No Weather Available");
      theCharts.setVisibility(View.GONE);
      mainContent.addView(theWeather);
    } else {
      // "hh:mm aaa" gives 12-hour times such as "06:41 AM". Sunrise and sunset are also stored in
      // seconds and multiplied by 1000.
      SimpleDateFormat formatter = new SimpleDateFormat("hh:mm aaa");
      ((TextView) theWeather.findViewById(R.id.WeatherText)).setText(forecast.getWeatherDescription() + ", " + Math.round(forecast.getCurrentTemp()) + "°C");
      ((TextView) theWeather.findViewById(R.id.WeatherSubtitle)).setText("Tap for Campus Weather");
      ((TextView) theWeather.findViewById(R.id.WeatherMinTemp)).setText("Min: " + Math.round(forecast.getMinTempC()) + "°C");
      ((TextView) theWeather.findViewById(R.id.WeatherMaxTemp)).setText("Max: " + Math.round(forecast.getMaxTempC()) + "°C");
      ((TextView) theWeather.findViewById(R.id.WeatherWind)).setText("Wind Speed: " + Math.round(forecast.getWindKPH()) + " km/h");
      ((TextView) theWeather.findViewById(R.id.WeatherWindDir)).setText("Wind Dir: " + forecast.getWindDir().toUpperCase());
      ((TextView) theWeather.findViewById(R.id.WeatherRainfall)).setText("Precipitation: " + forecast.getPrecipMM() + " mm");
      ((TextView) theWeather.findViewById(R.id.WeatherHumidity)).setText("Humidity: " + Math.round(forecast.getHumidity()) + "%");
      ((TextView) theWeather.findViewById(R.id.WeatherSunrise)).setText("Sunrise: " + formatter.format(forecast.getSunrise() * 1000L));
      ((TextView) theWeather.findViewById(R.id.WeatherSunset)).setText("Sunset: " + formatter.format(forecast.getSunset() * 1000L));

      // The banner carries the details view as its tag, and the details are then detached from the
      // inflated layout. This lets onClick insert them as a separate mainContent child directly
      // below the banner's row and remove them again.
      theWeather.findViewById(R.id.WeatherMainBanner).setOnClickListener(this);
      theWeather.findViewById(R.id.WeatherMainBanner).setTag(theCharts);

      theWeather.removeView(theCharts);
      mainContent.addView(theWeather);
    }
  }

  /**
   * bootstrapMenuSystemAndTitle
   * Util method that sets up the slingMenu, LeftMenu, RightMenu and Title components
   */
  private void bootstrapMenuSystemAndTitle() {
    /* Set Title and its style */
    title.setBackgroundColor(getResources().getColor(titleBGColor));
    // Despite the tag name, onClick treats a title tap as a retry. It reruns resumeFromState only
    // while errorOccured is true, and otherwise does nothing.
    title.setTag(AppConstants.OPERATIONS.logoutTitleBarTap);
    title.setOnClickListener(this);

    // Set Menu Styles, parent layout and atrributes
    leftMenu.setBackgroundColor(getResources().getColor(menuBGColor));
    rightMenu.setBackgroundColor(getResources().getColor(menuBGColor));

    // containers
    leftMenuContainer = (ScrollView) findViewById(R.id.LeftMenuScroller);
    // The two scrollers are detached from the screen layout because SlidingMenu adopts them below
    // as its left and right menus, and a view may have only one parent.
    rightMenuContainer = (ScrollView) findViewById(R.id.RightMenuScroller);
    screen.removeView(leftMenuContainer);
    screen.removeView(rightMenuContainer);
    leftMenu.setVisibility(View.VISIBLE);
    rightMenu.setVisibility(View.VISIBLE);


    // the menu button buttons
    leftMenuButton.setOnClickListener(this);
    rightMenuButton.setOnClickListener(this);

    leftMenuButton.setTag(AppConstants.OPERATIONS.leftMenuButtonAction);
    // onClick maps these tags to operations: the left button toggles the sliding menu, and the
    // right button opens or closes the secondary tools menu.
    rightMenuButton.setTag(AppConstants.OPERATIONS.rightMenuButtonAction);

    // or that sliding menu thingy
    slidingMenu = new SlidingMenu(this);
    slidingMenu.setBackgroundColor(getResources().getColor(menuBGColor));
    slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
    // TOUCHMODE_MARGIN lets a swipe open a menu only when it starts inside the edge margin set by
    // setTouchmodeMarginThreshold, so horizontal gestures inside the content are left alone.
    slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

    // The shadow, width and margin constants are in dp and are converted to pixels with
    // pixelConvert.
    slidingMenu.setShadowWidth(pixelConvert(AppConstants.SHADOW_WIDTH));
    slidingMenu.setBehindWidth(pixelConvert(AppConstants.MENU_WIDTH));
    slidingMenu.setFadeDegree(AppConstants.FADE_DEGREE);
    slidingMenu.setShadowDrawable(R.drawable.menu_shadow_left);
    slidingMenu.setSecondaryShadowDrawable(R.drawable.menu_shadow_right);

    slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

    slidingMenu.setMenu(leftMenuContainer);
    slidingMenu.setSecondaryMenu(rightMenuContainer);

    slidingMenu.setTouchmodeMarginThreshold(pixelConvert(AppConstants.SLIDING_MARGIN));


    /* The Vertical Transitional Effect */
    enableContentTransition();
  }

  /**
   * enableContentTransition
   * Activate the mainContent transitional effects
   */
  private void enableContentTransition() {
    // Installs a fresh 300 ms LayoutTransition. Because it is a new object each time, any
    // transition types disabled by expandFeedItem or LoadUCTTrade are active again after the next
    // reset.
    LayoutTransition lt = new LayoutTransition();
    lt.setDuration(300);
    mainContent.setLayoutTransition(lt);
  }

  /**
   * setMenuButtonSelected
   * Highlights a menu button that was tapped
   *
   * @param button
   * the button that was tapped
   * @param title
   * the succeeding window title
   * @param siteTab
   * the Site that this tab represents
   */
  private void setMenuButtonSelected(View button, String title, Site siteTab) {
    // Paints the tile as selected and, when a Site is given, flags it so getSelectedSite finds it.
    // A non-null title is faded in through setTitle. Callers deselect the other tiles first.
    button.setBackgroundColor(getResources().getColor(menuTileSelectedColor));
    ((TextView) button.findViewById(R.id.courseName)).setTextColor(getResources().getColor(activeTextColor));
    if (siteTab != null) {
      siteTab.setSiteIsSelected(true);
    }

    if (title != null) {
      setTitle(title, true);
    }
  }

  /**
   * Builds one tappable tile per emergency contact for the QuickMenu. The general contacts are
   * copied into a new map, so adding the university-specific ones never changes the shared
   * constant map.
   */
  public LinearLayout getEmergencyTabs() {
    LinearLayout holder = new LinearLayout(this);
    holder.setOrientation(LinearLayout.VERTICAL);

    // since the emergency contacts are a hash map, we'll need to sort the keys alphabetically
    HashMap<String, String> contacts = new HashMap<String, String>(AppConstants.GENERAL_EMERGENCY_CONTACTS);
    if (globalManager.getUniversity().getUniversityNameShort().equals("UCT")) {
      contacts.putAll(AppConstants.EMERGENCY_CONTACTS_UCT);
    }

    if (globalManager == null) {
      return holder;
    }


    // HashMap iteration order is unspecified, so the names are sorted to give a stable
    // alphabetical list.
    ArrayList<String> keys = new ArrayList<String>(contacts.keySet());
    Collections.sort(keys);

    for (String contactName : keys) {
      RelativeLayout entry = createMenuButton(leftMenuTileLayout, menuTileUnselectedColor, inactiveTextColor, contactName, true);
      // The ContactNumber tag routes a tap to the call dialog in onClick.
      entry.setTag(new ContactNumber(contactName, contacts.get(contactName)));
      holder.addView(entry);
    }
    return holder;
  }


  /**
   * bootstrapLeftMenu
   * Initializes the left menu layout
   */
  private void bootstrapLeftMenu() {
    // Without a site list there is nothing to put in the menu, so the user is sent back to login.
    if (globalManager.getCurrentSessionSites() == null || leftMenu == null) {
      goBackToLogin(false);
      return;
    }
    /* User Details and Menu Header */

    RelativeLayout menuHeader = createMenuButton(leftMenuTitleLayout, menuBGColor, inactiveTextColor, null, false);

    // If any header value is missing, the exception is swallowed and the whole header is left out
    // of the menu, because addView is the last step in the try.
    try {
      ((TextView) menuHeader.findViewById(R.id.studentName)).setText(globalManager.getUserProfile().getDisplayName());
      ((TextView) menuHeader.findViewById(R.id.studentCode)).setText(globalManager.getUserProfile().getEid().toUpperCase());
      // The header's settings button is tagged openHome, so tapping it reloads the home page and
      // toggles the menu.
      menuHeader.findViewById(R.id.menuSettingsButton).setTag(AppConstants.OPERATIONS.openHome);
      menuHeader.findViewById(R.id.menuSettingsButton).setOnClickListener(this);
      leftMenu.addView(menuHeader);
    } catch (Exception ignored) {
    }

    // One tile per session site, with the workspace default pre-highlighted. The tile is stored on
    // its Site so deselect passes and onClick can reach it from the model.
    for (Site sortedSite : globalManager.getCurrentSessionSites()) {
      RelativeLayout sortedSiteMenuButton = createMenuButton(
        leftMenuTileLayout,
        (sortedSite.isWorkspaceDefault()) ? menuTileSelectedColor : menuTileUnselectedColor,
        (sortedSite.isWorkspaceDefault()) ? activeTextColor : inactiveTextColor,
        sortedSite.getTitle(), true);
      sortedSiteMenuButton.setTag(sortedSite);
      sortedSite.setView(sortedSiteMenuButton);
      leftMenu.addView(sortedSiteMenuButton);
    }

    featureTabs = new ArrayList<View>();

    // "Other" is an inactive heading tile. It is not clickable, is painted in the permanent
    // inactive colours, and is kept in featureTabs with the NONE tag so deselect passes restore
    // those colours.
    createMenuFeature("Other", menuTileInactiveColor, permInactiveColor, AppConstants.MENU_FEATURE.NONE, false, true, true, null);
    createMenuFeature("Downloads", menuTileUnselectedColor, inactiveTextColor, AppConstants.MENU_FEATURE.FEATURE_DOWNLOADS, true, true, true, R.drawable.downloadicon);
    // Emergency Contacts carries a QuickMenu tag rather than a MENU_FEATURE, so it is added to the
    // menu but kept out of featureTabs.
    createMenuFeature("Emergency Contacts", menuTileUnselectedColor, inactiveTextColor, new QuickMenu(getEmergencyTabs(), this, "Emergency Contacts", "Back"), true, false, true, R.drawable.icon_emergency);

    // University-specific features appear only when the short name matches and the server response
    // is present, and each one only when its own server flag is on.
    if (globalManager.getUniversity().getUniversityNameShort().equals("UCT") && globalManager.getServerNextResponse() != null) {
      if (globalManager.getServerNextResponse().getUct_jammie_enabled()) {
        createMenuFeature("Jammie Shuttle", menuTileUnselectedColor, inactiveTextColor, AppConstants.MENU_FEATURE.FEATURE_UCT_JAMMIE, true, true, true, R.drawable.icon_shuttle);
      }
      if (globalManager.getServerNextResponse().getUct_cal_enabled()) {
        createMenuFeature("UCT Calendar", menuTileUnselectedColor, inactiveTextColor, AppConstants.MENU_FEATURE.FEATURE_UCT_CALENDAR, true, true, true, R.drawable.icon_calendar);
      }
      if (globalManager.getServerNextResponse().getUct_radio_enabled()) {
        createMenuFeature("UCT Radio", menuTileUnselectedColor, inactiveTextColor, AppConstants.MENU_FEATURE.FEATURE_UCT_RADIO, true, true, true, R.drawable.uctradio);
      }
      if (globalManager.getServerNextResponse().getUct_maps_enabled()) {
        createMenuFeature("UCT Maps", menuTileUnselectedColor, inactiveTextColor, AppConstants.MENU_FEATURE.FEATURE_UCT_MAPS, true, true, true, R.drawable.icon_map);
      }
      if (getGlobalManager().getServerNextResponse().getUct_trade_enabled()) {
        createMenuFeature("UCT Trade", menuTileUnselectedColor, inactiveTextColor, AppConstants.MENU_FEATURE.FEATURE_UCT_TRADE, true, true, true, R.drawable.icon_trade);
      }
      if (globalManager.getServerNextResponse().getUct_varsity_enabled()) {
        createMenuFeature("Varsity News", menuTileUnselectedColor, inactiveTextColor, AppConstants.MENU_FEATURE.FEATURE_UCT_VARSITY_NEWS, true, true, true, R.drawable.icon_news);
      }
    }

    // Logout is the last tile. Its operation tag makes onClick ask for confirmation before a full
    // logout.
    RelativeLayout logoutButton = createMenuButton(leftMenuTileLayout, menuLogoutColor, activeTextColor, "Logout", true);
    logoutButton.findViewById(R.id.TileIcon).setVisibility(View.VISIBLE);
    ((ImageView) logoutButton.findViewById(R.id.TileIcon)).setImageResource(R.drawable.icon_logout);
    logoutButton.findViewById(R.id.MenuTileSeperator).setVisibility(View.GONE);
    logoutButton.setTag(AppConstants.OPERATIONS.logout);
    leftMenu.addView(logoutButton);
  }

  /**
   * bootstrapRightMenu
   * Initializes the right menu layout with the specified site's tools
   *
   * @param siteTab the Site object of the site that was selected
   */
  private void bootstrapRightMenu(Site siteTab) {
    // Rebuilds the tools menu for a site. With no site or no tool list, the right button is hidden
    // and SlidingMenu is limited to LEFT mode, so the empty right menu cannot be swiped open.
    if (rightMenu == null) {
      return;
    }
    rightMenu.removeAllViews();

    if (siteTab == null || siteTab.getTools() == null) {
      rightMenuButton.setVisibility(View.INVISIBLE);
      slidingMenu.setMode(SlidingMenu.LEFT);
      return;
    }
    rightMenuButton.setVisibility(View.VISIBLE);
    slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
    // Child 0 is a non-clickable "Course Tools" header, which is why deselectAllToolTabs starts at
    // index 1.
    RelativeLayout selectedSiteDescriptor = createMenuButton(rightMenuTileLayout, menuTileSelectedColor, activeTextColor, "Course Tools", false);
    selectedSiteDescriptor.findViewById(R.id.RightMenuSep).setBackgroundColor(getResources().getColor(R.color.black));
    rightMenu.addView(selectedSiteDescriptor);

    for (Site.Tool tool : siteTab.getTools()) {
      RelativeLayout toolMenuButton = createMenuButton(rightMenuTileLayout, menuTileUnselectedColor, inactiveTextColor, tool.getTitle(), true);
      // Each tool tile is tagged with its Tool and stored on it, so the Tool branch of onClick can
      // highlight the new tile after this rebuild.
      toolMenuButton.setTag(tool);
      tool.setView(toolMenuButton);
      rightMenu.addView(toolMenuButton);
    }
  }

  /**
   * deselectTab
   * De-highlights a menu button that has been previously highlighted
   *
   * @param target the matching tab button
   */
  public void deselectTab(View target, boolean withPermanentColor) {
    // withPermanentColor picks the inactive colour pair used by the "Other" heading instead of the
    // normal unselected pair.
    target.setBackgroundColor(getResources().getColor(
      (!withPermanentColor) ? menuTileUnselectedColor : menuTileInactiveColor
    ));
    ((TextView) target.findViewById(R.id.courseName)).setTextColor(getResources().getColor(
      (!withPermanentColor) ? inactiveTextColor : permInactiveColor
    ));
  }

  /**
   * Also clears each site's selected flag, so getSelectedSite returns null until a site is picked
   * again. A missing site list sends the user to login.
   */
  private void deselectAllSiteTabs() {
    if (globalManager == null || globalManager.getCurrentSessionSites() == null) {
      goBackToLogin(false);
      return;
    }

    for (Site currentSessionSite : globalManager.getCurrentSessionSites()) {
      deselectTab(currentSessionSite.getView(), false);
      currentSessionSite.setSiteIsSelected(false);
    }
    deselectAllFeatureTabs();
  }

  private void deselectAllToolTabs() {
    if (rightMenu == null) {
      return;
    }
    for (int i = 1; i < rightMenu.getChildCount(); i++) {
      deselectTab(rightMenu.getChildAt(i), false);
    }
  }

  /**
   * Gives each feature tile its normal icon back; setMenuFeature swaps in the white variant when a
   * feature is selected. The NONE heading has no icon case, so only its colours are reset.
   */
  private void deselectAllFeatureTabs() {
    for (View currentFeature : featureTabs) {
      AppConstants.MENU_FEATURE featureTag = (AppConstants.MENU_FEATURE) currentFeature.getTag();
      deselectTab(currentFeature, featureTag == AppConstants.MENU_FEATURE.NONE);
      switch (featureTag) {
        case FEATURE_DOWNLOADS:
          ((ImageView) currentFeature.findViewById(R.id.TileIcon)).setImageResource(R.drawable.downloadicon);
          break;
        case FEATURE_UCT_JAMMIE:
          ((ImageView) currentFeature.findViewById(R.id.TileIcon)).setImageResource(R.drawable.icon_shuttle);
          break;
        case FEATURE_UCT_CALENDAR:
          ((ImageView) currentFeature.findViewById(R.id.TileIcon)).setImageResource(R.drawable.icon_calendar);
          break;
        case FEATURE_UCT_TRADE:
          ((ImageView) currentFeature.findViewById(R.id.TileIcon)).setImageResource(R.drawable.icon_trade);
          break;
        case FEATURE_UCT_RADIO:
          ((ImageView) currentFeature.findViewById(R.id.TileIcon)).setImageResource(R.drawable.uctradio);
          break;
        case FEATURE_UCT_MAPS:
          ((ImageView) currentFeature.findViewById(R.id.TileIcon)).setImageResource(R.drawable.icon_map);
          break;
        case FEATURE_UCT_VARSITY_NEWS:
          ((ImageView) currentFeature.findViewById(R.id.TileIcon)).setImageResource(R.drawable.icon_news);
          break;
      }
    }
  }

  /**
   * Used when a feature or the home page opens. Nothing stays highlighted, and the tools menu is
   * emptied and disabled.
   */
  private void deselectAllTabs() {
    deselectAllSiteTabs();
    deselectAllToolTabs();
    deselectAllFeatureTabs();
    bootstrapRightMenu(null);
  }

  /**
   * createMenuButton
   * Instantiates a menu button
   *
   * @param resId          the resource ID of the layout to be used for the specified button
   * @param unselectedBG   The unselected BG resource ID
   * @param textColorResId The text resource ID
   * @param buttonTitle    the menu button title (null to allow generic button - use for creation of partial and weather menu design)
   * @param isClickable    should the button have a click listener event?
   * @return the created menu button
   */
  public RelativeLayout createMenuButton(int resId, int unselectedBG, int textColorResId, String buttonTitle, boolean isClickable) {
    // Inflated without a parent so the caller decides where the tile goes. A null title skips the
    // colours and text, which is how header tiles are made. A clickable tile gets this activity as
    // its listener, so its tag decides what onClick does.
    RelativeLayout button = (RelativeLayout) LayoutInflater.from(this).inflate(
      resId, null, false
    );

    if (buttonTitle != null) {
      button.setBackgroundColor(getResources().getColor(unselectedBG));
      ((TextView) button.findViewById(R.id.courseName)).setTextColor(getResources().getColor(textColorResId));
      ((TextView) button.findViewById(R.id.courseName)).setText(buttonTitle);
    }

    if (isClickable) {
      button.setOnClickListener(this);
    }
    return button;
  }

  /**
   * Creates a feature tile with an optional icon. showInMenu adds it to the left menu, and
   * appendToFeatureGroup registers it for the pass in deselectAllFeatureTabs.
   */
  private RelativeLayout createMenuFeature(String featureTitle, int featureBackground, int textColor, Object featureDescriptor, boolean isClickable, boolean appendToFeatureGroup, boolean showInMenu, Integer iconResource) {
    RelativeLayout feature = createMenuButton(leftMenuTileLayout, featureBackground, textColor, featureTitle, isClickable);
    feature.setTag(featureDescriptor);
    if (iconResource != null) {
      feature.findViewById(R.id.TileIcon).setVisibility(View.VISIBLE);
      ((ImageView) feature.findViewById(R.id.TileIcon)).setImageResource(iconResource);
    }
    if (showInMenu) {
      leftMenu.addView(feature);
    }
    if (appendToFeatureGroup) {
      featureTabs.add(feature);
    }
    return feature;
  }

  /**
   * setTitle
   * Sets a new mainContent title
   *
   * @param title        the new mainContent title
   * @param withAnimation whether to show a title fade or not
   */
  private void setTitle(String title, boolean withAnimation) {

    // With animation, the current text fades out over the title fade duration, and the new text
    // goes to a TitleAnimation listener instead of being set here.
    if (withAnimation) {
      fadeAnimation(this.title, 1f, 0f, AppConstants.ANIMATION_TITLE_FADE_DURATION, 0, true, true, new TitleAnimation(this.title, title, this));
      return;
    }

    this.title.setText(title);
  }

  /**
   * Loading true records the start time and inserts the loading banner. Loading false logs the
   * elapsed time, removes the banner and, when hasError is true, inserts the error banner in its
   * place. The try swallows the IllegalStateException that addView throws when a banner is still
   * attached, for example after two loading calls in a row.
   */
  private void setLoadingStatus(Boolean isLoading, Boolean hasError) {

    if (isLoading) {
      this.timestamp = System.currentTimeMillis();
    } else {
      Log.d("Vula", "Loading duration: " + (System.currentTimeMillis() - timestamp));
    }

    if (!isLoading) {
      schedular.hasNext();
    }


    this.errorOccured = hasError;
    try {
      if (isLoading) {
        // With radio playing, the banner goes in at the PotentialRadioBanner view's current index
        // and pushes that view down one place. If that view is absent, indexOfChild returns -1 and
        // addView appends at the end. Without radio, the banner goes to the top.
        mainContent.addView(
          loadingBanner,
          (radioThread != null) ? mainContent.indexOfChild(mainContent.findViewById(R.id.PotentialRadioBanner)) : 0
        );
      } else {
        mainContent.removeView(loadingBanner);
        if (hasError) {
          mainContent.addView(
            loadingBannerError,
            (radioThread != null) ? mainContent.indexOfChild(mainContent.findViewById(R.id.PotentialRadioBanner)) : 0
          );
        }
      }
    } catch (Exception e) {
    }
  }


  /**
   * With no radio thread, any leftover player is stopped and released. Otherwise a "Tap To Stop
   * Streaming" banner is added; tapping it removes the banner and stops playback.
   */
  private void applyGlobalRadioBanner() {
    if (radioThread == null) {
      radioStream(false);
      return;
    }
    RelativeLayout radioBanner = createBanner(getRadioStreamButtonText(), R.color.white, R.color.dark_general_radio_stream);
    radioBanner.setTag(AppConstants.OPERATIONS.stopRadioStream);
    radioBanner.setOnClickListener(this);
    mainContent.addView(radioBanner);
  }

  /**
   * getCurrentFocus can return null when nothing has focus; the exception that follows is ignored.
   */
  private void hideKeyboard() {
    try {
      InputMethodManager inputManager = (InputMethodManager)
        getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    } catch (Exception ignored) {
    }
  }

  /**
   * The shared first step of every content change. The transition is removed before clearing so
   * old views vanish without animating, and is reinstalled afterwards. Chat state and its polling
   * timer are dropped so an old room stops updating. Finally the loading banner is shown and the
   * radio banner restored.
   */
  private void resetMainContentConditions() {
    hideKeyboard(); // just to be sure
    setThumbButton(false); // reset thumb button
    hasWarnedExit = false;
    mainContent.setLayoutTransition(null);
    mainContent.removeAllViewsInLayout();
    mainContentScroller.scrollTo(0, 0);
    enableContentTransition();
    chatBoxUIMessages = null;
    if (chatRoomTimer != null) {
      chatRoomTimer.cancel();
      chatRoomTimer = null;
    }
    if (findViewById(R.id.ChatBoxWrapper).getVisibility() == View.VISIBLE) {
      fadeAnimation(findViewById(R.id.ChatBoxWrapper), 1f, 0f, 400, 200, false, false, null);
    }
    findViewById(R.id.ChatBoxWrapper).setVisibility(View.GONE);
    setLoadingStatus(true, false);
    applyGlobalRadioBanner();
  }

    private void createGoogleAdBanner(final boolean isLarge){
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Screen width in dp: for example, 1080 px at density 3 gives 360 dp.
            float dpWidth = displayMetrics.widthPixels / displayMetrics.density;


            if (!isLarge) {
                final RelativeLayout inflatedLayout = (RelativeLayout) LayoutInflater.from(this).inflate(generalGoogleAdvertLayout, null, false);
                final AdView ad = new AdView(this);
                // The small banner is 9 dp narrower than the screen, capped at 1191, and 80 dp
                // tall, so 360 dp gives 351 x 80. If it fails to load, its whole row is hidden.
                int width = Math.min(Math.round(dpWidth) - 9, 1191);//Limits ad size to Max Width
                ad.setAdSize(new AdSize(width, 80));
                ad.setAdUnitId("ca-app-pub-2942149349983423/4294843432");
                ad.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                AdRequest adRequest = new AdRequest.Builder().build();
                ad.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        fadeAnimation(ad, 0f, 1f, 300, 0, true,false,null);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        inflatedLayout.setVisibility(View.GONE);
                    }
                });
                ad.loadAd(adRequest);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                ((RelativeLayout) inflatedLayout.findViewById(R.id.AdmobContainer)).addView(ad, params);
                fadeAnimation(inflatedLayout, 0f, 1f, 300, 350, true,false,null);
                mainContent.addView(inflatedLayout);
            } else {
                final RelativeLayout inflatedLayout = (RelativeLayout) LayoutInflater.from(this).inflate(generalGoogleAdvertMainLayout, null, false);
                final AdView ad = new AdView(this);
                // The large banner is 42 dp narrower, capped at 1158, and 300 dp tall, so 360 dp
                // gives 318 x 300. If it fails, it is hidden and the empty home message is shown
                // instead.
                ad.setAdSize(new AdSize(Math.min(Math.round(dpWidth) - 42, 1158), 300));
                ad.setAdUnitId("ca-app-pub-2942149349983423/9175279804");
                ad.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                AdRequest adRequest = new AdRequest.Builder().build();
                ad.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        fadeAnimation(ad, 0f, 1f, 300, 0, true,false,null);
                        inflatedLayout.findViewById(R.id.SponMessage).setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        inflatedLayout.setVisibility(View.GONE);
                        showEmptyMessage("Let's Get Started","Swipe right for more");
                    }
                });
                ad.loadAd(adRequest);
                ((LinearLayout) inflatedLayout.findViewById(R.id.AdContainer)).addView(ad);
                mainContent.addView(inflatedLayout);
            }
            // Any exception from the ads library is swallowed, so a missing advert never breaks
            // the page.
            if (analytics != null)
                analytics.postAnalyticTag(globalManager.getUniversity(), ("Displayed Advert - " + (isLarge ? "Large Banner" : "Small Banner")), true);


        }catch(Exception e){
            //No advert available
        }
    }

    /**
     * Inflates a collapsed feed row. The HTML description is reduced to text with whitespace runs
     * collapsed to single spaces. The bell shows when a reminder is stored for this id. The tag is
     * the feed item itself, so a tap expands the row and SetReminder can find it.
     */
    private RelativeLayout createGeneralFeedItem(String feedItemID, String title, String date, String description, int tabColour, Object tag, boolean hasAttachment) {
        //Create new item via Inflation
        final RelativeLayout inflatedLayout = (RelativeLayout) LayoutInflater.from(this).inflate(generalItemLayout, null, false);

        //Change required variables of new item
        if (title != null)
            ((TextView) inflatedLayout.findViewById(R.id.itemHeading)).setText(title);

        if (date != null)
            ((TextView) inflatedLayout.findViewById(R.id.itemDate)).setText(date);

        if (description != null) {
            ((TextView) inflatedLayout.findViewById(R.id.itemDescription)).setText(Jsoup.parse(description).text().replaceAll("\\s+"," "));
        } else
            ((TextView) inflatedLayout.findViewById(R.id.itemDescription)).setText("No Description");

        if(!hasAttachment)
            inflatedLayout.findViewById(R.id.attatchmentImage).setVisibility(View.GONE);

        inflatedLayout.findViewById(R.id.reminderBell).setVisibility(globalManager.hasNotificationForGeneralItemWithID(feedItemID) ? View.VISIBLE : View.GONE);

        inflatedLayout.findViewById(R.id.itemTab).setBackgroundColor(getResources().getColor(tabColour));
        inflatedLayout.setTag(tag);

        inflatedLayout.setOnClickListener(this);

        return inflatedLayout;
    }

    /**
     * Merges a site's announcements, assignments and calendar items into one list, skipping any
     * that are null. A null site gives null.
     */
    private ArrayList<GeneralFeedSortable> getFeedItemsFromSite(Site siteToParse) { //returns a list of GeneralFeedSortable objects from a specified site
        if (siteToParse == null)
            return null;

        ArrayList<GeneralFeedSortable> genericList = new ArrayList<>();

        if (siteToParse.getAnnouncements() != null)
            genericList.addAll(siteToParse.getAnnouncements());
        if (siteToParse.getAssignments() != null)
            genericList.addAll(siteToParse.getAssignments());
        if (siteToParse.getCalendarItems() != null)
            genericList.addAll(siteToParse.getCalendarItems());

        return genericList;
    }

    /**
     * Sorts the given list in place with Utils.sortGeneralFeedItems and builds one collapsed row
     * per item in that order. An item whose row cannot be built is left out. A null list gives
     * null, which LoadSiteContent treats as failure.
     */
    private ArrayList<RelativeLayout> generatePanesFromFeedItems(ArrayList<GeneralFeedSortable> feedItemsToGenPanesFor) {
        if (feedItemsToGenPanesFor == null)
            return null;

        ArrayList<RelativeLayout> panes = new ArrayList<>();

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        //LOOP THROUGH AND ADD ALL SITES
        Utils.sortGeneralFeedItems(feedItemsToGenPanesFor); //Sort items

        for (GeneralFeedSortable generalFeedItem : feedItemsToGenPanesFor) { //basic loop through the sites
            try {
                panes.add(createGeneralFeedItem(generalFeedItem.getID(),generalFeedItem.getItemTitle(), sdf.format((new Date(generalFeedItem.getItemEpoch()))), generalFeedItem.getItemContent(), getGeneralFeedItemColour(generalFeedItem), generalFeedItem, generalFeedItem.getItemHasAttachment()));
            } catch (Exception e) {
                //No Date or it is unavailable (error thrown)
            }
        }

        return panes;
    }

    /**
     * Adds a heading at most once. It inserts nothing when added is already true or title is null,
     * and it always returns true so the caller records the heading as done. When the server
     * enables small adverts, an advert follows each heading that is inserted.
     */
    private boolean addSeperator(String title, boolean added) {
        if (!added && title != null) {
            RelativeLayout seperator = (RelativeLayout) LayoutInflater.from(this).inflate(generalItemSeperatorLayout, null, false);
            ((TextView) seperator.findViewById(R.id.SeperatorText)).setText(title);
            mainContent.addView(seperator);
            if(globalManager.getServerNextResponse().admob_small_enabled)
                createGoogleAdBanner(false);//Display Small Advert
        }
        return true;
    }

    /**
     * Unknown item types and null both give 0.
     */
    private int getGeneralFeedItemColour(GeneralFeedSortable item) {
        //GET ASSOCIATED TAB COLOUR OF ITEM
        if (item == null)
            return 0;

        if (item instanceof Assignments.Assignment) {
            return assignmentTabColor;
        } else if (item instanceof Announcements.Announcement) {
            return announcementTabColor;
        } else if (item instanceof Calendar.CalendarItem) {
            return calendarTabColor;
        } else {
            return 0;
        }
    }

    /**
     * Walks the panes in their sorted order and inserts an age heading before the first item of
     * each band. Each flag records whether its heading is done. An older band also marks every
     * newer flag, so no newer heading appears between older items.
     */
    private void loadPanes(ArrayList<RelativeLayout> panes) {

        boolean oneYear = false;
        boolean sixMonth = false;
        boolean oneMonth = false;
        boolean twoWeeks = false;
        boolean oneWeek = true;
        boolean recents = false;
        boolean upcoming = false;

        for (int i = 0; i < panes.size(); i++) {

            try {
                GeneralFeedSortable tag = (GeneralFeedSortable) panes.get(i).getTag();
                // daysBetween is the number of whole days between the item and now, plus one.
                // Joda's Interval throws when its start is after its end, so a future-dated item
                // lands in the catch and goes under "Upcoming Events".
                Interval interval = new Interval(new DateTime(tag.getItemEpoch()), new DateTime());
                Duration duration = interval.toDuration();
                int daysBetween = duration.toStandardDays().getDays() + 1;

                // For an item 20 days old, daysBetween is 21. "Two Weeks Ago" is added if not yet
                // shown, the week and recent flags are set, and the later checks add nothing. An
                // item 3 days old (daysBetween 4) falls through to "Recent".
                if (daysBetween > 365) {
                    oneYear = addSeperator("One Year Ago", oneYear);
                    //ALL PREVIOUS ARE ALSO UPDATED
                    sixMonth = true;
                    oneMonth = true;
                    twoWeeks = true;
                    oneWeek = true;
                    recents = true;
                }
                if (daysBetween > 180) {
                    sixMonth = addSeperator("Six Months Ago", sixMonth);
                    //ALL PREVIOUS ARE ALSO UPDATED
                    oneMonth = true;
                    twoWeeks = true;
                    oneWeek = true;
                    recents = true;
                }
                if (daysBetween > 30) {
                    oneMonth = addSeperator("One Month Ago", oneMonth);
                    //ALL PREVIOUS ARE ALSO UPDATED
                    twoWeeks = true;
                    oneWeek = true;
                    recents = true;
                }
                if (daysBetween > 14) {
                    twoWeeks = addSeperator("Two Weeks Ago", twoWeeks);
                    //ALL PREVIOUS ARE ALSO UPDATED
                    oneWeek = true;
                    recents = true;
                }
                if (daysBetween > 7) {
                    oneWeek = addSeperator("One Week Ago", oneWeek);
                    //ALL PREVIOUS ARE ALSO UPDATED
                    recents = true;
                }
                if (daysBetween > 0) {
                    recents = addSeperator("Recent", recents);

                }

            } catch (Exception e) { //NoDate Post - Upcoming Upload Date
                upcoming = addSeperator("Upcoming Events", upcoming);
            }

            if (panes.get(i) != null) {
                mainContent.addView(panes.get(i));
                // Heading and description fade in with separate random delays of 100 to 499 ms, so
                // rows appear staggered.
                fadeAnimation(panes.get(i).findViewById(R.id.itemDescription), 0, 1f, 500, new Random().nextInt(400)+100, true,true,null);
                fadeAnimation(panes.get(i).findViewById(R.id.itemHeading), 0, 1f, 500, new Random().nextInt(400)+100, true,true,null);
            }
        }
        // An empty pane list gives the "Looks Clear For Now" message.
        if (panes.size() == 0) {
            showEmptyMessage("Looks Clear For Now","Swipe left for more");
        }
    }

    /**
     * Appends the themed empty-state block; either line is hidden when its text is null.
     */
    private RelativeLayout showEmptyMessage(String message,String subMessage) {
        final RelativeLayout infLay = (RelativeLayout) LayoutInflater.from(this).inflate(emptyLayout, null, false);
        if(message == null)
            infLay.findViewById(R.id.AppLogoSlogan).setVisibility(View.GONE);
        else
            ((TextView)infLay.findViewById(R.id.AppLogoSlogan)).setText(message);

        if(subMessage == null)
            infLay.findViewById(R.id.AppLogoSlogan2).setVisibility(View.GONE);
        else
            ((TextView)infLay.findViewById(R.id.AppLogoSlogan2)).setText(subMessage);

        mainContent.addView(infLay);
        return infLay;
    }

    /**
     * expandFeedItem places the expanded view directly before the hidden collapsed row. After the
     * expanded view at index i is removed, the collapsed row sits at i; it is shown again and its
     * bell is refreshed, because a reminder may have changed while the item was expanded.
     */
    private void shrinkFeedItem(View expandedItemView) {
        try {
            for (int i = 0; i < mainContent.getChildCount(); i++) {
                if (mainContent.getChildAt(i) == expandedItemView) {
                    mainContent.removeViewAt(i);
                    mainContent.getChildAt(i).setVisibility(View.VISIBLE);
                    mainContent.getChildAt(i).findViewById(R.id.reminderBell).setVisibility(globalManager.hasNotificationForGeneralItemWithID(((GeneralFeedSortable)mainContent.getChildAt(i).getTag()).getID()) ? View.VISIBLE : View.GONE);
                    break;
                }
            }
        }catch(Exception e){
            //Error Shrinking Feed Item
        }

    }

    /**
     * Builds the expanded view of a feed item and puts it in place of its collapsed row. The date
     * line gains the author for announcements, and the status for assignments, with a submit hint
     * while the due time is still ahead. Calendar items replace their content with their category
     * and duration.
     */
    private void expandFeedItem(GeneralFeedSortable generalFeedSortable) {

        //COLLECT THE CONTENT AND DATE OF THE ITEM
        String contentMessage = generalFeedSortable.getItemContent() == null ? "" : generalFeedSortable.getItemContent();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy 'at' HH:mmaaa");
        String date = dateFormat.format(new Date(generalFeedSortable.getItemEpoch()));

        //APPEND OTHER RELATED INFORMATION
        if (generalFeedSortable instanceof Announcements.Announcement) {
            date += "\n" + ((Announcements.Announcement) generalFeedSortable).getCreatedByDisplayName();
        } else if (generalFeedSortable instanceof Assignments.Assignment) {
            date += "\nAssignment Status: " + ((Assignments.Assignment) generalFeedSortable).getStatus() + ((generalFeedSortable.getItemEpoch() > System.currentTimeMillis()) ? " | Please Submit Online" : "");
        } else if (generalFeedSortable instanceof Calendar.CalendarItem) {
            Calendar.CalendarItem item = ((Calendar.CalendarItem) generalFeedSortable);
            String tail = "";
            Long duration = item.getDuration();
            if (duration != null && duration != 0) {
                // One second is added before splitting the duration into a period: 5,399,000 ms
                // becomes 5,400,000, giving "1 Hour and 30 Minutes". A zero or null duration adds
                // no duration line.
                Period period = new Duration(duration + 1000).toPeriod();
                if (period.getHours() != 0) {
                    tail += period.getHours() + (period.getHours() == 1 ? " Hour" : " Hours");
                }
                if (period.getMinutes() != 0) {
                    tail += (tail.length() == 0 ? ("") : " and ") + period.getMinutes() + " Minutes";
                }

            }
            //Calendar items show their category and duration as content
            contentMessage = "Calendar Category: " + item.getType() + (tail.length() == 0 ? "" : ("<br>Event Duration: " + tail));
        }

        final RelativeLayout inflatedLayout = (RelativeLayout) LayoutInflater.from(this).inflate(generalItemExpandedLayout, null, false);

        ((TextView) inflatedLayout.findViewById(R.id.GeneralExpandTitle)).setText(generalFeedSortable.getItemTitle() != null ? generalFeedSortable.getItemTitle() : "");
        ((TextView) inflatedLayout.findViewById(R.id.GeneralExpandDate)).setText(date);

        // Content with img or table elements goes to the WebView with JavaScript off. Anything
        // else goes to the TextView through Html.fromHtml, with links enabled. Audio or object
        // elements only add a notice in front of the content.
        final boolean webView = (Jsoup.parse(contentMessage).select("img") != null && Jsoup.parse(contentMessage).select("img").size() != 0) || (Jsoup.parse(contentMessage).select("table") != null && Jsoup.parse(contentMessage).select("table").size() != 0);

        String validContentMessage = contentMessage;

        if ((Jsoup.parse(contentMessage).select("audio") != null && Jsoup.parse(contentMessage).select("audio").size() != 0) || (Jsoup.parse(contentMessage).select("object") != null && Jsoup.parse(contentMessage).select("object").size() != 0)){
            validContentMessage = "<p><i>There may be unsupported media within this message.<br>Please use the online website to view correctly.</i><br>----------<br></p>" +validContentMessage;
        }

        // belowView tracks which content view stays visible, so the layout rules below attach to
        // that view.
        int belowView = R.id.GeneralExpandContentWebview;
        if (webView) {
            final WebView webViewContent = ((WebView) inflatedLayout.findViewById(R.id.GeneralExpandContentWebview));
            webViewContent.loadDataWithBaseURL(null, validContentMessage, "text/html", "UTF-8", null);
            webViewContent.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            webViewContent.getSettings().setJavaScriptEnabled(false);
            inflatedLayout.findViewById(R.id.GeneralExpandContent).setVisibility(View.GONE);
        } else {
            ((TextView) inflatedLayout.findViewById(R.id.GeneralExpandContent)).setText(Html.fromHtml(validContentMessage));

            ((TextView) inflatedLayout.findViewById(R.id.GeneralExpandContent)).setMovementMethod(TextViewLinksEnabled.LocalLinkMovementMethod.getInstance());
            inflatedLayout.findViewById(R.id.GeneralExpandContentWebview).setVisibility(View.GONE);
            belowView = R.id.GeneralExpandContent;
        }

        //SETUP THE REMIND ME BUTTON IF NECESSARY
        inflatedLayout.findViewById(R.id.RemindMeButton).setTag(new RemindMeButtonContainer(generalFeedSortable));
        // The stored reminder epoch for this id decides the button label.
        setReminderButtonStatus((TextView) inflatedLayout.findViewById(R.id.RemindMeButton), globalManager.getNotificationEventEpoch(generalFeedSortable.getID()));

        //Fix the margins
        if (!generalFeedSortable.getItemHasAttachment()) {
            // Without attachments, the side strip stops at the bottom of the content view and the
            // attachment list is hidden. With attachments under a TextView, the list is moved
            // below that view. Each attachment row is tagged with its GenericAttachment, so
            // tapping it downloads the file.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inflatedLayout.findViewById(R.id.itemTabExpanded).getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_BOTTOM, belowView);
            inflatedLayout.findViewById(R.id.itemTabExpanded).setLayoutParams(params);
            inflatedLayout.findViewById(R.id.Attachments).setVisibility(View.GONE);
        } else {
            if (!webView) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inflatedLayout.findViewById(R.id.Attachments).getLayoutParams();
                params.addRule(RelativeLayout.BELOW, belowView);
                inflatedLayout.findViewById(R.id.Attachments).setLayoutParams(params);
            }
            //GET EACH ATTACHMENT AND CRATE A VIEW FOR IT
            for (GenericAttachment attachmentObject : generalFeedSortable.getItemAttachments()) {
                final RelativeLayout inflatedAttachmentLayout = (RelativeLayout) LayoutInflater.from(this).inflate(generalItemAttachmentLayout, null, false);
                ((TextView) inflatedAttachmentLayout.findViewById(R.id.AttachmentText)).setText(attachmentObject.getName());
                ((LinearLayout) inflatedLayout.findViewById(R.id.Attachments)).addView(inflatedAttachmentLayout);
                inflatedAttachmentLayout.setOnClickListener(this);
                inflatedAttachmentLayout.setTag(attachmentObject);
            }
        }
        inflatedLayout.findViewById(R.id.itemTabExpanded).setBackgroundColor(getResources().getColor(getGeneralFeedItemColour(generalFeedSortable)));
        inflatedLayout.setOnClickListener(this);

        //DISABLE THE ANIMATION OF VIEWS MOVING WHEN THE OLD POST DISAPPEARS
        try {
            // Without this, siblings would animate when the collapsed row disappears. The fresh
            // transition from enableContentTransition brings this type back after the next reset.
            mainContent.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        } catch (NoSuchMethodError e) {
            //SDK Does not Support removal of animation when changing views
        }

        //ADD NEW VIEW IN PLACE OF OLD
        for (int i = 0; i < mainContent.getChildCount(); i++) {
            if (mainContent.getChildAt(i).getTag() == generalFeedSortable) {
                mainContent.getChildAt(i).setVisibility(View.GONE);
                mainContent.addView(inflatedLayout, i);
                inflatedLayout.setTag(new GeneralFeedItemParent(inflatedLayout,generalFeedSortable));
                break;
            }
        }

        if (analytics != null)
            analytics.postAnalyticTag(globalManager.getUniversity(), "Feed item expanded", true);

    }

    /**
     * An epoch of 0 is the "syncing" value that SetReminder stores while sending, so the button is
     * disabled. A future epoch shows when the reminder fires. Null or a past epoch leaves "Remind
     * Me" active. A null button, which means the item is collapsed, is ignored.
     */
    private void setReminderButtonStatus(TextView button, Long epochSet) {
        if (button == null)
            return;

        button.setText("Remind Me");
        button.setOnClickListener(this);
        button.setVisibility(View.VISIBLE);

        try {
            if (epochSet != null && epochSet == 0) {
                button.setText("Syncing");
                button.setOnClickListener(null);
            }else if (epochSet != null && System.currentTimeMillis() < epochSet) {
                // For example, 30 hours away gives 30/24+1
                // = 2, so the button reads "Remind in 2 days". Anything under 24 hours shows a
                // clock time.
                double hoursWaiting = ((double) (epochSet - System.currentTimeMillis())) / 1000/3600;
                if(hoursWaiting < 24) { //Less than in a day
                    button.setText(new SimpleDateFormat("'Remind at' HH:mmaaa").format(epochSet)); //REMIND AT
                }else {
                    button.setText("Remind in " + ((int) (hoursWaiting / 24 + 1)) + " days");
                }
            }
        } catch (Exception e) {
            //ERROR SETTING REMINDER BUTTON
        }
    }

    private void initiatePaneDisplay(GenericResult.SiteContentResponse response) {
        //Remove all notifications from the global manager that are scheduled for non existant feed items (e.g. deleted since last sync)
        globalManager.removeVoidNotificationEvents();
        // Stale reminder events are removed first so bells reflect only items that still exist.
        // After the panes are drawn, a saved item id is expanded.
        ArrayList<RelativeLayout> panes = response.getPanes();
        loadPanes(panes);
        checkToOpenGeneralFeedItem(globalManager.getPersistantSelection().getItemID());
    }

    private Site getSelectedSite() {
        // Get the currently seleted site
        if (globalManager == null || globalManager.getCurrentSessionSites() == null) {
            // A missing site list sends the user to login. Otherwise null means no site is
            // flagged, as on the home page or a feature page.
            goBackToLogin(false);
            return null;
        }
        for (Site siteCurrent : globalManager.getCurrentSessionSites())
            if (siteCurrent.isSiteIsSelected())
                return siteCurrent;
        return null;
    }

	/**
	 * Tag for a downloaded file row; onClick opens the file. renameDiag replaces the File after a
	 * rename.
	 */
	private class FileUI{
		File file;
		public File getFile() {
			return file;
		}
		public void setFile(File file) {
			this.file = file;
		}
		public FileUI(File file) {
			super();
			this.file = file;
		}
		 
	}
	
	/**
	 * Tag for a folder's trash icon, pointing back at the folder row whose FolderUI lists the
	 * files to delete.
	 */
	private class DeleteFolder{
		RelativeLayout folderPanel;
		public DeleteFolder(RelativeLayout folderPanel) {
			super();
			this.folderPanel = folderPanel;
		}
		
	}
	
	/**
	 * Tag for a resource folder row. resourceViews collects every row inserted while the folder is
	 * open, so closing can remove them, including, recursively, those of subfolders. depth drives
	 * the indentation. It starts closed, and onClick flips the flag after each open or close.
	 */
	private class ClosableResourceFolder{
		ArrayList<RelativeLayout> resourceViews;
		Resources.Folder originalResources;
		int depth;
		boolean closed = true;
		
		public boolean isClosed() {
			return closed;
		}
		public void setClosed(boolean closed) {
			this.closed = closed;
		}
		public Resources.Folder getOriginalResources() {
			return originalResources;
		}
		public void setOriginalResources(Resources.Folder originalResources) {
			this.originalResources = originalResources;
		}
		public ArrayList<RelativeLayout> getResourceViews() {
			return resourceViews;
		}
		
		public int getDepth() {
			return depth;
		}
		public ClosableResourceFolder(ArrayList<RelativeLayout> resourceViews,
				Resources.Folder originalResources, int depth) {
			super();
			this.resourceViews = resourceViews;
			this.originalResources = originalResources;
			this.depth = depth;
		}
		
		
	}
	
	/**
	 * Needs the news layout already in mainContent, because it finds the title, web area and
	 * buttons there. The article HTML goes through Jsoup.clean with the relaxed whitelist and is
	 * loaded with the asset folder as base URL, so the bundled stylesheet and script paths
	 * resolve. A fresh WebView replaces the previous one each time.
	 */
	private void loadArticle(VarsityNewsArticle article, boolean previousNav , boolean nextNav){
		try {
			TextView header = (TextView)((mainContent.findViewById(R.id.ArticleTitle)));
			header.setText(article.getTitle());
			
			((RelativeLayout)mainContent.findViewById(R.id.ArticleWebviewSpace)).removeAllViews();
			WebView webview = getMainWebview(false);
			String webViewString = "<head><link href=\"css/bootstrap.min.css\" rel=\"stylesheet\"><script src=\"jquery.min.js\"></script> </head>";
			String articleContent = article.getContent() == null ? "" : Jsoup.clean(article.getContent(), Whitelist.relaxed());
			webview.loadDataWithBaseURL("file:///android_asset/", webViewString+articleContent, "text/html", "UTF-8", null);
			((RelativeLayout)mainContent.findViewById(R.id.ArticleWebviewSpace)).addView(webview);
			
			mainContent.findViewById(R.id.NextArticleButton).setVisibility((nextNav) ? View.VISIBLE : View.GONE);
			mainContent.findViewById(R.id.PreviousArticleButton).setVisibility((previousNav) ? View.VISIBLE : View.GONE);
			mainContentScroller.scrollTo(0, 0);
			
		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	/**
	 * Moves the spacer row to the end of mainContent, removing any earlier copy, and makes it
	 * focusable.
	 */
	private void resetEmptyMargin(){
		RelativeLayout emptyMarginTemplate =  (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.no_use_margin,null,false);
		if(mainContent.findViewById(R.id.No_Use_Margin_15) != null)
			mainContent.removeView(mainContent.findViewById(R.id.No_Use_Margin_15));
		emptyMarginTemplate.setFocusable(true);
		emptyMarginTemplate.setFocusableInTouchMode(true);
		mainContent.addView(emptyMarginTemplate);
	}
 
	/**
	 * Replaces any running poll with a timer that starts at once and fires every 15,000 ms on its
	 * own thread. Each run starts an UpdateChatroom only while this site is still the selected
	 * one. When no site is selected, the null lookup throws and that run is skipped.
	 */
	private void monitorChatRoom(final Site site,final String channelID){
		if(chatRoomTimer != null){
			chatRoomTimer.cancel();
		}
		chatRoomTimer = new Timer();
		chatRoomTimer.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				try{
					Log.d("Vula", "Updating Chat Room.");
					if(site.getId().equals(getSelectedSite().getId())){
						new UpdateChatroom(site,channelID).execute(new Void[]{});
					}
				}catch(Exception ignore){}
			}}, 0, 15000);
	}
	
	/**
	 * Under a minute gives fixed text. Under 24 hours gives AppUtils' duration text, which the
	 * second branch receives in milliseconds. Older messages show the date. For example, 90
	 * minutes is 5400 seconds, and 5400 / 3600 = 1, so the duration branch is used.
	 */
	private String getChatboxTimeStamp(long timeStamp){
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

		long differenceInSeconds = (System.currentTimeMillis() - timeStamp) / 1000;

		if(differenceInSeconds < 60){
			return "Less Than a Minute Ago";
		}else if(differenceInSeconds/3600 < 24){
			differenceInSeconds = System.currentTimeMillis() - timeStamp;
			return AppUtils.getDurationFormated(differenceInSeconds)+" Ago";
		}else{
			return dateFormat.format(timeStamp);
		}

	}

	/**
	 * Fills a chat tile; a null body leaves the template empty. Any HTML in the body is stripped
	 * to text first, then links and mentions are rebuilt as markup. The tag is the message id,
	 * which updateChatTimes reads. The owner bubble is used when the upper-cased author id equals
	 * the user name.
	 */
	private RelativeLayout populateChatTile(RelativeLayout chatTileTemplate,String author, String heading,String body,long date,String messageId,boolean isLast){
		if(body == null)
			return chatTileTemplate;

		body = Jsoup.parse(body).text();

		boolean isOwner = author.toUpperCase().equals(globalManager.getUserCreds().getUserName());

		chatTileTemplate.setTag(messageId);
		// A body longer than CHAT_ROOM_RENDER_MAX_CHARS keeps its first 14999 characters plus "
		// ...".
		if(body.length() >  AppConstants.CHAT_ROOM_RENDER_MAX_CHARS){
			body = body.substring(0,14999)+" ...";
		}

		// Each http or https URL becomes an anchor shown in white.
		body = body.replaceAll("\\b(https?\\:\\/\\/[\\w\\d:#@%/;$()~_?!+-=.,&]+)", "<a href=\"$0\" style=\"color: #ffffff\" >$0</a>");
		// The match needs a non-word character before the @, and that character is included in the
		// bold text. A mention at the very start of the body stays plain.
		body = body.replaceAll("(\\W)@[\\w]*", "<b>$0</b>");

		((TextView)chatTileTemplate.findViewById(R.id.ChatRoomAuthor)).setText(heading);
		((TextView)chatTileTemplate.findViewById(R.id.ChatRoomText)).setText(Html.fromHtml(body));
		((TextView)chatTileTemplate.findViewById(R.id.ChatRoomText)).setMovementMethod(TextViewLinksEnabled.LocalLinkMovementMethod.getInstance());
		((TextView)chatTileTemplate.findViewById(R.id.ChatMessageDate)).setText(getChatboxTimeStamp(date));
		if(isOwner){
			chatTileTemplate.findViewById(R.id.ChatMessageBox).setBackgroundColor(getResources().getColor(chatBoxOwnerColor));
			((ImageView) chatTileTemplate.findViewById(R.id.ChatBoxCorner)).setImageResource(R.drawable.chat_triangle_owner);
		}
		// The final message of the room gets the top margin.
		if(isLast){
			chatTileTemplate.findViewById(R.id.ChatRoomTopMargin).setVisibility(View.VISIBLE);
		}
		return chatTileTemplate;
	}

	/**
	 * Shows grades as rows built from the server PDF layout. A null gradebook, or one with no
	 * items, shows "No Marks Available". Items are first sorted by their natural ordering.
	 */
	private void loadGradebook(GradeBook gradebook){
		if(gradebook == null || gradebook.getAssignments().size() == 0){
			showEmptyMessage("No Marks Available", null);
		}else{

			Collections.sort(gradebook.getAssignments());
			for(int i=0;i<gradebook.getAssignments().size();i++){
				GradeBook.GradeBookItem releventItem = gradebook.getAssignments().get(i);
				String userComment = "Result: ";
				if ( releventItem.getGrade() != null && releventItem.getPoints() != 0 ) {
					float percentage = releventItem.getGrade()/releventItem.getPoints();
					// Percentage rounded to two decimal places
					float scaledPercentage = Math.round(percentage*100.0f*100.0f)/100.0f;
					// Example: a grade of 2 out of 3 points gives 0.6667; times 10000 rounds to
					// 6667, and divided by 100 it shows as 66.67%. A null grade or 0 points shows
					// "pending".
					userComment = userComment+releventItem.getGrade()+"/"+releventItem.getPoints()+" ("+scaledPercentage+"%)";
				}else{
					userComment = userComment+"pending";
				}

				String fileName = releventItem.getItemName();
				if(releventItem.getComment() != null){
					userComment = userComment + "\n" + releventItem.getComment();
				}

				// Rows alternate shading by index. The download button, tag and listener are
				// removed, so tapping a grade does nothing.
				RelativeLayout template = createAndInsertServerPDF(fileName,userComment,null,null,(i%2==1));
				template.findViewById(R.id.serverPDFDownloadBTN).setVisibility(View.GONE);
				template.setTag(null);
				template.setOnClickListener(null);
			}
		}
	}

	// Removes every view that follows the sale top panel
	private void clearAds(){
		// The child count is taken once, and the index after the top panel is recomputed for each
		// removal. Without a top panel, indexOfChild(null) is -1, so removal starts at index 0 and
		// the whole column is cleared.
		try{int count = mainContent.getChildCount();
		int startPoint = mainContent.indexOfChild(mainContent.findViewById(R.id.SaleTopPanel));
		int i=startPoint+1;
		while(i<count){
			mainContent.removeViewAt(mainContent.indexOfChild(mainContent.findViewById(R.id.SaleTopPanel)) + 1);
			i++;
		}}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Inserts a folder's files, then its subfolders, at beginFromPost. Each list is walked
	 * backwards so that repeated inserts at one index leave the rows in list order, with folders
	 * above files: files [a, b] and folder [F] read F, a, b. Rows are indented by depth. The
	 * returned rows let a parent folder remove them on close. An empty folder appends the empty
	 * message at the end and returns an empty list.
	 */
	private ArrayList<RelativeLayout> loadResources(Resources.Folder resources, int beginFromPost,boolean animate,int depth){
		if(resources == null || resources.isEmpty()){
			showEmptyMessage("No Resources Available", null);
			return new ArrayList<RelativeLayout>();
		}else{
			ArrayList<RelativeLayout> folderViews = new ArrayList<RelativeLayout>();
			Site site = getSelectedSite();
			ArrayList<Resources.Resource> resourceList = resources.getResources();
			if(resourceList != null){
				for(int i = resourceList.size()-1;i>=0;i--){
					Resources.Resource resource = resourceList.get(i);
					String[] properties = AppUtils.dataUnits(resource.getSize());
					// A URL ending in ".URL", or a type of "text/url", gets the link icon. Only
					// "text/url" makes a confirmed-link attachment named by its URL, which
					// downloadFile opens as a link instead of downloading.
					RelativeLayout insert = createFilePanel(null,resource.getTitle(),properties[0]+" "+properties[1],(i%2==1),null,(resource.getUrl().toUpperCase().endsWith(".URL") || resource.getType().toLowerCase().equals("text/url")));
					insert.findViewById(R.id.FileMinorContainer).setPadding(pixelConvert(depth*AppConstants.FOLDER_PADDING_RESOURCES_PX), 0, 0 ,0);
					insert.findViewById(R.id.FileSubMenu).setVisibility(View.GONE);
					if(resource.getType().toLowerCase().equals("text/url"))
						insert.setTag(new GenericAttachment(resource.getUrl(),resource.getUrl(),(site == null) ? null : site.getTitle(),true)); 
						else
							insert.setTag(new GenericAttachment(resource.getTitle(),resource.getUrl(),(site == null) ? null : site.getTitle(),false)); 
						mainContent.addView(insert,beginFromPost);
					folderViews.add(insert);
				}
			}
			ArrayList<Resources.Folder> folderList = resources.getFolders();
			if(folderList != null){
				for(int i = folderList.size()-1;i>=0;i--){
					Resources.Folder folder = folderList.get(i);
					RelativeLayout insert = createFolderPanel(folder.getFolderName(),null);
					if(animate){
						fadeAnimation(insert.findViewById(R.id.FolderName), 0, 1, 300, new Random().nextInt(300),true,true,null);
						fadeAnimation(insert.findViewById(R.id.FolderContainerIcon), 0, 1, 300, new Random().nextInt(300),true,true,null);
					}
					insert.findViewById(R.id.TrashFolder).setVisibility(View.GONE);
					// Subfolders carry depth + 1 and start closed; their contents load only when
					// tapped.
					insert.setTag(new ClosableResourceFolder(new ArrayList<RelativeLayout>(), folder, depth+1));
					mainContent.addView(insert, beginFromPost);
					insert.findViewById(R.id.FolderMinorContainer).setPadding(pixelConvert(depth*AppConstants.FOLDER_PADDING_RESOURCES_PX), 0, 0, 0);
					folderViews.add(insert);
				}
			}
			// Only the top-level call animates, and only that call adds the separator at the top
			// of the column.
			if(animate){
				addSeperatorToContent();
			}
			return folderViews;
		}
	} 

	/**
	 * The row's tag is the FolderUI; it is null for resource folders, whose caller replaces the
	 * tag. The trash icon gets a DeleteFolder pointing back at this row.
	 */
	private RelativeLayout createFolderPanel(String folderName,FolderUI folderUI){
		RelativeLayout template = (RelativeLayout) LayoutInflater.from(this).inflate(folderLayout,null,false);
		((TextView)template.findViewById(R.id.FolderName)).setText(folderName);
		template.setTag(folderUI);
		template.setOnClickListener(this);
		template.findViewById(R.id.TrashFolder).setTag(new DeleteFolder(template));
		template.findViewById(R.id.TrashFolder).setOnClickListener(this);
		return template;
	}

	/**
	 * The icon follows the file extension, and the link icon, checked last, wins. Tapping the row
	 * opens the file. The sub-menu button carries a FileUIMenu holding the file, its folder row
	 * and this row, for rename and delete.
	 */
	private RelativeLayout createFilePanel(RelativeLayout folderPanel,String fileName,String fileSubtitle, boolean isOdd, File fileObject,boolean link){
		RelativeLayout template = (RelativeLayout) LayoutInflater.from(this).inflate(fileLayout,null,false);
		((TextView)template.findViewById(R.id.FileName)).setText(fileName);
		((TextView)template.findViewById(R.id.FileNameSubtitle)).setText(fileSubtitle);
		if(isOdd){
			template.findViewById(R.id.FileViewContainer).setBackgroundColor(getResources().getColor(altBGBackgroundColor));
		}
		if(fileName.toLowerCase().endsWith(".pdf")){
			((ImageView)template.findViewById(R.id.FileIcon)).setImageResource(R.drawable.file_icon_pdf);
		}
		if(fileName.toLowerCase().endsWith(".jpg") 
				|| fileName.toLowerCase().endsWith(".jpeg") 
				|| fileName.toLowerCase().endsWith(".png")){
			((ImageView)template.findViewById(R.id.FileIcon)).setImageResource(R.drawable.file_icon_image);
		}
		if(link){
			((ImageView)template.findViewById(R.id.FileIcon)).setImageResource(R.drawable.file_icon_link);
		}
		template.setTag(new FileUI(fileObject));
		template.setOnClickListener(this);
		template.findViewById(R.id.FileSubMenu).setTag(new FileUIMenu(fileObject,folderPanel,template));
		template.findViewById(R.id.FileSubMenu).setOnClickListener(this);
		return template;
	}
	
	/**
	 * Inserted at index 0, so it sits above everything already in the column.
	 */
	private void addSeperatorToContent(){
		LayoutInflater inflater = LayoutInflater.from(this);
		View seperatorView = inflater.inflate(R.layout.seperator,null,false);
		mainContent.addView(seperatorView,0);
	}
	
	/**
	 * Reads the label of the sort button inside the container stored as the SaleSortDropdown tag,
	 * and maps it to a field and direction. "Sort By", the initial label, means newest first. Any
	 * other label gives null.
	 */
	private String[] getTradeSortOption(){
		View dropdown = (View) mainContent.findViewById(R.id.SaleSortDropdown).getTag();
		String sortOption = ((Button)dropdown.findViewById(R.id.SaleSortButton)).getText().toString();
		String[] sortArgs = null;
		if(sortOption.equals("Newest") || sortOption.equals("Sort By")){
			sortArgs =  new String[]{"createEpoch","desc"};
		}else if(sortOption.equals("Most Expensive")){
			sortArgs = new String[]{"price","desc"};
		}else if(sortOption.equals("Least Expensive")){
			sortArgs = new String[]{"price","asc"};
		}else if(sortOption.equals("Oldest")){
			sortArgs = new String[]{"createEpoch","asc"};
		}
		return sortArgs;
	}

	private void displayNoDownloadsFoldersMessage(){
		showEmptyMessage("You Have No Downloads", "All in due time, "+globalManager.getUserProfile().getFirstName());
	}
	
	/**
	 * The label follows radioThread, so it reads "stop" as soon as a stream thread exists, before
	 * playback has begun.
	 */
	private String getRadioStreamButtonText(){
		return (radioThread == null) ? "Tap To Start Streaming":"Tap To Stop Streaming";
	}



	/**
	 * Starting runs on a new thread because MediaPlayer.prepare blocks until the stream is ready;
	 * an existing player is released first. Stopping stops and releases the player and clears both
	 * static fields. Stopping does nothing when no player exists.
	 */
	public void radioStream(boolean state){
		if(state){
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try{
						if(mediaPlayer != null){
							radioStream(false);
						}
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setDataSource("http://listenlive-c2p1.ndstream.net:8130/");
						mediaPlayer.prepare();
						mediaPlayer.start();
					}catch(Exception e){}
				}
			};
			radioThread = new Thread(runnable);
			radioThread.start();
		}else{
			if(mediaPlayer != null){
				try{Log.d("Vula", "Starting radio stream");
					mediaPlayer.stop();
				}catch(Exception ignore){}
				// A player that never finished preparing cannot be stopped, but is still released.
				try{
					mediaPlayer.release();
					mediaPlayer = null;
					radioThread = null;
				}catch(Exception ignore){}
			}
		}
	}

	/**
	 * Asks for a new name for a downloaded file; empty input does nothing. If the old name had an
	 * extension and the new one has no dot, the extension is kept, so "notes.pdf" renamed to
	 * "week1" becomes "week1.pdf". A case-insensitive clash with a file in the same folder reopens
	 * this dialog with an error, and that reopen does not force the keyboard again.
	 */
	private void renameDiag(final FileUIMenu fileMenu,String errorMessage) {
		try{
			final EditText fileNameEditText = new EditText(this);
			final File file = fileMenu.getFile();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle( null);
			if(errorMessage != null){
				builder.setMessage(errorMessage);
			}
			builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						if(fileNameEditText.getText().toString().length() == 0 ){
							return;
						}
						File toRenameFile = file;
						String name = toRenameFile.getName();
						String ext = "";
						if(name.lastIndexOf(".") != -1){
							ext = name.substring(name.lastIndexOf("."));
						}
						String value = fileNameEditText.getText().toString().trim();
						
						// Keep the original extension when the new name has none
						if(ext.length() != 0 && fileNameEditText.getText().toString().lastIndexOf(".") == -1){
							value = value+ext;
						}

						// A null directory listing throws inside the try, and the rename is
						// abandoned.
						File compareFolder = new File(file.getParent());
						for(File compareAgainst:compareFolder.listFiles()){
							if(compareAgainst.getName().equalsIgnoreCase(value)){
								renameDiag(fileMenu,"File name exists already.");
								return;
							}
						}
						File newFile = new File(file.getParent(), value);
						// The panel and stored file follow only a rename that succeeded.
						if(toRenameFile.renameTo(newFile)){
							((TextView)fileMenu.getFilePanel().findViewById(R.id.FileName)).setText(value);
							fileMenu.setFile(newFile);
							((FileUI)fileMenu.getFilePanel().getTag()).setFile(newFile);
						}
					} catch (Exception e) {}
					// The keyboard is hidden after either button.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(fileNameEditText.getWindowToken(), 0);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(fileNameEditText.getWindowToken(), 0);
				}
			});
			AlertDialog dialog = builder.create();
			fileNameEditText.setSingleLine();
			fileNameEditText.setText("");
			dialog.setView(fileNameEditText);
			if(errorMessage == null){
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
			dialog.show();
		}catch(Exception ignored){
		}
	}
 
	/**
	 * Removes the given rows. A row that is a resource folder has its recorded rows removed first,
	 * so closing a folder clears its whole subtree.
	 */
	private void recursiveDelete(ArrayList<RelativeLayout> childViews){
		RelativeLayout child;
		for(int i=0;i<childViews.size();i++){
			child = childViews.get(i);
			if(child.getTag() != null && child.getTag() instanceof ClosableResourceFolder){
				recursiveDelete(((ClosableResourceFolder)child.getTag()).getResourceViews());
			}
			mainContent.removeView(child);
		}
	}

	/**
	 * Tag of a file row's sub-menu button. The file reference is updated after a rename.
	 */
	private class FileUIMenu{
		File file;
		RelativeLayout folderPanel, filePanel;

		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
		}

		public RelativeLayout getFolderPanel() {
			return folderPanel;
		}

		public RelativeLayout getFilePanel() {
			return filePanel;
		}

		public FileUIMenu(File file, RelativeLayout folderPanel, RelativeLayout filePanel){
			this.file = file;
			this.folderPanel = folderPanel;
			this.filePanel = filePanel;
		}
	}

	/**
	 * The central tap handler. Branches are tested in order and the first match wins, mostly by
	 * the tag's class and otherwise by view id. Without a session, a site list or analytics,
	 * nothing is handled and the user goes back to login.
	 */
	@Override
	public void onClick(View v) {
		if(globalManager == null || globalManager.getCurrentSessionSites() == null || analytics == null){
			goBackToLogin(false);
			return;
		}
		
		// Selecting a site: highlight only that site, fill the tools menu, close the drawer, save
		// the site as the selection and queue LoadSiteContent, whose onPreExecute clears the
		// column.
		if(v.getTag() instanceof Site){
			Site selectedSite = (Site)v.getTag();
			
			deselectAllSiteTabs();
			setMenuButtonSelected(selectedSite.getView(), selectedSite.getTitle(), selectedSite);
			bootstrapRightMenu(selectedSite);
			
			slidingMenu.showContent(true);

			analytics.postAnalyticTag(globalManager.getUniversity(), selectedSite.getTitle(), false);
			
			globalManager.setPersistantSelection(new PersistantSelection(selectedSite.getId()));
			
			schedular.add(new LoadSiteContent(selectedSite));
			
		}else if(v.getTag() instanceof Site.Tool){
			if(v.getTag() == null)
				return;
			
			deselectAllSiteTabs();deselectAllToolTabs();
			
			// The tag may be a Tool object from elsewhere, for example from resumeFromState. The
			// tool with the same id is looked up in the current site list and used when found.
			// Rebuilding the right menu stores a fresh tile on each listed tool, so the tile
			// highlighted next is the new one.
			Site.Tool placeHolderTool = (Site.Tool)v.getTag();
			
			Site selected = Utils.getSiteWithID(globalManager.getCurrentSessionSites(), placeHolderTool.getSiteId());
			Site.Tool tool = selected.getToolWithID(placeHolderTool.getId());
			
			if(!(tool == null))
				placeHolderTool = tool;
			
			placeHolderTool.setView(v);
			
			bootstrapRightMenu(selected);

			setMenuButtonSelected(selected.getView(), null, selected);
			setMenuButtonSelected(placeHolderTool.getView(), placeHolderTool.getTitle(), selected);
			
			globalManager.setPersistantSelection(new PersistantSelection(selected.getId(), placeHolderTool.getId()));
			
			slidingMenu.showContent(true);

			analytics.postAnalyticTag(globalManager.getUniversity(), selected.getTitle() + " - " + placeHolderTool.getTitle(), false);
	
			schedular.add(new LoadToolContent(selected, placeHolderTool));
			
		}else if(v.getId() == R.id.SaleSortDropdown){
			// Shows or hides the sort and category buttons. The container is kept as this view's
			// tag and is added to or removed from SaleMinor, with the icon flipped to match.
			if(mainContent.findViewById(R.id.SaleMinor).findViewById(R.id.SaleButtonContainer) == null){
				((LinearLayout)mainContent.findViewById(R.id.SaleMinor)).addView((View)v.getTag());
				((ImageView)v).setImageResource(R.drawable.icon_sortup);
			}else{
				((LinearLayout)mainContent.findViewById(R.id.SaleMinor)).removeView(mainContent.findViewById(R.id.SaleMinor).findViewById(R.id.SaleButtonContainer));
				((ImageView)v).setImageResource(R.drawable.icon_sort);
			}
		}else if(v.getTag() instanceof LoadTradeCreate){
			Intent i = new Intent(getApplicationContext(), TradeCreate.class);
			i.putExtra("tradeItem", ((LoadTradeCreate)v.getTag()).getSaleItem());
			// The same flags are used for every activity launched from this class.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// Asks for a TRADE_REFRESH result. When the editor returns OK, onActivityResult
			// reloads the user's own adverts.
			startActivityForResult(i, AppConstants.RESPONSE_CODE.TRADE_REFRESH.ordinal());
		}else if(v.getId() == R.id.SaleCreateButton){
			Intent i = new Intent(getApplicationContext(), TradeCreate.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivityForResult(i, AppConstants.RESPONSE_CODE.TRADE_REFRESH.ordinal());
		}else if(v.getId() == R.id.SaleCancelSearch){
			((EditText)mainContent.findViewById(R.id.SaleSearch)).setText("");
			// Clearing the text and replaying a search tap reloads the unfiltered list. The cancel
			// button stays disabled until LoadUCTTrade re-enables it.
			onClick(mainContent.findViewById(R.id.SaleSearchButton));
			v.setEnabled(false);
		}else if(v.getId() == R.id.SaleSortButton){

			//dropdown of sorting / searching toggle for market lists


			final ArrayAdapter<String> sortFilterOption = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
			// These labels must match the strings that getTradeSortOption maps.
			sortFilterOption.add("Newest");
			sortFilterOption.add("Oldest");
			sortFilterOption.add("Most Expensive");
			sortFilterOption.add("Least Expensive");

			AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
			builderSingle.setAdapter(sortFilterOption, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String item = sortFilterOption.getItem(which);

					((Button)((View)mainContent.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleSortButton)).setText(item);

					// The chosen label is written into the sort button before getTradeSortOption
					// reads it back, and the button stays disabled until the reload finishes. The
					// reload starts from offset 0 with the current category and search text.
					clearAds();

					String[] order = getTradeSortOption();
					((View)mainContent.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleSortButton).setEnabled(false);

					
					//loads trade based off search parameters
					new LoadUCTTrade(((Button)((View)mainContent.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleCategoryButton)).getText().toString(), 
							((EditText)findViewById(R.id.SaleSearch)).getText().toString(), "*",  "0", order[0], order[1], 0, false, true).execute();

					dialog.dismiss();
				}
			});

			builderSingle.setTitle(null);
			AlertDialog alert = builderSingle.show();
			alert.setCanceledOnTouchOutside(true);

		}else if(v.getTag() instanceof TradeSearchCategories){

			ArrayList<String> categories = ((TradeSearchCategories)v.getTag()).getCategories();

			// "All" is added once to the stored list, which is then sorted in place, so the list
			// kept in the tag changes too.
			if(!categories.contains("All"))
				categories.add("All");

			Collections.sort(categories);

			AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
			final ArrayAdapter<String> sortFilterOption = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
			for(String s : categories)
				sortFilterOption.add(s);
			builderSingle.setAdapter(sortFilterOption, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String item = sortFilterOption.getItem(which);

					((Button)((View)mainContent.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleCategoryButton)).setText(item);
					((View)mainContent.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleCategoryButton).setEnabled(false);

					clearAds();

					String[] order = getTradeSortOption();

					new LoadUCTTrade(item, ((EditText)findViewById(R.id.SaleSearch)).getText().toString(), "*", "0", order[0], order[1], 0, false, true).execute();

					dialog.dismiss();
				}
			});

			builderSingle.setTitle(null);
			AlertDialog alert = builderSingle.show();
			alert.setCanceledOnTouchOutside(true);

		}else if(v.getId() == R.id.SaleMyAdsButton){
			
			// The button's label decides the direction. "My Ads" loads adverts whose owner key is
			// "<university short name>-<user name>", with any sale status, and hides the search
			// and sort bars. "Go Back" reloads the public list with the current category and
			// search text.
			mainContent.findViewById(R.id.SaleMyAdsButton).setEnabled(false);
			
			if(((Button)mainContent.findViewById(R.id.SaleMyAdsButton)).getText().toString().equals("My Ads")){
				hideKeyboard();
				clearAds();

				new LoadUCTTrade("*", "*", globalManager.getUniversity().getUniversityNameShort() + "-" + globalManager.getUserCreds().getUserName(), "*", "createEpoch", "desc", 0, false, true).execute();

				((Button)mainContent.findViewById(R.id.SaleMyAdsButton)).setText("Go Back");
				setTitle("My Ads", true);

				mainContent.findViewById(R.id.SaleMinor).setVisibility(View.GONE);
				mainContent.findViewById(R.id.SaleDevider).setVisibility(View.GONE);
			}else{
				setTitle("UCT Trade", true);

				clearAds();

				String searchCategory = ((Button)((View)mainContent.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleCategoryButton)).getText().toString();
				String searchSummary = ((EditText)findViewById(R.id.SaleSearch)).getText().toString();

				String[] sortOrder = getTradeSortOption();

				new LoadUCTTrade(searchCategory, searchSummary, "*", "0", sortOrder[0], sortOrder[1], 0, false, true).execute();

				((Button)mainContent.findViewById(R.id.SaleMyAdsButton)).setText("My Ads");

				mainContent.findViewById(R.id.SaleMinor).setVisibility(View.VISIBLE);
				mainContent.findViewById(R.id.SaleDevider).setVisibility(View.VISIBLE);
			}

		}else if(v.getTag() instanceof LoadTradeSearch){
			// The search button's tag holds a prepared LoadUCTTrade whose search term is replaced
			// here. An AsyncTask can run only once, so repeated searches rely on
			// LoadUCTTrade.onPostExecute tagging the button with a fresh task after every load.
			mainContent.findViewById(R.id.SaleSearchButton).setEnabled(false);

			LoadUCTTrade loadTrade = ((LoadTradeSearch)v.getTag()).getLoadTrade();
			String searchSummary = ((EditText)mainContent.findViewById(R.id.SaleSearch)).getText().toString();
			loadTrade.setSearchTerm(searchSummary);
			mainContent.findViewById(R.id.SaleCancelSearch).setVisibility(searchSummary.length() == 0 ? View.GONE : View.VISIBLE);

			clearAds();
			loadTrade.execute();

		}else if(v.getTag() instanceof LoadUCTTrade){
			//reload button was pressed

			mainContent.removeView(v);
			((LoadUCTTrade)v.getTag()).execute();
		}else if(v.getTag() instanceof SaleItem){

			//expand ad
			SaleItem saleItem = (SaleItem) v.getTag();

			// An expanded advert keeps its collapsed row as saleItem's parent, and both views
			// carry the same SaleItem tag, so this branch toggles both ways. When a parent is set,
			// the expanded view is swapped back out and the parent is cleared.
			int indexOfView = mainContent.indexOfChild(v);

			if(saleItem.getParent() != null){

				v.setVisibility(View.GONE);
				mainContent.removeView(v);
				mainContent.addView(saleItem.getParent(), indexOfView);

				saleItem.setParent(null);
				return;
			}

			saleItem.setParent(v);
		
			mainContent.removeView(v);
			hideKeyboard();

			// createEpoch is stored in seconds, hence the factor 1000 below.
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy 'at' HH:mmaaa");

			RelativeLayout saleExpanded = (RelativeLayout) LayoutInflater.from(this).inflate(saleExpandedLayout, null, false);

			((TextView)saleExpanded.findViewById(R.id.GeneralExpandTitle)).setText(saleItem.getTitle());
			((TextView)saleExpanded.findViewById(R.id.GeneralExpandDate)).setText(sdf.format(new Date(saleItem.getCreateEpoch() * 1000L)) + "\n" + saleItem.getOwnerName());
			((TextView)saleExpanded.findViewById(R.id.SaleDetails)).setText("Price: R" + saleItem.getPrice() + " | Ad Views: " + saleItem.getViewCount());

			((TextView)saleExpanded.findViewById(R.id.GeneralExpandContent)).setText(Html.fromHtml(saleItem.getDescription()));
			((TextView)saleExpanded.findViewById(R.id.GeneralExpandContent)).setMovementMethod(TextViewLinksEnabled.LocalLinkMovementMethod.getInstance());

			// The owner can open the draft editor. Anyone else counts as a viewer: the view count
			// is raised locally and sent to the server in the background.
			if(saleItem.getOwnerLocID().equals(globalManager.getUniversity().getUniversityNameShort() + "-" + globalManager.getUserCreds().getUserName())){
				saleExpanded.findViewById(R.id.DraftButton).setOnClickListener(this);

				saleExpanded.findViewById(R.id.DraftButton).setTag(new LoadTradeCreate(saleItem));
			}else{
				saleExpanded.findViewById(R.id.DraftButton).setVisibility(View.GONE);
				
				saleItem.setViewCount(saleItem.getViewCount() + 1);
				new IncSaleId().execute(saleItem);
			}

			// Status 0 hides the draft notice.
			if(saleItem.getSaleStatus() == 0){
				saleExpanded.findViewById(R.id.GeneralDraftMessage).setVisibility(View.GONE);
			}

			if(saleItem.getOwnerEmail() != null && saleItem.getOwnerEmail().length() != 0){

				((TextView)saleExpanded.findViewById(R.id.SaleEmail)).setText(Html.fromHtml("Email: <a href='mailto:" + saleItem.getOwnerEmail()
						+ "?subject=UCT Trade: " + saleItem.getTitle() + "'>" + saleItem.getOwnerEmail() + "</a>"));

				((TextView)saleExpanded.findViewById(R.id.SaleEmail)).setMovementMethod(TextViewLinksEnabled.LocalLinkMovementMethod.getInstance());
			}else{
				saleExpanded.findViewById(R.id.SaleEmail).setVisibility(View.GONE);
			}

			if(saleItem.getOwnerContact() != null && saleItem.getOwnerContact().length() != 0){

				((TextView)saleExpanded.findViewById(R.id.SalePhoneNumber)).setText(Html.fromHtml("Contact: <a href='tel:" + saleItem.getOwnerContact() + "'>" + saleItem.getOwnerContact() + "</a>"));

				((TextView)saleExpanded.findViewById(R.id.SalePhoneNumber)).setMovementMethod(TextViewLinksEnabled.LocalLinkMovementMethod.getInstance());
			}else{
				saleExpanded.findViewById(R.id.SalePhoneNumber).setVisibility(View.GONE);
			}

			if(!(saleItem.getPictureURL() == null || saleItem.getPictureURL().length() == 0)){
				// The picture URL is HTML-encoded before it goes into the img attribute. The
				// WebView's two clients drive the progress text and the loading view.
				String data = "<img style='width:100%; height:auto;' src='" + TextUtils.htmlEncode(saleItem.getPictureURL()) + "'></img>";
				
				((WebView)saleExpanded.findViewById(R.id.GeneralExpandContentWebview)).
				setWebChromeClient(new WebViewSaleProgress((TextView)saleExpanded.findViewById(R.id.SaleProgressText)));
				
				((WebView)saleExpanded.findViewById(R.id.GeneralExpandContentWebview)).
				setWebViewClient(new WebViewSale(saleExpanded.findViewById(R.id.SaleLoadingProgress)));
				((WebView)saleExpanded.findViewById( R.id.GeneralExpandContentWebview)).
				loadData(data, "text/html; charset=UTF-8", null);

			}else{
				saleExpanded.findViewById(R.id.GeneralExpandContentWebview).setVisibility(View.GONE);
				saleExpanded.findViewById(R.id.SaleLoadingProgress).setVisibility(View.GONE);
			}

			saleExpanded.setTag(saleItem);
			saleExpanded.setOnClickListener(this);
			
			mainContent.addView(saleExpanded, indexOfView);
			
			if(analytics != null)
				analytics.postAnalyticTag(globalManager.getUniversity(), "Sale Item Expanded", true);
			
			//end expand
		}else if(v.getTag() instanceof ChatChannelSelection){
			// Offers the site's chat rooms by name, listing unnamed ones as "Default". The choice
			// is mapped back by name, so if two rooms share a name, the first key iterated wins.
			// The choice is saved on the selected site, and resumeFromState reloads the tool,
			// where LoadToolContent prefers that channel.
			final ChatChannelSelection c = (ChatChannelSelection)v.getTag();
			
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
			final ArrayAdapter<String> chatRoomOptions = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
			for(String selection : c.getChatRoomDetails().values()){
				if(selection == null || selection.length() == 0)
					selection = "Default";
				
				chatRoomOptions.add(selection);
			}
			builderSingle.setAdapter(chatRoomOptions, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String item = chatRoomOptions.getItem(which);
					
					for(String chatRoomID : c.getChatRoomDetails().keySet()){
						// unnamed rooms are listed as "Default"
						String roomName = c.getChatRoomDetails().get(chatRoomID);
						if(roomName == null || roomName.length() == 0)
							roomName = "Default";
						
						if(roomName.equals(item)){
							
							Site site = getSelectedSite();
							
							if(site != null)
								site.setPreferredChatChannel(chatRoomID);

							break;
						}
					}
		
					resumeFromState();
					
				}
			});

			builderSingle.setTitle("Select Chat Room");
			AlertDialog alert = builderSingle.show();
			alert.setCanceledOnTouchOutside(true);
			
		}else if(v.getTag() instanceof ChatContainer){
			// Sends the chat box text to this room.
			ChatContainer chat = (ChatContainer)v.getTag();

			new PostChat(chat).execute();

		}else if(v.getTag() instanceof ChatRoomPage){

			// The "Tap for More" banner removes itself and loads the next page. A null toLoadUI
			// keeps the chat box and the map of drawn messages. The row two places below the
			// banner is made focusable first; failures are ignored.
			try{
				mainContent.getChildAt(mainContent.indexOfChild(v) + 2).setFocusable(true);
				mainContent.getChildAt(mainContent.indexOfChild(v) + 2).setFocusableInTouchMode(true);
			}catch(Exception e){
			}

			mainContent.removeView(v);

			ChatRoomPage chatRoom = (ChatRoomPage)v.getTag();
			new LoadChatRoom(chatRoom.getChatroom(), chatRoom.getChatRoomID(), null, chatRoom.getPage(), false).execute();

		}else if(v.getTag() instanceof RemindMeButtonContainer){//open reminder me dialog

			// The reminder screen gets the expanded view's index, the item, and whether a stored
			// reminder may be cancelled. Its result comes back through onActivityResult and
			// becomes a SetReminder.
			GeneralFeedSortable feedItem = ((RemindMeButtonContainer)v.getTag()).getItem();

			Intent i = new Intent(getApplicationContext(), Reminder.class);	
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.putExtra("indexOfFeedItem", mainContent.indexOfChild((View)v.getParent()));
			i.putExtra("reminderitem", (Serializable)feedItem);
			i.putExtra("allowCancel", globalManager.hasNotificationForGeneralItemWithID(feedItem.getID()));

			startActivityForResult(i, AppConstants.RESPONSE_CODE.REMINDER.ordinal());

		}else if(v.getTag() instanceof ClosableResourceFolder){

			// Opening inserts the folder's contents directly below it at its depth and records the
			// rows; closing removes them recursively. The icon is picked before the flag flips, so
			// a closed folder gets the open icon.
			ClosableResourceFolder folder = (ClosableResourceFolder)v.getTag();
			if(folder.isClosed()){
				//open
				folder.getResourceViews().addAll(loadResources(folder.getOriginalResources(), mainContent.indexOfChild(v) + 1, false, folder.getDepth()));
			}else{
				//close
				recursiveDelete(folder.getResourceViews());
			}
			
			((ImageView)v.findViewById(R.id.FolderContainerIcon)).setImageResource(folder.isClosed() ? R.drawable.folder_icon_open : R.drawable.folder_icon);
			
			// The flag flips only after the open or close above has finished.
			folder.setClosed(!folder.isClosed());
		}else if(v.getTag() instanceof FolderUI){

			// Downloads folder rows. Opening inserts each stored file row at the index after the
			// folder, so the rows end up in reverse list order: rows [a, b, c] read c, b, a.
			// Closing removes them.
			try{
				FolderUI folder = (FolderUI)v.getTag();

				for(RelativeLayout r : folder.getPannels()){
					if(!folder.isOpen){
						mainContent.addView(r, mainContent.indexOfChild(v) + 1);
					}else{
						mainContent.removeView(r);
					}
				}
				((ImageView)v.findViewById(R.id.FolderContainerIcon)).setImageResource(folder.isOpen ? R.drawable.folder_icon : R.drawable.folder_icon_open);
				
				folder.setOpen(folder.isOpen ? false : true);
			}catch(Exception e){
			}
		}else if(v.getTag() instanceof FileUI){
			openFile(((FileUI)v.getTag()).getFile().getAbsolutePath());

		}else if(v.getTag() instanceof FileUIMenu){
			// Rename opens renameDiag. Delete removes the file, its row and its entry in the
			// folder's list. The folder row goes once that list is empty, and the empty message
			// appears when only one child is left.
			try{
				final FileUIMenu f = (FileUIMenu)v.getTag();

				AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
				builder.setMessage(null);

				builder.setPositiveButton("Rename File", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						renameDiag(f, null);
					}
				});
				builder.setNegativeButton("Delete File", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						f.getFile().delete();

						mainContent.removeView(f.getFilePanel());

						((FolderUI)f.getFolderPanel().getTag()).getPannels().remove(f.getFilePanel());
						if(((FolderUI)f.getFolderPanel().getTag()).getPannels().isEmpty())
							mainContent.removeView(f.getFolderPanel());

						if(mainContent.getChildCount() == 1)
							displayNoDownloadsFoldersMessage();
					}
				});

				builder.show().setCanceledOnTouchOutside(true);
			}catch(Exception e){
			}
		}else if(v.getTag() instanceof DeleteFolder){
			// After confirmation, every file in the folder is deleted and its row removed, which
			// does nothing for rows of a closed folder. Then the folder row is removed, and the
			// empty message follows when only one child remains.
			try{
				final FolderUI folder = (FolderUI)((DeleteFolder)v.getTag()).folderPanel.getTag();

				final RelativeLayout folderPanel = ((DeleteFolder)v.getTag()).folderPanel;

				AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);

				builder.setView(getCustomTextView("Are you sure you wish to delete '" + folder.getFolderName() + "' and all of its contents?"));

				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						for(RelativeLayout r : folder.getPannels()){
							((FileUI)r.getTag()).getFile().delete();
							mainContent.removeView(r);
						}

						mainContent.removeView(folderPanel);
						if(mainContent.getChildCount() == 1){
							displayNoDownloadsFoldersMessage();
						}

					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				builder.show().setCanceledOnTouchOutside(true);


			}catch(Exception e){
			}

		}else if(v.getTag() instanceof QuickMenu){
			// Highlights the emergency tile, swaps in its white icon and opens the QuickMenu list
			// from it.
			setMenuButtonSelected(v, null, null);
			analytics.postAnalyticTag(globalManager.getUniversity(), "Emergency Contacts Opened", true);
			
			((ImageView)v.findViewById(R.id.TileIcon)).setImageResource(R.drawable.icon_emergency_w);
			
			((QuickMenu)v.getTag()).open(v);
			
		}else if(v.getTag() instanceof ContactNumber){
			// The call permission is requested and the dialog is shown straight away. The call
			// button ignores the SecurityException that is thrown while the permission is still
			// missing.
			checkPermissions(true);
			
			callDialoge(((ContactNumber) v.getTag()));
		}else if(v.getTag() instanceof AppConstants.MENU_FEATURE){
			// The menu tile is found by tag identity, which works because each enum constant is a
			// single object. This way a tap on an advert tagged with a feature still highlights
			// the matching menu tile. The column is then reset and the feature's loader queued;
			// NONE queues nothing.
			globalManager.setPersistantSelection(new PersistantSelection((AppConstants.MENU_FEATURE)v.getTag()));
			
			deselectAllTabs();
			
			for(int i = 0; i < leftMenu.getChildCount(); i++){
				if(leftMenu.getChildAt(i).getTag() == v.getTag()){

					String courseName = ((TextView)leftMenu.getChildAt(i).findViewById(R.id.courseName)).getText().toString();
					
					analytics.postAnalyticTag(globalManager.getUniversity(), courseName, true);

					setMenuButtonSelected(leftMenu.getChildAt(i), courseName, null);
					setMenuFeature(leftMenu.getChildAt(i));
					break;
				}
			}
			
			slidingMenu.showContent(true);
			
			resetMainContentConditions();
			
			switch((AppConstants.MENU_FEATURE)v.getTag()){
			case FEATURE_UCT_JAMMIE:
				schedular.add(new LoadJammie());
				break;
			case FEATURE_UCT_TRADE:
				schedular.add(new LoadUCTTrade("*", "*", "*", "0", "createEpoch", "desc", 0, true, false));
				break;
			case FEATURE_UCT_RADIO:
				schedular.add(new LoadUCTRadio());
				break;
			case FEATURE_DOWNLOADS:
				schedular.add(new LoadDownloads());
				break;
			case FEATURE_UCT_CALENDAR:
				schedular.add(new LoadUCTCalendar());
				break;
			case FEATURE_UCT_MAPS:
				schedular.add(new LoadUCTMaps());
				break;
			case FEATURE_UCT_VARSITY_NEWS:
				schedular.add(new LoadVarsityNews());
				break;
			default:
				break;
			}
			
		}else if(v.getTag() instanceof GeneralFeedSortable){
			
			// Expands a collapsed feed row.
			expandFeedItem((GeneralFeedSortable) v.getTag());
			
		}else if(v.getTag() instanceof GeneralFeedItemParent){
			// Collapses an expanded feed view.
			shrinkFeedItem(((GeneralFeedItemParent)v.getTag()).getViewToRemove());
			
		}else if(v.getTag() instanceof GenericAttachment){
			
			// The file is saved under the attachment's own folder name, or else the selected
			// site's title. With neither, downloadFile uses "Uncategorised".
			GenericAttachment file = (GenericAttachment)v.getTag();
			Site selectedSite = getSelectedSite();
			
			String selectedTab = null;
			
			if(file.getFolderName() != null)
				selectedTab = file.getFolderName();
			else
				if(selectedSite != null)
					selectedTab = selectedSite.getTitle();
			
			downloadFile(file, selectedTab);			
			
		}else if(v.getTag() instanceof LinkTag){
			
			if(((LinkTag)v.getTag()).getUrl() == null)
				return;
			
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(((LinkTag)v.getTag()).getUrl()));
			startActivity(i);
			
		}else if(v.getTag() instanceof AddPopper){
			
			// An advert without a click URL is ignored. Otherwise the open is logged and the URL
			// shown in a viewer.
			Advert advert = ((AddPopper)v.getTag()).advert;
			
			if(advert.getClickURL() == null)
				return;
			
			if(analytics != null)
				analytics.postAnalyticTag(globalManager.getUniversity(), "Advert Opened " + Utils.getFileNameFromURL(advert.getUrlOfAd()), true);
			
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(advert.getClickURL()));
			startActivity(i);
			
		}else if(v.getTag() instanceof AppConstants.OPERATIONS){
			// Fixed operations stored as tags on menu buttons, banners and the title.
			AppConstants.OPERATIONS operation = (AppConstants.OPERATIONS)v.getTag();
			
			switch(operation){
				case logout:
					promptLogout();
					break;
				case logoutTitleBarTap:
					if(errorOccured)
						resumeFromState();
					break;
				case refresh:
					resumeFromState();
					break;
				case toggleRadioStream:
					// Starts the stream when no player exists and stops it otherwise, then updates
					// the radio page's banner label.
					radioStream((mediaPlayer == null ? true : false));
					
					if(radioBanner != null)
						((TextView)radioBanner.findViewById(R.id.BannerText)).setText(getRadioStreamButtonText());
					break;
				case stopRadioStream:
					((LinearLayout)v.getParent()).removeView(v);
					
					radioStream(false);
					break;
				case rightMenuButtonAction:
					//popin or popout
					
					if(!slidingMenu.isSecondaryMenuShowing())
						slidingMenu.showSecondaryMenu(true);
					else
						slidingMenu.showContent(true);
					break;
				case leftMenuButtonAction:
					//popin or popout
					slidingMenu.toggle(true);
					break;
				case openHome:
					
					schedular.add(new LoadHome());
					slidingMenu.toggle(true);
					
					break;
				default:
					break;
			}
			
		}else if(v.getId() == R.id.NextArticleButton){
			
			// Both article buttons share one container, so next and previous move the same index,
			// which wraps at either end.
			VarsityNewsContainer varsityNewsContainer = (VarsityNewsContainer)v.getTag();
			VarsityNewsArticle nextArticle = varsityNewsContainer.next();
			
			loadArticle(nextArticle, varsityNewsContainer.hasPrevious(), varsityNewsContainer.hasNext());
			
			
		}else if(v.getId() == R.id.PreviousArticleButton){
			
			VarsityNewsContainer varsityNewsContainer = (VarsityNewsContainer)v.getTag();
			VarsityNewsArticle previousArticle = varsityNewsContainer.prev();
			
			loadArticle(previousArticle, varsityNewsContainer.hasPrevious(), varsityNewsContainer.hasNext());
			
		}else if(v.getId() == R.id.WeatherMainBanner){
			// The banner's tag is the details view detached in applyWeatherBanner. When the
			// details are not in the column, they are inserted right after the banner's row and
			// the subtitle shows how long ago the forecast was captured. Otherwise they are
			// removed and the subtitle is reset.
			final LinearLayout weatherExtra = (LinearLayout)v.getTag();

			if(mainContent.findViewById(R.id.WeatherExtra) == null){

				for(int i = 0; i < mainContent.getChildCount(); i++){
					if(mainContent.getChildAt(i).findViewById(R.id.WeatherMainBanner) != null){
						
						if(analytics != null)
							analytics.postAnalyticTag(globalManager.getUniversity(), "Weather Opened", true);
						
						mainContent.addView(weatherExtra, i + 1);
						
						((TextView)v.findViewById(R.id.WeatherSubtitle)).setText("Last Update: " + (AppUtils.getDurationFormated(System.currentTimeMillis() - (globalManager.getServerNextResponse().getWeather().getCaptureTime() * 1000L))) + " Ago");
						
						break;
					}
				}
			}else{
				mainContent.removeView(weatherExtra);
			
				((TextView)v.findViewById(R.id.WeatherSubtitle)).setText("Tap for Campus Weather");
			}	
		}else if(v.getId() == R.id.RightMenuButtonExtra){
			//aboutapp
			popUpMessage("App Designed By Jordan Ellis\n\nBy the way, you're awesome!", "Thanks, I Know");
			
			// Logs that the about popup was opened.
			if(analytics != null)
				analytics.postAnalyticTag(globalManager.getUniversity(), "About App Opened", true);
		}

	}

	/**
	 * Tag for the trade search button, holding the prepared LoadUCTTrade to run.
	 */
	private class LoadTradeSearch{
		LoadUCTTrade loadTrade;

		public LoadUCTTrade getLoadTrade() {
			return loadTrade;
		}

		public LoadTradeSearch(LoadUCTTrade loadTrade){
			this.loadTrade = loadTrade;
		}
	}

	/**
	 * Tag for the draft button of the user's own advert; it carries the item to edit.
	 */
	private class LoadTradeCreate{
		SaleItem saleItem;

		public SaleItem getSaleItem() {
			return saleItem;
		}

		public LoadTradeCreate(SaleItem saleItem){
			this.saleItem = saleItem;
		}
	}

	/**
	 * Tag for the category button, holding the categories returned by the last trade load.
	 */
	private class TradeSearchCategories{
		ArrayList<String> categories;

		public ArrayList<String> getCategories() {
			return categories;
		}

		public TradeSearchCategories(ArrayList<String> categories){
			this.categories = categories;
		}
	}

	/**
	 * Tag for the chat "Tap for More" banner, naming the room and the next page.
	 */
	private class ChatRoomPage{
		ChatRoom chatroom;
		String chatRoomID;
		int page;

		public ChatRoom getChatroom() {
			return chatroom;
		}

		public String getChatRoomID() {
			return chatRoomID;
		}

		public int getPage() {
			return page;
		}

		public ChatRoomPage(ChatRoom chatroom, String chatRoomID, int page){
			this.chatroom = chatroom;
			this.chatRoomID = chatRoomID;
			this.page = page;
		}
	}

	/**
	 * Tag for the send button, naming the room that PostChat posts to.
	 */
	private class ChatContainer{
		ChatRoom chatroom;
		String chatroomID;
		public ChatRoom getChatroom() {
			return chatroom;
		}
		public String getChatroomID() {
			return chatroomID;
		}
		public ChatContainer(ChatRoom chatroom, String chatroomID){
			this.chatroom = chatroom;
			this.chatroomID = chatroomID;
		}
	}
	/**
	 * Tag for the room switch button, holding each room id and its display name.
	 */
	private class ChatChannelSelection{
		HashMap<String, String> chatRoomDetails;

		public HashMap<String, String> getChatRoomDetails() {
			return chatRoomDetails;
		}

		public ChatChannelSelection(HashMap<String, String> chatRoomDetails){
			this.chatRoomDetails = chatRoomDetails;
		}
		
		
	}
	
	/**
	 * Sends an advert's view-count increase off the UI thread.
	 */
	private class IncSaleId extends AsyncTask<SaleItem, Void, Void>{

		@Override
		protected Void doInBackground(SaleItem... params) {
			globalManager.incSaleItem(params[0]);
			return null;
		}
		
		
	}


    /**
     * Request codes are enum ordinals. A TRADE_REFRESH result of OK reloads the user's own
     * adverts, as "My Ads" does. A REMINDER result of OK carries the chosen epoch and the feed
     * item, which SetReminder then syncs.
     */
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
        // Swaps in the white icon of the selected feature. The tag must be a MENU_FEATURE, and
        // NONE changes nothing.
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
        // Appends one row. The tag is a GenericAttachment named after the file name in the URL, so
        // tapping downloads into folderName. Gradebook rows pass a null URL and then clear the
        // tag.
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
        // The name and number are copied to the clipboard as "name - number" before the dialog
        // opens, whichever button is pressed afterwards.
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
        // Only "Yes" logs out, and it does a full logout that also purges the saved state.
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
        // purgeRequested true is a full logout: deregister the push token, close the session and
        // purge the saved state. false only closes the session, which is used when the session is
        // missing.
        new LogoutAction(purgeRequested).execute();
    }

    public TextView getCustomTextView(String dialogMessage){
        TextView dialogText = new TextView(this);
        dialogText.setText(dialogMessage);
        dialogText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        // setTextSize treats this value as sp and multiplies by scaledDensity again, so the text
        // ends up DIALOG_TEXT_SIZE dp tall, whatever the font scale.
        dialogText.setTextSize(pixelConvertS(AppConstants.DIALOG_TEXT_SIZE));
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
        // Converts dp to pixels with the display density, so 15 at density 2 gives 30. The values
        // -1 and -2 instead take the screen width or height in pixels and convert that number as
        // if it were dp.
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

    /**
     * Divides the pixel size by scaledDensity. At density 2 with a font scale giving scaledDensity
     * 2.4, 20 becomes 40 / 2.4 = 16.67.
     */
    public float pixelConvertS(final int dimen) {
        float scale = getResources().getDisplayMetrics().scaledDensity;
        return pixelConvert(dimen)/scale;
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
     * @param fillBefore True if the transformation should be applied before the animation starts
     * @param fillAfter True if view should stay at its end position once the animation completes
     * @param animationListener Listener that will fire events when the animation completes.
     */
    public void translateAnimation(View viewToAnimate, int startX, int endX, int startY,
                                   int endY, int animationDuration, int animationDelay,
                                   boolean fillBefore, boolean fillAfter, Animation.AnimationListener animationListener){
        // The deltas are pixel offsets from the view's laid-out position.
        TranslateAnimation translateAnimation = new TranslateAnimation(startX,
                endX, startY, endY);
        translateAnimation.setFillAfter(fillAfter);
        translateAnimation.setFillBefore(fillBefore);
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
     * @param fillAfter True if the view should keep the end alpha once the animation completes
     * @param fillBefore True if the start alpha should be applied before the animation starts
     * @param animationListener Listener that will fire events when the animation completes.
     */
    public void fadeAnimation(View viewToAnimate, float startAlpha, float endAlpha, int animationDuration,
                              int animationDelay, boolean fillAfter, boolean fillBefore, Animation.AnimationListener animationListener){
        // Note the argument order: fillAfter comes before fillBefore here, the reverse of
        // translateAnimation.
        AlphaAnimation alphaAnimation = new AlphaAnimation(startAlpha, endAlpha);
        alphaAnimation.setDuration(animationDuration);
        alphaAnimation.setStartOffset(animationDelay);
        alphaAnimation.setFillAfter(fillAfter);
        alphaAnimation.setFillBefore(fillBefore);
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
        // A resource that is not a confirmed link, and whose name is not a URL, is downloaded into
        // siteTag's folder, or "Uncategorised". An existing copy triggers the open-or-redownload
        // prompt. Everything else is opened as a link, with the name holding the URL.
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
            // The dialog is skipped while the activity is finishing, and a BadTokenException from
            // a window that is already gone is ignored.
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
                                // An AsyncTask can be executed only once, so a re-download runs
                                // only while the task is still pending.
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
        // The extension is taken after the last dot of the file name, so a name without a dot uses
        // the whole name and usually gets a null MIME type. The authority must match a
        // FileProvider declared for the app. A SecurityException or a missing viewer app turns
        // into a popup.
        try {
            String justFileName = absolutePathToFile.substring(absolutePathToFile.lastIndexOf("/") + 1);
            String extension = justFileName.substring(justFileName.lastIndexOf(".") + 1);
            File file = new File(absolutePathToFile);
            Uri path = FileProvider.getUriForFile(getApplicationContext(), "vula.app.provider", file);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            Intent viewIntent = new Intent();
            viewIntent.setAction(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(path, mimeType);
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(viewIntent);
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
        // The neutral button only closes the popup. Show failures, such as a finishing activity,
        // are ignored.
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
        // Locks to the orientation the screen is in now, working out the reverse orientations from
        // rotation and size. For example, rotation 90 on a screen wider than tall gives landscape,
        // and on a taller one reverse portrait. Passing false releases the lock.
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
        // JavaScript is enabled here, unlike in the feed item WebView. With animateBanner true,
        // the handler clears the loading banner after the first page finishes, which is why
        // LoadToolContent skips setLoadingStatus for web tools.
        WebView defaultWebView = new WebView(this);
        defaultWebView.getSettings().setJavaScriptEnabled(true);
        defaultWebView.getSettings().setAllowContentAccess(true);
        defaultWebView.setVerticalScrollBarEnabled(false);
        defaultWebView.setHorizontalScrollBarEnabled(false);
        defaultWebView.setWebViewClient(new VulaWebHandler(animateBanner));
        return defaultWebView;
    }

    /**
     * Handles every navigation itself, because shouldOverrideUrlLoading always returns true.
     */
    private class VulaWebHandler extends WebViewClient {

        private boolean firstLoadComplete, animateBanner;

        public VulaWebHandler(final Boolean animateBanner){
            this.firstLoadComplete = false;
            this.animateBanner = animateBanner;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Links under "/access/" download into the selected site's folder. "mailto:" links
            // open a send chooser, with the address taken after those 7 characters.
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
                String host = Uri.parse(url).getHost();
                // The session cookie goes only to its own host and that host's subdomains.
                if(sessionCookie != null && host != null && ("." + host.toLowerCase()).endsWith("." + sessionCookie.getDomain())) {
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
            // A page title containing a gateway marker is treated as a lost session, and the user
            // is sent to login.
            if (view != null && view.getTitle() != null && (view.getTitle().contains(": Gateway :")
                    || view.getTitle().contains(":Gateway"))){
                goBackToLogin(false);
            }else{
                // The first finished page makes the WebView visible and, when asked, clears the
                // loading banner. Every finished page scrolls the column back to the top.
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
            // The error page links back to the failing URL, HTML-encoded, so tapping its button
            // reloads through shouldOverrideUrlLoading.
            String errorPage = "<head><link href=\"css/bootstrap.min.css\" rel=\"stylesheet\"></head>" +
                    "<div style=\"margin-top:20px;margin-bottom:20px;\"><center><a href=\""+
                    (failingUrl == null ? "" : TextUtils.htmlEncode(failingUrl))+"\">" +
                    "<button class=\"btn btn-default\">Failed to Load<br>Tap to Refresh</button></a></center></div>";
            view.loadDataWithBaseURL("file:///android_asset/",
                    errorPage, "text/html", "UTF-8", null);
        }
    }

    /**
     * Opens a link in a viewer. Names ending in ".URL" are resolved by processResourceURL off the
     * UI thread. A null result offers a retry, which uses a new task because a task can run only
     * once.
     */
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

    /**
     * A full logout deregisters the push token, closes the session and purges the saved state
     * under a dialog that cannot be cancelled. A partial logout only closes the session. Both end
     * by starting Login and finishing this activity. Dismissal errors from a window that is
     * already gone are ignored.
     */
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
        // State is saved on every pause. A RuntimeException from saving is ignored so pausing
        // never fails.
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
        // Covers a resume after onCreate returned early or the state was lost.
        if(this.globalManager == null || this.schedular == null){
            goBackToLogin(false);
        }
    }

    @Override
    public void onDestroy(){
        // The chat room poll ends with the screen.
        if(chatRoomTimer != null) chatRoomTimer.cancel();
        super.onDestroy();
    }

    /**
     * Deregisters the token, clears cookies, closes the session and saves the state, returning
     * false on any exception. The toast shows whatever the result.
     */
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

    /**
     * Loads one page of trade adverts. category, searchTerm, ownerLoc and saleStatus are filters
     * in which "*" matches anything; order and asc set the sort, and from is the offset of the
     * first item. adTopBar builds the search panel first, and clearOnLoad clears earlier rows.
     */
    private class LoadUCTTrade extends AsyncTask<Void, Void, GenericResult>{
        String category;
        String searchTerm;
        String ownerLoc;
        String saleStatus;
        String order;
        String asc;
        Integer from;
        Boolean adTopBar;

        public Boolean getAdTopBar() {
            return adTopBar;
        }

        public void setAdTopBar(Boolean adTopBar) {
            this.adTopBar = adTopBar;
        }

        public String getCategory() {

            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getSearchTerm() {
            return searchTerm;
        }

        public void setSearchTerm(String searchTerm) {
            this.searchTerm = searchTerm;
        }

        public String getOwnerLoc() {
            return ownerLoc;
        }

        public void setOwnerLoc(String ownerLoc) {
            this.ownerLoc = ownerLoc;
        }

        public String getSaleStatus() {
            return saleStatus;
        }

        public void setSaleStatus(String saleStatus) {
            this.saleStatus = saleStatus;
        }

        public String getOrder() {
            return order;
        }

        public void setOrder(String order) {
            this.order = order;
        }

        public String getAsc() {
            return asc;
        }

        public void setAsc(String asc) {
            this.asc = asc;
        }

        public Integer getFrom() {
            return from;
        }

        public void setFrom(Integer from) {
            this.from = from;
        }

        Boolean clearOnLoad;

        public Boolean getClearOnLoad() {
            return clearOnLoad;
        }

        public void setClearOnLoad(Boolean clearOnLoad) {
            this.clearOnLoad = clearOnLoad;
        }

        public LoadUCTTrade(String category, String searchTerm, String ownerLoc, String saleStatus, String order, String asc, Integer from, boolean showAdTopBar, boolean clearAdsOnLoad){

            this.searchTerm = searchTerm;
            this.category = category;
            this.ownerLoc = ownerLoc;
            this.saleStatus = saleStatus;
            this.order = order;
            this.asc = asc;
            this.from = from;
            this.adTopBar = showAdTopBar;
            this.clearOnLoad = clearAdsOnLoad;

        }

        /**
         * The panel carries a new task for the given offset. onClick removes the panel and runs
         * that task once.
         */
        private void addMorePanel(String text, int from){
            RelativeLayout addMoreBar = createBanner(text, R.color.white,R.color.dark_general_radio_stream);
            addMoreBar.setTag(new LoadUCTTrade(category, searchTerm, ownerLoc, saleStatus, order, asc, from, false, false));
            addMoreBar.setOnClickListener(Main.this);
            mainContent.addView(addMoreBar);
        }

        @Override
        protected void onPreExecute() {
            // Shows the spinner while a page loads, if the top panel exists.
            if(mainContent.findViewById(R.id.SaleTopPanel) != null && mainContent.findViewById(R.id.SaleTopPanel).findViewById(R.id.SaleProgressSpinner) != null)
                mainContent.findViewById(R.id.SaleTopPanel).findViewById(R.id.SaleProgressSpinner).setVisibility(View.VISIBLE);
        }

        @Override
        protected GenericResult doInBackground(Void... params) {
            // Normalises the filters: "All" or "Category" become "*", and empty text becomes "*".
            // The values are written back to the fields so the checks in onPostExecute see the
            // same values.
            category = category.equals("All") || category.equals("Category") ? "*" : category;
            searchTerm = searchTerm.length() == 0 ? "*" : searchTerm;
            // The page size is TRADE_N_ITEMS_TO_FETCH.
            return new GenericResult<>(globalManager.getTradeStoreItems(category, searchTerm, ownerLoc, saleStatus, order, asc, from, AppConstants.TRADE_N_ITEMS_TO_FETCH));
        }

        @Override
        protected void onPostExecute(GenericResult result) {
            synchronized (schedular) {
                if(schedular.hasNext() || isCancelled())
                    return;
            }
            try {
                try {
                    mainContent.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
                } catch (NoSuchMethodError ex) {}

                if(mainContent.findViewById(R.id.SaleTopPanel) != null && mainContent.findViewById(R.id.SaleTopPanel).findViewById(R.id.SaleProgressSpinner) != null)
                    mainContent.findViewById(R.id.SaleTopPanel).findViewById(R.id.SaleProgressSpinner).setVisibility(View.GONE);

                // Builds the top panel once. The button container is stored as the
                // SaleSortDropdown tag and then detached, so the dropdown branch of onClick can
                // add and remove it.
                if(adTopBar){
                    LinearLayout saleTop = (LinearLayout) LayoutInflater.from(Main.this).inflate(saleTopLayout, null , false);

                    saleTop.findViewById(R.id.SaleCreateButton).setOnClickListener(Main.this);

                    saleTop.findViewById(R.id.SaleSortDropdown).setOnClickListener(Main.this);
                    saleTop.findViewById(R.id.SaleSortDropdown).setTag(saleTop.findViewById(R.id.SaleMinor).findViewById(R.id.SaleButtonContainer));
                    ((LinearLayout)saleTop.findViewById(R.id.SaleMinor)).removeView(saleTop.findViewById(R.id.SaleMinor).findViewById(R.id.SaleButtonContainer));
                    saleTop.setLayoutTransition(new LayoutTransition());
                    ((LinearLayout)saleTop.findViewById(R.id.SaleMinor)).setLayoutTransition(new LayoutTransition());

                    mainContent.addView(saleTop);
                }

                if(clearOnLoad){
                    clearAds();
                }

                // After every load the search button gets a fresh task with the current filters,
                // starting at offset 0, because a task can run only once.
                mainContent.findViewById(R.id.SaleSearchButton).setOnClickListener(Main.this);
                mainContent.findViewById(R.id.SaleSearchButton).setTag(new LoadTradeSearch(new LoadUCTTrade(category, searchTerm, ownerLoc, saleStatus, order, asc, 0, false, true)));

                mainContent.findViewById(R.id.SaleMyAdsButton).setOnClickListener(Main.this);

                ((View)mainContent.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleSortButton).setOnClickListener(Main.this);
                // The category list comes from the result, or is empty when the result has none.
                try {
                    ((View) mainContent.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleCategoryButton).setTag(new TradeSearchCategories(result.getTradeStoreItems().categories));
                } catch (Exception ex){
                    ((View) mainContent.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleCategoryButton).setTag(new TradeSearchCategories(new ArrayList<String>()));
                }
                ((View) mainContent.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleCategoryButton).setOnClickListener(Main.this);

                // Cancel search is shown only while a search term is active.
                mainContent.findViewById(R.id.SaleCancelSearch).setVisibility(searchTerm.equals("*") ? View.GONE : View.VISIBLE);
                mainContent.findViewById(R.id.SaleCancelSearch).setOnClickListener(Main.this);

                // Re-enables the controls that the tap handlers disabled while loading.
                mainContent.findViewById(R.id.SaleCancelSearch).setEnabled(true);
                mainContent.findViewById(R.id.SaleSearchButton).setEnabled(true);
                ((View)mainContent.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleSortButton).setEnabled(true);
                ((View)mainContent.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleCategoryButton).setEnabled(true);
                mainContent.findViewById(R.id.SaleMyAdsButton).setEnabled(true);

                // A failed first page shows the error banner and a message. A failed later page
                // adds a retry panel for the same offset instead.
                if (result.getTradeStoreItems() == null || result.getTradeStoreItems().getItems() == null || result.getTradeStoreItems().getCategories() == null){
                    if(from != 0){
                        addMorePanel("Failed to load. Tap to Retry.", from);
                    } else {
                        setLoadingStatus(false, true);

                        showEmptyMessage("Oh no!", "failed to load");
                    }

                    return;
                } else {
                    hideKeyboard();
                }

                // Each row shows the title, plain description text, price and the date from
                // createEpoch seconds, plus a marker for status 1. Its tag is the SaleItem, so a
                // tap expands it.
                for (SaleItem si: result.getTradeStoreItems().getItems()) {
                    SimpleDateFormat sf = new SimpleDateFormat("dd/MM/yyyy");
                    RelativeLayout saleItem = (RelativeLayout) LayoutInflater.from(Main.this).inflate(saleItemLayout, null , false);
                    ((TextView)saleItem.findViewById(R.id.itemHeading)).setText(si.getTitle());
                    ((TextView)saleItem.findViewById(R.id.itemDescription)).setText(Jsoup.parse(si.getDescription()).text());
                    ((TextView)saleItem.findViewById(R.id.itemPrice)).setText("R" + si.getPrice());
                    ((TextView)saleItem.findViewById(R.id.itemDate)).setText(sf.format(si.getCreateEpoch() * 1000L));
                    saleItem.findViewById(R.id.itemStatus).setVisibility(si.getSaleStatus() == 1 ? View.VISIBLE : View.GONE);
                    saleItem.setOnClickListener(Main.this);
                    saleItem.setTag(si);
                    mainContent.addView(saleItem);
                }

                // A full page suggests there are more: with page size N, loading from 0 and
                // receiving N items adds "Tap for More" for offset N.
                if (result.getTradeStoreItems().getItems().size() == AppConstants.TRADE_N_ITEMS_TO_FETCH )
                {
                    addMorePanel("Tap for More", from + AppConstants.TRADE_N_ITEMS_TO_FETCH);
                }

                // The empty message depends on the filters. All defaults means the store is empty;
                // a sale status of "*" is only sent by the "My Ads" loads; anything else is a
                // search with no match.
                if(from == 0 && result.getTradeStoreItems().getItems().size() == 0){
                    if (category.equals("*") && searchTerm.equals("*") && ownerLoc.equals("*") && saleStatus.equals("0")){
                        showEmptyMessage("Empty Trade Store", "Be the first to post an advert!");
                    } else if (saleStatus.equals("*")){
                        showEmptyMessage("You Have No Adverts", "Go ahead, create one.");
                    } else {
                        showEmptyMessage("No Results", "Looks like this item isn't sold");
                    }
                }

                // Removes the loading and error banners whether or not this load set them.
                if(mainContent.indexOfChild(loadingBanner) != -1) {
                    setLoadingStatus(false, false);
                }

                mainContent.removeView(loadingBanner);
                mainContent.removeView(loadingBannerError);
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Model of a downloads folder row. The file rows are held here and are only put into the
     * column while the folder is open.
     */
    private class FolderUI {
        ArrayList<RelativeLayout> pannels = new ArrayList<>();
        String folderName;
        boolean isOpen = false;

        public String getFolderName() {
            return folderName;
        }

        public ArrayList<RelativeLayout> getPannels() {
            return pannels;
        }

        public boolean isOpen() {
            return isOpen;
        }

        public void setOpen(boolean open) {
            isOpen = open;
        }

        public FolderUI(String folderName){

            this.folderName = folderName;

        }

        public void insertFileUI(RelativeLayout layout){
            pannels.add(layout);
        }
    }

    /**
     * Builds the radio page after the reset; removeAllViews also drops the banners the reset
     * added. The top banner, the logo and the status banner all toggle the stream.
     */
    private class LoadUCTRadio extends AsyncTask<Void, Void, GenericResult> {
        @Override
        protected GenericResult doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(GenericResult genericResult) {
            synchronized (schedular) {
                if(schedular.hasNext() || isCancelled())
                    return;
            }

            resetMainContentConditions();

            mainContent.removeAllViews();

            radioBanner = createBanner(getRadioStreamButtonText(), R.color.white, R.color.dark_general_radio_stream);
            radioBanner.setTag(AppConstants.OPERATIONS.toggleRadioStream);
            radioBanner.setOnClickListener(Main.this);
            mainContent.addView(radioBanner);

            ImageView radioLogo = new ImageView(Main.this);
            radioLogo.setPadding(0, pixelConvert(60), 0, 0);
            radioLogo.setImageResource(R.drawable.uctradio);
            radioLogo.setScaleType(ImageView.ScaleType.CENTER);
            radioLogo.setAdjustViewBounds(false);
            radioLogo.setTag(AppConstants.OPERATIONS.toggleRadioStream);
            radioLogo.setOnClickListener(Main.this);
            mainContent.addView(radioLogo);

            final RelativeLayout streamProgress = createBanner("Ready When You Are", R.color.black, R.color.white);
            streamProgress.findViewById(R.id.generalBannerDevider).setVisibility(View.GONE);
            streamProgress.setTag(AppConstants.OPERATIONS.toggleRadioStream);
            streamProgress.setOnClickListener(Main.this);
            mainContent.addView(streamProgress);

            // A background thread updates the status banner once a second with the bytes received
            // since the page opened, read from TrafficStats. The text changes only while a stream
            // thread exists, and the loop runs while radioBanner is set.
            final Long orgData = TrafficStats.getTotalRxBytes();
            new Thread(){
                @Override
                public void run(){
                    try {
                        while(!isInterrupted() && radioBanner != null){
                            Thread.sleep(1000);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String[] dd = AppUtils.dataUnits(TrafficStats.getTotalRxBytes() - orgData);
                                    String unitString = "Buffering: " + dd[0] + " " + dd[1];
                                    if (radioThread != null) {
                                        ((TextView) streamProgress.findViewById(R.id.BannerText)).setText(unitString);
                                    }
                                }
                            });
                        }

                        Log.d("Vula", "Closing radio stream progress");
                    } catch (InterruptedException ex) {}
                }
            }.start();

            setLoadingStatus(false, false);
        }
    }

    /**
     * Lists the per-university, per-user download folder. The background step waits 300 ms and
     * inflates one folder row per entry. onPostExecute lists the folder again, sorts it
     * case-insensitively and pairs row i with entry i, so the number of entries must not change
     * between the two listings.
     */
    private class LoadDownloads extends AsyncTask<Void, Void, GenericResult> {

        @Override
        protected GenericResult doInBackground(Void... params) {
            try {
                Thread.sleep(300);
            } catch (Exception e) {
            }

            File downloadDir = AppUtils.ensureDirExists(new File("Vula" + File.separator + AppUtils.cleanForFileName(globalManager.getUniversity().getUniversityNameShort()) + File.separator +
                    AppUtils.cleanForFileName(globalManager.getUserCreds().getUserName())).getAbsolutePath());
            File[] files = downloadDir.listFiles();

            ArrayList<RelativeLayout> pannels = new ArrayList<>();

            if (files != null && files.length != 0) {
                for (int i = 0; i < files.length; i++) {
                    RelativeLayout folderInflated = createFolderPanel("", null);
                    pannels.add(folderInflated);
                }
            }

            return new GenericResult<>(pannels);
        }

        @Override
        protected void onPostExecute(GenericResult result) {
            synchronized (schedular) {
                if(schedular.hasNext() || isCancelled())
                    return;
            }

            boolean hasResults = false;
            int fileIndex = 0;
            ArrayList<RelativeLayout> pannels = result.getPanes();
            File downloadDir = AppUtils.ensureDirExists(new File("Vula" + File.separator + AppUtils.cleanForFileName(globalManager.getUniversity().getUniversityNameShort()) + File.separator +
                    AppUtils.cleanForFileName(globalManager.getUserCreds().getUserName())).getAbsolutePath());

            addSeperatorToContent();

            File[] files = downloadDir.listFiles();
            if (files != null && files.length != 0) {

                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        return String.valueOf(f1.getName().toUpperCase()).compareTo(f2.getName().toUpperCase());
                    }
                });

                for (int i = 0; i < files.length; i++) {

                    File folder = files[i];

                    // Plain files and empty folders list as null or empty and are skipped.
                    File[] contents = folder.listFiles();
                    if (contents != null && contents.length != 0) {
                        hasResults = true;

                        FolderUI ui = new FolderUI(folder.getName());

                        RelativeLayout folderInflated = pannels.get(i);
                        ((TextView)folderInflated.findViewById(R.id.FolderName)).setText(folder.getName());
                        folderInflated.setTag(ui);
                        mainContent.addView(folderInflated);

                        fadeAnimation(folderInflated.findViewById(R.id.FolderName), 0f, 1f, 300, new Random().nextInt(300), true, true, null);
                        fadeAnimation(folderInflated.findViewById(R.id.FolderContainerIcon), 0f, 1f, 300, new Random().nextInt(300), true, true, null);
                        fadeAnimation(folderInflated.findViewById(R.id.TrashFolder), 0f, 1f, 300, new Random().nextInt(300), true, true, null);

                        Arrays.sort(contents, new Comparator<File>() {
                            @Override
                            public int compare(File f1, File f2) {
                                return String.valueOf(f1.getName().toUpperCase()).compareTo(f2.getName().toUpperCase());
                            }
                        });

                        // File rows are created and stored in the folder's FolderUI, but are not
                        // added to the column until the folder is opened. fileIndex runs across
                        // all folders, so shading alternates over the whole list.
                        for (File file : contents) {

                            String[] dd = AppUtils.dataUnits(file.length());
                            String unitString = dd[0] + " " + dd[1];

                            RelativeLayout fileInflated = createFilePanel(folderInflated, file.getName(), unitString, fileIndex % 2 == 1, file, false);

                            ui.insertFileUI(fileInflated);

                            fileIndex++;
                        }
                    }
                }
            }
            if (!hasResults) {
                displayNoDownloadsFoldersMessage();
            }

            setLoadingStatus(false, false);
        }
    }

    /**
     * Cursor over the news articles, shared by both navigation buttons.
     */
    private class VarsityNewsContainer {
        ArrayList<VarsityNewsArticle> articles;
        Integer currentIndex;

        public VarsityNewsContainer(ArrayList<VarsityNewsArticle> articles, Integer currentIndex) {
            this.articles = articles;
            this.currentIndex = currentIndex;
        }

        /**
         * hasNext is false only at the last index and hasPrevious only at 0, while next and prev
         * wrap around. With three articles at index 2, next gives index 3, which equals the size
         * and so becomes 0.
         */
        public boolean hasNext() {
            return currentIndex != articles.size() - 1;
        }

        public boolean hasPrevious() {
            return currentIndex != 0;
        }

        //Wraps around to the first article
        public VarsityNewsArticle next() {
            currentIndex = currentIndex + 1;
            if (currentIndex == articles.size())
                currentIndex = 0;
            return articles.get(currentIndex);
        }

        //Wraps around to the last article
        public VarsityNewsArticle prev() {
            currentIndex = currentIndex - 1;
            if (currentIndex < 0)
                currentIndex = articles.size() - 1;
            return articles.get(currentIndex);
        }
    }

    /**
     * Shows the first article with only the next button visible, binding one shared container to
     * both buttons. The error banner follows the response's request result.
     */
    private class LoadVarsityNews extends AsyncTask<Void, Void, GenericResult> {
        @Override
        protected GenericResult doInBackground(Void... v) {
            if (globalManager == null)
                return null;
            return new GenericResult<>(globalManager.getVarsityNews());
        }

        @Override
        protected void onPostExecute(GenericResult result) {
            //Drop the result if another request is queued or this one was cancelled
            synchronized (schedular) {
                if (schedular.hasNext() || isCancelled())
                    return;
            }
            GeneralResponse response = result.getGenericResponse();
            if (response.getItem() != null) {
                RelativeLayout newsLayout = (RelativeLayout) LayoutInflater.from(Main.this).inflate(varsityNewsLayout, null, false);
                mainContent.addView(newsLayout);
                loadArticle((VarsityNewsArticle) ((ArrayList) response.getItem()).get(0), false, true);
                VarsityNewsContainer container = new VarsityNewsContainer((ArrayList) response.getItem(), 0);
                newsLayout.findViewById(R.id.NextArticleButton).setOnClickListener(Main.this);
                newsLayout.findViewById(R.id.NextArticleButton).setTag(container);
                newsLayout.findViewById(R.id.PreviousArticleButton).setOnClickListener(Main.this);
                newsLayout.findViewById(R.id.PreviousArticleButton).setTag(container);
            }
            setLoadingStatus(false, !response.getRequestResult());
        }
    }

    /**
     * Each key of the returned map is "title;subtitle" and each value a PDF URL; keys are sorted.
     * "Weekday; Term" gives title "Weekday" and subtitle "Term". A key without ';' throws, and its
     * row is skipped.
     */
    private class LoadJammie extends AsyncTask<Void, Void, GenericResult> {
        @Override
        protected GenericResult doInBackground(Void... v) {
            if (globalManager == null)
                return null;
            return new GenericResult<>(globalManager.getJammieSchedule());
        }

        @Override
        protected void onPostExecute(GenericResult result) {
            synchronized (schedular) {
                if (schedular.hasNext() || isCancelled())
                    return;
            }
            GeneralResponse response = result.getGenericResponse();
            if (response.getItem() != null) {
                ArrayList keys = new ArrayList<>(((HashMap) response.getItem()).keySet());
                Collections.sort(keys);
                for (int i = 0; i < keys.size(); i++) {
                    try {
                        String key = (String) keys.get(i);
                        //Keys hold the title and subtitle separated by ';'
                        String[] parts = key.split(";");
                        createAndInsertServerPDF(parts[0].trim(), parts[1].trim(),
                                (String) ((HashMap) response.getItem()).get(key), "Jammie Schedule", i % 2 == 1);
                    } catch (Exception e) {}
                }
            }
            setLoadingStatus(false, !response.getRequestResult());
        }
    }

    /**
     * A map of title to PDF URL, sorted by title. Each row is labelled "Tap To Download" and saved
     * under "UCT Maps".
     */
    private class LoadUCTMaps extends AsyncTask<Void, Void, GenericResult> {
        @Override
        protected GenericResult doInBackground(Void... v) {
            if (globalManager == null)
                return null;
            return new GenericResult<>(globalManager.getUCTMaps());
        }

        @Override
        protected void onPostExecute(GenericResult result) {
            synchronized (schedular) {
                if (schedular.hasNext() || isCancelled())
                    return;
            }
            GeneralResponse response = result.getGenericResponse();
            if (response.getItem() != null) {
                ArrayList keys = new ArrayList<>(((HashMap) response.getItem()).keySet());
                Collections.sort(keys);
                for (int i = 0; i < keys.size(); i++) {
                    try {
                        String key = (String) keys.get(i);
                        createAndInsertServerPDF(key, "Tap To Download",
                                (String) ((HashMap) response.getItem()).get(key), "UCT Maps", i % 2 == 1);
                    } catch (Exception e) {}
                }
            }
            setLoadingStatus(false, !response.getRequestResult());
        }
    }

    /**
     * The calendar HTML is wrapped in a margin div with the bundled stylesheet and shown in a
     * WebView.
     */
    private class LoadUCTCalendar extends AsyncTask<Void, Void, GenericResult> {
        @Override
        protected GenericResult doInBackground(Void... v) {
            return new GenericResult<>(globalManager.getUCTCalendar());
        }

        @Override
        protected void onPostExecute(GenericResult result) {
            synchronized (schedular) {
                if (schedular.hasNext() || isCancelled())
                    return;
            }
            GeneralResponse response = result.getGenericResponse();
            if (response.getItem() != null) {
                WebView webView = getMainWebview(false);
                webView.loadDataWithBaseURL("file:///android_asset/",
                        "<head><link href=\"css/bootstrap.min.css\" rel=\"stylesheet\"></head><div style=\"margin-top:20px;margin-bottom:20px;margin-left:20px;margin-right:20px;\"> <style>h3 {text-align:center} </style>"
                        + (String) response.getItem() + "</div>", "text/html", "UTF-8", null);
                mainContent.addView(webView);
            }
            setLoadingStatus(false, !response.getRequestResult());
        }
    }

    /**
     * Shows one page of a chat room. Page p covers message indexes from p × CHAT_ROOM_RENDER_MAX
     * up to the next page's start, so with 20 per page, page 1 is indexes 20 to 39. A null
     * indicateError marks a paging load, which keeps the chat box and the drawn-message map and
     * skips the loading status.
     */
    private class LoadChatRoom extends AsyncTask<Void, Void, ArrayList<RelativeLayout>> {
        ChatRoom chatroom;
        String chatroomID;
        Boolean indicateError;
        //Paging
        int upper_limit;
        int lower_limit;
        int page;

        /**
         * Fades in the chat box if it is hidden and clears its text. The room switch shows only
         * when there is more than one room. The page is titled with the room name, or "Chat Room"
         * when the name is empty.
         */
        public void loadChatWrapper(){
            if (chatroom == null)
                return;
            if (findViewById(R.id.ChatBoxWrapper).getVisibility() == View.GONE)
                fadeAnimation(findViewById(R.id.ChatBoxWrapper), 0.0f, 1.0f, 400, 1200, false, false, null);
            findViewById(R.id.ChatBoxWrapper).setVisibility(View.VISIBLE);
            ((EditText)findViewById(R.id.ChatText)).setText("");

            if (chatroom != null && chatroom.getChatRoomDetails().size() > 1){
                findViewById(R.id.ChatBoxSwitch).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.ChatBoxSwitch).setVisibility(View.GONE);
            }
            //Listeners and Tags
            findViewById(R.id.ChatSendButton).setTag(new ChatContainer(chatroom, chatroomID));
            findViewById(R.id.ChatSendButton).setOnClickListener(Main.this);
            findViewById(R.id.ChatBoxSwitch).setTag(new ChatChannelSelection(chatroom.getChatRoomDetails()));
            findViewById(R.id.ChatBoxSwitch).setOnClickListener(Main.this);

            if (chatroom!= null && chatroom.getChatRoomDetails() != null && chatroom.getChatRoomDetails().size() > 1) {
                if (chatroom.getChatRoomDetails().containsKey(chatroomID))
                    setTitle(chatroom.getChatRoomDetails().get(chatroomID).length() == 0 ? "Chat Room" : chatroom.getChatRoomDetails().get(chatroomID), true);
            }
        }

        /**
         * Both shown call sites create this task on the UI thread, so the chat box setup in the
         * constructor happens before the task is executed.
         */
        public LoadChatRoom(ChatRoom chatroom, String chatroomID, Boolean toLoadUI, int page, boolean disableContentTransition) {
            if (disableContentTransition)
                mainContent.setLayoutTransition(null);
            this.chatroom = chatroom;
            this.chatroomID = chatroomID;
            this.indicateError = toLoadUI;
            this.page = page;
            lower_limit = page * AppConstants.CHAT_ROOM_RENDER_MAX;
            upper_limit = lower_limit + AppConstants.CHAT_ROOM_RENDER_MAX;
            if (toLoadUI != null) {
                loadChatWrapper();
                chatBoxUIMessages = new HashMap<>();
            }
        }

        @Override
        protected ArrayList<RelativeLayout> doInBackground(Void... v) {
            // Inflates up to CHAT_ROOM_RENDER_MAX tiles, one per message to show. Returns null
            // when there is no room or channel.
            if (chatroom == null || chatroomID == null){
                return null;
            }else{
                ArrayList<RelativeLayout> inflatedChatTiles = new ArrayList<>();
                LayoutInflater inflater = LayoutInflater.from(Main.this);
                for (int i = 0; i < chatroom.getMessages(chatroomID).size() && i < AppConstants.CHAT_ROOM_RENDER_MAX; i++) {
                    inflatedChatTiles.add((RelativeLayout) inflater.inflate(chatMessageLayout, null, false));
                }
                return inflatedChatTiles;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<RelativeLayout> fetchedChatMessages){
            if (chatroom == null || chatroomID == null || chatroom.isEmpty() || chatroom.getMessages(chatroomID).size() == 0 || fetchedChatMessages == null) {
                showEmptyMessage("The Chat Room Is Empty", "Be the first to post");
                setLoadingStatus(false, indicateError);
            }
            else{
                //Insert below the radio banner when one is shown
                int initialIndex;
                // Tiles go at the top, or just below the radio banner when it is playing. They go
                // one place lower when the error banner sits at the top.
                if (radioThread == null)
                    initialIndex = 0;
                else
                    initialIndex = mainContent.indexOfChild(mainContent.findViewById(R.id.PotentialRadioBanner)) + 1;
                if (errorOccured && radioThread == null)
                    ++initialIndex;
                int i = 0;
                // Every tile is inserted at the same index, so the page ends up in reverse list
                // order. Messages already drawn are filled but not added again. An exception from
                // a short tile list just skips that message.
                for (int j = lower_limit; j < upper_limit && j < chatroom.getMessages(chatroomID).size(); j++) {
                    try {
                        ChatRoom.ChatMessage message = chatroom.getMessages(chatroomID).get(j);
                        RelativeLayout tile = fetchedChatMessages.get(i++);
                        populateChatTile(tile, message.getOwnerDisplayId(), message.getOwnerDisplayName(), message.getBody(),
                                message.getMessageDate(), message.getId(), j == chatroom.getMessages(chatroomID).size() - 1);
                        fadeAnimation(tile.findViewById(R.id.ChatBoxWrapper), 0.0f,
                                1.0f, 400, new Random().nextInt(400) + 300, true, true, null);
                        if (!chatBoxUIMessages.containsKey(message.getId())) {
                            mainContent.addView(tile, initialIndex);
                        }
                        chatBoxUIMessages.put(message.getId(), message);
                    } catch (Exception e) {}
                }
                // When more messages exist, a "Tap for More" banner for the next page goes above
                // them.
                if (upper_limit < chatroom.getMessages(chatroomID).size()) {
                    RelativeLayout banner = createBanner("Tap for More", whiteColor, chatBoxColor);
                    banner.findViewById(R.id.generalBannerDevider).setVisibility(View.GONE);
                    banner.setPadding(0, 0, 0, pixelConvert(15));
                    mainContent.addView(banner, initialIndex);
                    banner.setOnClickListener(Main.this);
                    banner.setTag(new ChatRoomPage(chatroom, chatroomID, page + 1));
                    fadeAnimation(banner, 0.0f, 1.0f, 400, 300, true, true, null);
                }
                if (indicateError!= null) {
                    setLoadingStatus(false, indicateError);
                    resetEmptyMargin();
                }
                mainContent.requestFocus();
                findViewById(R.id.ChatText).requestFocus();
            }
            // Every load restarts the polling timer for the selected site.
            monitorChatRoom(getSelectedSite(), chatroomID);
        }
    }


    /**
     * Polls for new messages and appends unseen ones at the end of the column.
     */
    public class UpdateChatroom extends AsyncTask<Void, Void, ArrayList<ChatRoom.ChatMessage>> {
        Site site;
        String chatID;
        /**
         * Refreshes the relative time of every chat tile from the map. Children whose tag is not a
         * chat message id throw and are skipped.
         */
        private void updateChatTimes(){
            for (int i = 0; i < mainContent.getChildCount(); i++) {
                try {
                    String messageid = (String) mainContent.getChildAt(i).getTag();
                    ChatRoom.ChatMessage message = chatBoxUIMessages.get(messageid);
                    TextView timeStamp = (TextView)mainContent.getChildAt(i).findViewById(R.id.ChatMessageDate);
                    timeStamp.setText(getChatboxTimeStamp(message.getMessageDate()));
                }catch(Exception e){}
            }
        }
        private void clearContentFocus(){
            for (int i = 0; i < mainContent.getChildCount(); i++)
                mainContent.getChildAt(i).setFocusable(false);
        }
        /**
         * Re-enables the content transition, which LoadChatRoom may have turned off.
         */
        public UpdateChatroom(Site site, String chatID) {
            enableContentTransition();
            this.site = site;
            this.chatID = chatID;
        }

        @Override
        protected ArrayList<ChatRoom.ChatMessage> doInBackground(Void... v) {
            return globalManager.getChatMessages(site, chatID);
        }
        @Override
        protected void onPostExecute(ArrayList<ChatRoom.ChatMessage> result) {
            if (result != null && result.size() > 0 && chatBoxUIMessages != null) {
                boolean viewAdded = false;
                // At most the first 40 entries of the result are examined, walked from index
                // min(39, size - 1) down to 0; with 5 results that is indexes 4 to 0.
                for (int i = Math.min(39, result.size() - 1); i >= 0; i--) {
                    ChatRoom.ChatMessage chatMessage = result.get(i);
                    if (!chatBoxUIMessages.containsKey(chatMessage.getId())) {
                        boolean addedEmptyBanner = false;

                        // The first new message in an empty room removes the empty message and
                        // gets the top margin.
                        if (mainContent.findViewById(R.id.EmptyContainer) != null) {
                            addedEmptyBanner = true;
                            mainContent.removeView(mainContent.findViewById(R.id.EmptyContainer));
                        }
                        RelativeLayout inflatedChatMessage = (RelativeLayout) LayoutInflater.from(Main.this).inflate(chatMessageLayout, null, false);
                        inflatedChatMessage = populateChatTile(inflatedChatMessage, chatMessage.getOwnerDisplayId(), chatMessage.getOwnerDisplayName(),
                                chatMessage.getBody(), chatMessage.getMessageDate(), chatMessage.getId(), addedEmptyBanner);
                        mainContent.addView(inflatedChatMessage);
                        chatBoxUIMessages.put(chatMessage.getId(), chatMessage);
                        // New messages are also appended to the site's cached room list.
                        site.getChatRoom().getMessages(chatID).add(chatMessage);
                        viewAdded = true;
                    }
                }
                try {
                    if (viewAdded) {
                        clearContentFocus();
                        resetEmptyMargin();
                        mainContent.requestFocus();
                    }
                    //Focus on the chat text again
                    findViewById(R.id.ChatText).requestFocus();
                }catch(Exception e){}
            }
            updateChatTimes();
        }
    }
    /**
     * Sends the chat box text. The text is read and stripped of HTML on the UI thread. Empty text
     * returns false without a request and without an error dialog. Success clears the box and
     * starts an immediate update. Failure offers a retry, which reads the box again.
     */
    private class PostChat extends AsyncTask<Void, Void, Boolean> {
        ChatContainer chatContainer;
        String text;
        public PostChat(ChatContainer chatContainer) {
            this.chatContainer = chatContainer;
        }

        @Override
        protected void onPreExecute(){
            text = ((EditText)findViewById(R.id.ChatText)).getText().toString();
            text = Jsoup.parse(text).text();
            //Prevent editing while sending
            findViewById(R.id.ChatSendButton).setEnabled(false);
            ((EditText)findViewById(R.id.ChatText)).setClickable(false);
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            if (text.length() == 0)
                return false;
            else
                return globalManager.postChatMessage(chatContainer.getChatroomID(), text);
        }
        @Override
        protected void onPostExecute(Boolean postSuccess) {
            findViewById(R.id.ChatSendButton).setEnabled(true);
            findViewById(R.id.ChatText).setClickable(true);
            if (postSuccess) {
                if (analytics != null)
                    analytics.postAnalyticTag(globalManager.getUniversity(), "Chat Room Post Succeeded", true);
                //Clear the sent text
                ((EditText) findViewById(R.id.ChatText)).setText("");
                //Initiate chat room update
                new UpdateChatroom(getSelectedSite(), chatContainer.getChatroomID()).execute();
            } else{
                if (postSuccess != true && !(text.length() == 0)) {
                    try {
                        AlertDialog.Builder alert = new AlertDialog.Builder(Main.this);
                        alert.setView(getCustomTextView("Failed to post chat message"));
                        alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new PostChat(chatContainer).execute();
                            }
                        });
                        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Do Nothing
                            }
                        });
                        AlertDialog alertDialog = alert.show();
                        alertDialog.setCanceledOnTouchOutside(true);
                    }catch(WindowManager.BadTokenException e){}
                }
            }
        }
    }

    /**
     * Loads a whole site. onPreExecute resets the column on the UI thread. The fetch saves the
     * state on success and builds the feed rows, and the load counts as a success only when the
     * fetch worked and rows exist. An exception while building rows keeps the fetch result with no
     * rows, so only the loading status changes.
     */
    private class LoadSiteContent extends AsyncTask<Void, Void, GenericResult>{
        Site site;

        public LoadSiteContent(Site site){
            this.site = site;
        }

        @Override
        protected void onPreExecute(){
            resetMainContentConditions();
        }

        @Override
        protected GenericResult doInBackground(Void... params){
            boolean result = globalManager.getContentForSite(site);
            if(result) {
                globalManager.saveState(Main.super.getApplicationContext());
            }
            try{
                ArrayList<RelativeLayout> panes = generatePanesFromFeedItems(getFeedItemsFromSite(site));
                return new GenericResult(new GenericResult.SiteContentResponse(result && panes != null, panes, null));
            }catch (Exception e){
                return new GenericResult(new GenericResult.SiteContentResponse(result, null, null));
            }

        }

        @Override
        protected void onPostExecute(GenericResult genericResult){
            synchronized (schedular) {
                if (schedular.hasNext() || isCancelled()) return;
            }
            if (genericResult.getSiteContentResponse().getPanes() != null){
                GenericResult.SiteContentResponse siteContentResponse = genericResult.getSiteContentResponse();
                initiatePaneDisplay(siteContentResponse);
            }

            setLoadingStatus(false, !genericResult.getSiteContentResponse().getResult());
        }
    }

    /**
     * Loads one tool after syncing cookies. Announcements become feed rows, using the cached list
     * when the fetch returned nothing. Other tools pass their fetched object on.
     */
    private class LoadToolContent extends AsyncTask<Void, Void, GenericResult>{
        Site site;
        Site.Tool tool;

        public LoadToolContent(Site site, Site.Tool tool){
            this.site = site;
            this.tool = tool;
        }

        @Override
        protected void onPreExecute(){
            resetMainContentConditions();
        }

        @Override
        protected GenericResult doInBackground(Void... params) {
            try{
                globalManager.syncCookies(Main.this);
                ToolAPI tooling = globalManager.getContentForTool(site, tool);
                ArrayList<RelativeLayout> panes = null;
                if (tool.getToolStringID() != null && tool.getToolStringID().equals(Announcements.TOOL_STRING_ID))
                    panes = generatePanesFromFeedItems(new ArrayList<GeneralFeedSortable>(
                     tooling == null ? site.getAnnouncements() : ((Announcements)tooling).getAnnouncements()));
                GenericResult.SiteContentResponse siteContentResponse = new GenericResult.SiteContentResponse(
                    tooling != null && tool != null,
                    panes,
                    tooling
                );
                return new GenericResult(siteContentResponse);
            }catch (Exception e){
                e.printStackTrace();
            }
            return new GenericResult(new GenericResult.SiteContentResponse(false, null, null));
        }

        @Override
        protected void onPostExecute(GenericResult genericResult){

            synchronized (schedular) {
                if (schedular.hasNext() || isCancelled()) return;
            }
            GenericResult.SiteContentResponse siteContentResponse = genericResult.getSiteContentResponse();
            // Drawing depends on the tool. Feed rows are loaded as panes. Resources go at the top,
            // or below the radio banner, using cached data when the fetch failed. Chat is handed
            // to LoadChatRoom. Any other tool goes into a hidden WebView that shows itself after
            // its first page.
            if (siteContentResponse.getPanes() != null){
                initiatePaneDisplay(siteContentResponse);

            } else if (tool != null && site != null && tool.getToolStringID() != null && tool.getToolStringID().equals(Resources.TOOL_STRING_ID)){
                if (siteContentResponse.getTool() == null){
                    siteContentResponse.setTool(site.getResources());
                }
                loadResources(
                        (Resources.Folder)siteContentResponse.getTool(),
                        radioThread == null ? 0: mainContent.indexOfChild(mainContent.findViewById(R.id.PotentialRadioBanner)) + 1,
                        true,
                        0
                );

            } else if(tool != null && site != null && tool.getToolStringID() != null && tool.getToolStringID().equals(ChatRoom.TOOL_STRING_ID)){
                if (siteContentResponse.getTool() == null){
                    siteContentResponse.setTool(site.getChatRoom());
                }
                ChatRoom chatRoom = (ChatRoom)siteContentResponse.getTool();
                long latestMessageFound = -1;
                String mostRecentChannelFound = null;

                // Pick the channel holding the most recent message
                if (chatRoom != null && chatRoom.getChatRoomDetails() != null && chatRoom.getChatRoomDetails().keySet().size() > 0){
                    mostRecentChannelFound = chatRoom.getChatRoomDetails().keySet().iterator().next();

                    for (String key: chatRoom.getChatRoomDetails().keySet()){
                        if (chatRoom.getMessages(key).size() >= 1 && chatRoom.getMessages(key).get(0).getMessageDate() > latestMessageFound){
                            latestMessageFound = chatRoom.getMessages(key).get(0).getMessageDate();
                            mostRecentChannelFound = key;
                        }
                    }

                }
                String preferredkey = site.getPreferredChatChannel() != null && chatRoom != null
                        && chatRoom.getChatRoomDetails() != null && chatRoom.getChatRoomDetails().keySet().size() != 0 && chatRoom.getChatRoomDetails().keySet().contains(site.getPreferredChatChannel()) ? site.getPreferredChatChannel() : mostRecentChannelFound;
                // toLoadUI is non-null here, so this load sets up the chat box, resets the message
                // map and reports the status.
                new LoadChatRoom(chatRoom, preferredkey, !siteContentResponse.getResult(), 0, true).execute();
            } else if (siteContentResponse.getTool() instanceof Unknown){
                WebView webView = getMainWebview(true);
                webView.loadUrl(((Unknown)(siteContentResponse.getTool())).getUrl());
                webView.setVisibility(View.GONE);
                RelativeLayout back = new RelativeLayout(Main.this);
                back.setPadding(pixelConvert(15), 0, pixelConvert(15), 0);
                back.addView(webView);
                mainContent.addView(back);
            }
            // Web tools clear the loading banner from their WebView, and chat rooms from
            // LoadChatRoom, so only other tools set the status here.
            if (!(siteContentResponse.getTool() instanceof Unknown) && (tool == null || tool.getToolStringID() == null || !tool.getToolStringID().equals(ChatRoom.TOOL_STRING_ID)))
                setLoadingStatus(false, !siteContentResponse.getResult());
        }
    }

    /**
     * Tag of an expanded feed view, pointing at the view to remove on collapse and at its feed
     * item.
     */
    private class GeneralFeedItemParent{
        private View viewToRemove;
        private GeneralFeedSortable feedItem;

        public View getViewToRemove() {
            return viewToRemove;
        }

        public GeneralFeedSortable getFeedItem() {
            return feedItem;
        }

        public GeneralFeedItemParent(View viewToRemove, GeneralFeedSortable feedItem){
            this.viewToRemove = viewToRemove;
            this.feedItem = feedItem;
        }
    }

    /**
     * Tag of the remind button, carrying the feed item passed to the reminder screen.
     */
    private class RemindMeButtonContainer{
        GeneralFeedSortable item;

        public GeneralFeedSortable getItem() {
            return item;
        }

        public RemindMeButtonContainer(GeneralFeedSortable item){
            this.item = item;
        }
    }

    /**
     * Syncs a reminder with the server. The old epoch is kept and 0 is stored while sending, so
     * the button shows "Syncing" and the bell is lit. On success a future epoch is stored, while
     * an epoch of -1 turns the bell off. On failure the old epoch and bell come back and a retry
     * is offered. The button label is refreshed from storage either way.
     */
    private class SetReminder extends AsyncTask<Void, Void, Boolean>{
        GeneralFeedSortable feedItem;
        Long epoch, epochBefore;

        public SetReminder(Long epoch, GeneralFeedSortable feedItem){
            this.epoch = epoch;
            this.feedItem = feedItem;
        }


        private void promptReSetReminder(){

            try{
                if (globalManager == null)
                    return;
                AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                TextView textView = getCustomTextView("Failed to sync your reminder for '" + feedItem.getItemTitle() + "'");
                builder.setView(textView);
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new SetReminder(epoch, feedItem).execute();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = builder.show();
                alert.setCanceledOnTouchOutside(true);

            }catch (Exception ignored){}
        }


        /**
         * Finds the expanded view of this item. Returns null when the item is collapsed, and
         * setReminderButtonStatus ignores null.
         */
        private TextView getReminderButton(){
            try{
                for (int  x = 0; x < mainContent.getChildCount(); x ++){
                    if (mainContent.getChildAt(x).getTag() instanceof GeneralFeedItemParent && ((GeneralFeedItemParent)mainContent.getChildAt(x).getTag()).getFeedItem().getID().equals(feedItem.getID())){
                        return (TextView)mainContent.getChildAt(x).findViewById(R.id.RemindMeButton);
                    }
                }
            }catch (Exception ignored){}
            return null;
        }

        /**
         * Updates the collapsed row, which stays in the column, hidden, while its item is
         * expanded.
         */
        private void setBellStatus(boolean status){
            for (int  x = 0; x < mainContent.getChildCount(); x ++){
                if (mainContent.getChildAt(x).getTag() instanceof GeneralFeedSortable && ((GeneralFeedSortable)mainContent.getChildAt(x).getTag()).getID().equals(feedItem.getID())){
                    mainContent.getChildAt(x).findViewById(R.id.reminderBell).setVisibility(status ? View.VISIBLE: View.GONE);
                    return;
                }
            }
        }

        @Override
        protected void onPreExecute(){
            epochBefore = globalManager.getNotificationEventEpoch(feedItem.getID());
            globalManager.deleteNotificationEvent(feedItem.getID());
            globalManager.insertNotificationEvent(feedItem.getID(), 0L);
            setReminderButtonStatus(getReminderButton(), 0L);
            setBellStatus(true);
        }

        @Override
        protected Boolean doInBackground(Void...voids){
            String jsontoSend = null;
            try{

                String title = feedItem.getItemTitle();
                String message = Jsoup.parse(feedItem.getItemContent()).text().replaceAll("\\s+", " ");
                String notificationTitle = globalManager.getUserProfile().getFirstName() + " Don't Forget: " + title;
                String token = FirebaseInstanceId.getInstance().getToken();

                HashMap<String, String> notificationBody = new HashMap<>();
                notificationBody.put("token", token);
                notificationBody.put("locStudent", globalManager.getUniversity().getUniversityNameShort() + "-" + globalManager.getUserCreds().getUserName());
                // Titles and messages over 1000 characters are cut to 999 characters plus "...",
                // 1002 characters in all.
                notificationBody.put("title", notificationTitle.length() > 1000 ? notificationTitle.substring(0, 999) + "..." : notificationTitle);
                notificationBody.put("message", message.length() > 1000 ? message.substring(0, 999) + "..." : message);
                notificationBody.put("siteID", globalManager.getPersistantSelection().getSiteID());
                notificationBody.put("siteToolID", globalManager.getPersistantSelection().getToolID());
                notificationBody.put("itemID", feedItem.getID());
                notificationBody.put("url", null);
                // "issue" is the epoch in whole seconds.
                notificationBody.put("issue", (int) (epoch / 1000) + "");    //time in epoch from which the notification should be used
                notificationBody.put("expire", null);
                notificationBody.put("purpose", "reminder");
                Gson gson = new Gson();
                jsontoSend = gson.toJson(notificationBody);
            }catch (Exception e){
                e.printStackTrace();
            }
            return globalManager.sendJsonToServer("https://notifications.example/api/v2/notifications/create", jsontoSend);

        }

        @Override
        protected void onPostExecute(Boolean result){
            globalManager.deleteNotificationEvent(feedItem.getID());
            if (result){
                if (System.currentTimeMillis() < epoch)
                    globalManager.insertNotificationEvent(feedItem.getID(), epoch);
                setBellStatus(epoch == -1? false: true);
            }
            else if (!result){
                if (epochBefore != null){
                    globalManager.insertNotificationEvent(feedItem.getID(), epochBefore);
                }
                setBellStatus(epochBefore == null ? false: true);
                promptReSetReminder();
            }

            setReminderButtonStatus(getReminderButton(), globalManager.getNotificationEventEpoch(feedItem.getID()));   //reminder text
        }
    }

}
