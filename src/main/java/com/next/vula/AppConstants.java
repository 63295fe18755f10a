package com.next.vula;

import java.util.HashMap;

public class AppConstants
{
    // Log and debug
    public static final boolean DEBUG_ON = false;
    public static final String LOG_TAG = "Vula"; // Log tag for application


    // Tokens
    public static final String AD_MOB_ID = "YOUR_ADMOB_APP_ID";
    public static final String AD_MOB_UNIT_ID_TEST = "ca-app-pub-3940256099942544/1072772517";
    public static final String AD_MOB_UNIT_ID_LARGE = "YOUR_ADMOB_UNIT_ID_LARGE";
    public static final String AD_MOB_UNIT_ID_SMALL = "YOUR_ADMOB_UNIT_ID_SMALL";


    // Login messages
    public static final String LOGIN_FAIL_STRING = "failed to login, please try again";

    // Animation durations
    public final static int ANIMATION_SLIDING_MENU_DURATION = 300; // ms
    public final static int ANIMATION_TITLE_FADE_DURATION = 200; // ms

    // Enums
    public enum MENU_FEATURE {NONE, FEATURE_DOWNLOADS, FEATURE_UCT_MAPS, FEATURE_UCT_JAMMIE, FEATURE_UCT_VARSITY_NEWS, FEATURE_UCT_RADIO, FEATURE_UCT_TRADE, FEATURE_UCT_CALENDAR}

    // Trade
    public static final int TRADE_N_ITEMS_TO_FETCH = 45;
    /**
     * The order of this array is the order in which trade categories are offered.
     */
    public static final String[] TRADE_CATEGORIES = {"Text Books", "Electronics", "Miscellaneous", "Equipment", "Stationery", "Services", "Course Notes", "Tutoring"};
    public final static String DOWNLOAD_LOCATION = "Vula";

    // Emergency Contacts
    public final static  HashMap<String, String> GENERAL_EMERGENCY_CONTACTS  = new HashMap<String, String>() {{
        put("Cell Phone Emergency", "112");
        put("CPT Sea Rescue", "0214493500");
        put("CPT Mountain Rescue", "0219489900");
        put("Ambulance", "10177");
        put("Fire Department", "10177");
        put("Police Department", "10111");
    }};

    public final static  HashMap<String, String> EMERGENCY_CONTACTS_UCT  = new HashMap<String, String>() {{
        put("UCT Campus Protection Services", "0216502222");
    }};

    // Chat room
    public final static int CHAT_ROOM_POLL_RATE_SECONDS = 15; // The time between making a new API call for new chat room posts
    /**
     * Upper bounds on how much of the chat room is rendered at once, counted in posts and in
     * characters.
     */
    public final static int CHAT_ROOM_RENDER_MAX = 40;
    public final static int CHAT_ROOM_RENDER_MAX_CHARS = 15000;

    // Weather
    public final static String WEATHER_SUBTITLE_OPEN = "Last Update: ";
    public final static String WEATHER_SUBTITLE_CLOSED = "Tap for Campus Weather";

    // UI
    public static final int SLIDING_MARGIN = 150;
    public static final int MENU_WIDTH = 280;  // Width of the sliding panel
    public static final int DIALOG_TEXT_SIZE = 18;  // Text size of dialog messages
    public static final int FOLDER_PADDING_RESOURCES_PX = 10;  // Padding of each folder column in resources
    public static final int SHADOW_WIDTH = 50;  // Pixel distance of shadow drawing
    public static final float FADE_DEGREE = 0.9f;

    // Main operations
    public static enum OPERATIONS { logout, openHome, refresh, leftMenuButtonAction, rightMenuButtonAction, logoutTitleBarTap, toggleRadioStream, stopRadioStream }

    // Response codes
    public static enum RESPONSE_CODE { REMINDER, TRADE_REFRESH }

}
