package com.next.vula;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.next.vula.animation.QuickMenu;
import com.next.vula.animation.TitleAnimation;
import com.next.vula.templates.ChatRoom;
import com.next.vula.templates.Site;
import com.next.vula.templates.WeatherAeris;
import com.rennevio.vulapackage.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;

public class Main extends Activity implements View.OnClickListener {

  private int permInactiveColor;
  private int inactiveTextColor;
  private int activeTextColor;
  private int menuTileInactiveColor;
  private int menuTileSelectedColor;
  private int menuBGColor;
  private int titleBGColor;
  private int menuTileUnselectedColor;
  private int leftMenuTileLayout;
  private int leftMenuTitleLayout;
  private int rightMenuTileLayout;
  private int menuLogoutColor;
  private int weatherLayout;

  private RelativeLayout screen;
  private ScrollView leftMenuContainer;
  private ScrollView rightMenuContainer;
  private SlidingMenu slidingMenu;


  private Button leftMenuButton;
  private Button rightMenuButton;
  private LinearLayout leftMenu;
  private LinearLayout rightMenu;
  private TextView title;
  private LinearLayout mainContent;
  private ScrollView mainContentScroller;


  private TextView loadingBanner;
  private TextView loadingBannerError;

  private Schedular schedular;

  /**
   * The thread is static so a running stream outlives this activity instance and is seen by the
   * next one.
   */
  private static Thread radioThread = null;

  private boolean errorOccured;
  private boolean hasWarnedExit;


  private GlobalManager globalManager;

  private ArrayList<View> featureTabs;

  private Timer chatRoomTimer;
  private HashMap<String, ChatRoom.ChatMessage> chatBoxUIMessages;
  private long timestamp;

  private class ContactNumber {

    public String getContactName() {
      return contactName;
    }

    public String getContactNumber() {
      return contactNumber;
    }

    String contactName;
    String contactNumber;


    public ContactNumber(String contactName, String contactNumber) {

      this.contactName = contactName;
      this.contactNumber = contactNumber;
    }
  }


  /* Weather */
  private void applyWeatherBanner() {
    /* Sticky Header Banner */
    if (!globalManager.getServerNextResponse().getWeather_enabled()) {
      return;
    }

    WeatherAeris forecast = globalManager.getServerNextResponse().getWeather();
    LinearLayout theWeather = (LinearLayout) LayoutInflater.from(this).inflate(weatherLayout, null, false);

    View theCharts = theWeather.findViewById(R.id.WeatherExtra);
    /* Check whether valid data exists (no older than half a day) */
    if (forecast == null || ((System.currentTimeMillis() - forecast.getCaptureTime() * 1000L) / 1000L > 86400 / 2)) {
      ((TextView) theWeather.findViewById(R.id.WeatherText)).setText("...");
      ((TextView) theWeather.findViewById(R.id.WeatherSubtitle)).setText("No Weather Available");
      theCharts.setVisibility(View.GONE);
      mainContent.addView(theWeather);
    } else {
      // Sunrise and sunset are epoch seconds, multiplied by 1000 for the millisecond-based
      // formatter.
      SimpleDateFormat formatter = new SimpleDateFormat("HH:mm aaa");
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

      theWeather.findViewById(R.id.WeatherMainBanner).setOnClickListener(this);
      // The detached charts view travels with the banner so the click handler can reach it without
      // another lookup.
      theWeather.findViewById(R.id.WeatherMainBanner).setTag(theCharts);

      // The charts panel is detached and kept only as the banner's tag, so it stays hidden until a
      // tap on the banner can add it back.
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
    title.setTag(AppConstants.OPERATIONS.logoutTitleBarTap);
    title.setOnClickListener(this);

    // Set Menu Styles, parent layout and atrributes
    leftMenu.setBackgroundColor(getResources().getColor(menuBGColor));
    rightMenu.setBackgroundColor(getResources().getColor(menuBGColor));

    // containers
    leftMenuContainer = (ScrollView) findViewById(R.id.LeftMenuScroller);
    rightMenuContainer = (ScrollView) findViewById(R.id.RightMenuScroller);
    // The scrollers are detached from the screen layout because a view can have only one parent.
    // SlidingMenu must be able to adopt them as its menus.
    screen.removeView(leftMenuContainer);
    screen.removeView(rightMenuContainer);
    leftMenu.setVisibility(View.VISIBLE);
    rightMenu.setVisibility(View.VISIBLE);


    // the menu button buttons
    leftMenuButton.setOnClickListener(this);
    rightMenuButton.setOnClickListener(this);

    leftMenuButton.setTag(AppConstants.OPERATIONS.leftMenuButtonAction);
    rightMenuButton.setTag(AppConstants.OPERATIONS.rightMenuButtonAction);

    // or that sliding menu thingy
    slidingMenu = new SlidingMenu(this);
    slidingMenu.setBackgroundColor(getResources().getColor(menuBGColor));
    slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
    slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

    slidingMenu.setShadowWidth(pixelConvert(50));
    slidingMenu.setBehindWidth(pixelConvert(280));
    slidingMenu.setFadeDegree(0.9f);
    slidingMenu.setShadowDrawable(R.drawable.menu_shadow_left);
    slidingMenu.setSecondaryShadowDrawable(R.drawable.menu_shadow_right);

    // The menu is attached to the activity before the left and right menus are set on it.
    slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

    slidingMenu.setMenu(leftMenuContainer);
    slidingMenu.setSecondaryMenu(rightMenuContainer);

    slidingMenu.setTouchmodeMarginThreshold(pixelConvert(150));


    /* The Vertical Transitional Effect */
    enableContentTransition();
  }

  /**
   * enableContentTransition
   * Activate the mainContent transitional effects
   */
  private void enableContentTransition() {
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
    button.setBackgroundColor(getResources().getColor(menuTileSelectedColor));
    ((TextView) button.findViewById(R.id.courseName)).setTextColor(getResources().getColor(activeTextColor));
    if (siteTab != null) {
      siteTab.setSiteIsSelected(true);
    }

    if (title != null) {
      setTitle(title, true);
    }
  }

  public LinearLayout getEmergencyTabs() {
    LinearLayout holder = new LinearLayout(this);
    holder.setOrientation(LinearLayout.VERTICAL);

    // since the emergency contacts are a hash map, we'll need to sort the keys alphabetically
    HashMap<String, String> contacts = AppConstants.GENERAL_EMERGENCY_CONTACTS;
    // UCT users see the general contacts plus the UCT-specific ones.
    if (globalManager.getUniversity().getUniversityNameShort().equals("UCT")) {
      contacts.putAll(AppConstants.EMERGENCY_CONTACTS_UCT);
    }

    if (globalManager == null) {
      return holder;
    }


    // HashMap iteration order is undefined, so the contact names are sorted to list them
    // alphabetically.
    ArrayList<String> keys = new ArrayList<String>(contacts.keySet());
    Collections.sort(keys);

    for (String value : keys) {
      RelativeLayout entry = createMenuButton(leftMenuTileLayout, menuTileUnselectedColor, inactiveTextColor, value, true);
      // Each tile carries its name and number as a ContactNumber, for the click handler to read.
      entry.setTag(new ContactNumber(value, contacts.get(value)));
      holder.addView(entry);
    }
    return holder;
  }


  /**
   * bootstrapLeftMenu
   * Initializes the left menu layout
   */
  private void bootstrapLeftMenu() {
    // Without session sites or a left menu there is nothing to build, so the user is sent back to
    // login.
    if (globalManager.getCurrentSessionSites() == null || leftMenu == null) {
      goBackToLogin(false);
      return;
    }
    /* User Details and Menu Header */

    RelativeLayout menuHeader = createMenuButton(leftMenuTitleLayout, menuBGColor, inactiveTextColor, null, false);

    // If any profile detail cannot be read, the whole header is left out and the menu still
    // builds.
    try {
      ((TextView) menuHeader.findViewById(R.id.studentName)).setText(globalManager.getUserProfile().getDisplayName());
      ((TextView) menuHeader.findViewById(R.id.studentCode)).setText(globalManager.getUserProfile().getEid().toUpperCase());
      menuHeader.findViewById(R.id.menuSettingsButton).setTag(AppConstants.OPERATIONS.openHome);
      menuHeader.findViewById(R.id.menuSettingsButton).setOnClickListener(this);
      leftMenu.addView(menuHeader);
    } catch (Exception ignored) {
    }

    // The workspace default site starts highlighted. All others start unselected.
    for (Site sortedSite : globalManager.getCurrentSessionSites()) {
      RelativeLayout sortedSiteMenuButton = createMenuButton(
        leftMenuTileLayout,
        (sortedSite.isWorkspaceDefault()) ? menuTileSelectedColor : menuTileUnselectedColor,
        (sortedSite.isWorkspaceDefault()) ? activeTextColor : inactiveTextColor,
        sortedSite.getTitle(), true);
      sortedSiteMenuButton.setTag(sortedSite);
      // The site keeps a reference to its tile so deselectAllSiteTabs can restyle it later.
      sortedSite.setView(sortedSiteMenuButton);
      leftMenu.addView(sortedSiteMenuButton);
    }

    // The feature list is rebuilt on every bootstrap so it holds only the tiles created here.
    featureTabs = new ArrayList<View>();

    // "Other" is a non-clickable section header shown in permanent inactive colours.
    createMenuFeature("Other", menuTileInactiveColor, permInactiveColor, AppConstants.MENU_FEATURE.NONE, false, true, true, null);
    createMenuFeature("Downloads", menuTileUnselectedColor, inactiveTextColor, AppConstants.MENU_FEATURE.FEATURE_DOWNLOADS, true, true, true, R.drawable.downloadicon);
    // Emergency Contacts is left out of featureTabs, so the deselect passes never restyle it. Its
    // tag is a QuickMenu holding the sorted contact tiles.
    createMenuFeature("Emergency Contacts", menuTileUnselectedColor, inactiveTextColor, new QuickMenu(getEmergencyTabs(), this, "Emergency Contacts", "Back"), true, false, true, R.drawable.icon_emergency);

    // The UCT-only features appear only when the server response exists, and each one is gated by
    // its own server flag.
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

    // Logout is built by hand instead of through createMenuFeature, so it stays out of featureTabs
    // and keeps its own colour.
    RelativeLayout logoutButton = createMenuButton(leftMenuTileLayout, menuLogoutColor, activeTextColor, "Logout", true);
    logoutButton.findViewById(R.id.TileIcon).setVisibility(View.VISIBLE);
    ((ImageView) logoutButton.findViewById(R.id.TileIcon)).setImageResource(R.drawable.icon_logout);
    // The separator is hidden because Logout is the last tile in the menu.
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
    if (rightMenu == null) {
      return;
    }
    // The previous site's tools are always cleared, even when the new site has none.
    rightMenu.removeAllViews();

    if (siteTab == null || siteTab.getTools() == null) {
      rightMenuButton.setVisibility(View.INVISIBLE);
      // With no site or no tools, LEFT mode disables the right drawer so it cannot be swiped open
      // while empty.
      slidingMenu.setMode(SlidingMenu.LEFT);
      return;
    }
    rightMenuButton.setVisibility(View.VISIBLE);
    slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
    // The header is not clickable and always sits at index 0 of the right menu.
    RelativeLayout selectedSiteDescriptor = createMenuButton(rightMenuTileLayout, menuTileSelectedColor, activeTextColor, "Course Tools", false);
    selectedSiteDescriptor.findViewById(R.id.RightMenuSep).setBackgroundColor(getResources().getColor(R.color.black));
    rightMenu.addView(selectedSiteDescriptor);

    for (Site.Tool tool : siteTab.getTools()) {
      RelativeLayout sortedSiteMenuButton = createMenuButton(rightMenuTileLayout, menuTileUnselectedColor, inactiveTextColor, tool.getTitle(), true);
      // Each tool tile is tagged with its Tool, and the tool keeps its tile for later restyling.
      sortedSiteMenuButton.setTag(tool);
      tool.setView(sortedSiteMenuButton);
      rightMenu.addView(sortedSiteMenuButton);
    }
  }

  /**
   * deselectTab
   * De-highlights a menu button that has been previously highlighted
   *
   * @param target the matching tab button
   */
  public void deselectTab(View target, boolean withPermanentColor) {
    // Permanent colour is used for tiles that are never selectable, and ordinary unselected colour
    // for the rest.
    target.setBackgroundColor(getResources().getColor(
      (!withPermanentColor) ? menuTileUnselectedColor : menuTileInactiveColor
    ));
    ((TextView) target.findViewById(R.id.courseName)).setTextColor(getResources().getColor(
      (!withPermanentColor) ? inactiveTextColor : permInactiveColor
    ));
  }

  private void deselectAllSiteTabs() {
    if (globalManager == null || globalManager.getCurrentSessionSites() == null) {
      goBackToLogin(false);
      return;
    }

    for (Site currentSessionSite : globalManager.getCurrentSessionSites()) {
      deselectTab(currentSessionSite.getView(), false);
      // Both the tile styling and the site's selected flag are reset, so they stay in step.
      currentSessionSite.setSiteIsSelected(false);
    }
    deselectAllFeatureTabs();
  }

  private void deselectAllToolTabs() {
    if (rightMenu == null) {
      return;
    }
    // Start at 1 because child 0 is the "Course Tools" header added by bootstrapRightMenu, which
    // keeps its selected styling.
    for (int i = 1; i < rightMenu.getChildCount(); i++) {
      deselectTab(rightMenu.getChildAt(i), false);
    }
  }

  private void deselectAllFeatureTabs() {
    for (View currentFeature : featureTabs) {
      AppConstants.MENU_FEATURE featureTag = (AppConstants.MENU_FEATURE) currentFeature.getTag();
      // The "Other" header, tagged NONE, returns to its permanent inactive colours. Every other
      // feature returns to the normal unselected colours.
      deselectTab(currentFeature, featureTag == AppConstants.MENU_FEATURE.NONE);
      // Each feature's icon is restored to its default drawable, since selection may have changed
      // it. NONE has no icon, so it needs no case.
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

  private void deselectAllTabs() {
    deselectAllSiteTabs();
    deselectAllToolTabs();
    deselectAllFeatureTabs();
    // Clearing everything also hides the right menu and its button, because no site is selected.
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
    RelativeLayout button = (RelativeLayout) LayoutInflater.from(this).inflate(
      resId, null, false
    );

    // With a null title, the inflated layout keeps its own background and text. This is used for
    // headers whose content is filled in afterwards.
    if (buttonTitle != null) {
      button.setBackgroundColor(getResources().getColor(unselectedBG));
      ((TextView) button.findViewById(R.id.courseName)).setTextColor(getResources().getColor(textColorResId));
      ((TextView) button.findViewById(R.id.courseName)).setText(buttonTitle);
    }

    // Non-clickable tiles get no listener, so taps on them never reach onClick.
    if (isClickable) {
      button.setOnClickListener(this);
    }
    return button;
  }

  private RelativeLayout createMenuFeature(String featureTitle, int featureBackground, int textColor, Object featureDescriptor, boolean isClickable, boolean appendToFeatureGroup, boolean showInMenu, Integer iconResource) {
    RelativeLayout feature = createMenuButton(leftMenuTileLayout, featureBackground, textColor, featureTitle, isClickable);
    // The tag is the feature descriptor, either a MENU_FEATURE or a QuickMenu, and onClick
    // dispatches on it.
    feature.setTag(featureDescriptor);
    if (iconResource != null) {
      feature.findViewById(R.id.TileIcon).setVisibility(View.VISIBLE);
      ((ImageView) feature.findViewById(R.id.TileIcon)).setImageResource(iconResource);
    }
    // A feature can be created and tracked without being shown, because the two flags are
    // independent.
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

    if (withAnimation) {
      // The title fades from 1 to 0 over 200 ms, and the new text is passed to TitleAnimation
      // instead of being set here.
      fadeAnimation(this.title, 1f, 0f, 200, 0, true, true, new TitleAnimation(this.title, title, this));
      return;
    }

    this.title.setText(title);
  }

  private void setLoadingStatus(Boolean isLoading, Boolean hasError) {

    if (isLoading) {
      // The start time is recorded so the finished load can log its duration in milliseconds.
      this.timestamp = System.currentTimeMillis();
    } else {
      Log.d("Vula", "Loading duration: " + (System.currentTimeMillis() - timestamp));
    }

    if (!isLoading) {
      // Finishing a load lets the schedular move to its next queued step.
      schedular.hasNext();
    }


    // The error flag is stored before the banners change, so it is set even if adding a banner
    // throws.
    this.errorOccured = hasError;
    try {
      if (isLoading) {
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


  private void applyGlobalRadioBanner() {
    if (radioThread == null) {
      // With no stream running, radioStream is called with false and no banner is added.
      radioStream(false);
      return;
    }
    RelativeLayout radioBanner = createBanner(getRadioStreamButtonText(), R.color.white, R.color.dark_general_radio_stream);
    // Tapping the radio banner stops the stream.
    radioBanner.setTag(AppConstants.OPERATIONS.stopRadioStream);
    radioBanner.setOnClickListener(this);
    mainContent.addView(radioBanner);
  }

  private void hideKeyboard() {
    try {
      InputMethodManager inputManager = (InputMethodManager)
        getSystemService(Context.INPUT_METHOD_SERVICE);
      // If nothing has focus, getCurrentFocus returns null. The resulting exception is swallowed
      // and nothing is hidden.
      inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    } catch (Exception ignored) {
    }
  }

  private void resetMainContentConditions() {
    hideKeyboard(); // just to be sure
    setThumbButton(false); // reset thumb button
    hasWarnedExit = false;
    // The layout transition is switched off while the content is cleared so the old views vanish
    // at once rather than animating out. It is turned back on after the scroll reset.
    mainContent.setLayoutTransition(null);
    // Views are removed without requesting a layout pass, because new content is added right
    // after.
    mainContent.removeAllViewsInLayout();
    mainContentScroller.scrollTo(0, 0);
    enableContentTransition();
    chatBoxUIMessages = null;
    if (chatRoomTimer != null) {
      chatRoomTimer.cancel();
      chatRoomTimer = null;
    }
    // A visible chat box fades out first, then it is always set to GONE.
    if (findViewById(R.id.ChatBoxWrapper).getVisibility() == View.VISIBLE) {
      fadeAnimation(findViewById(R.id.ChatBoxWrapper), 1f, 0f, 400, 200, false, false, null);
    }
    findViewById(R.id.ChatBoxWrapper).setVisibility(View.GONE);
    // Resetting the content always starts a new loading state with no error.
    setLoadingStatus(true, false);
    applyGlobalRadioBanner();
  }
}
