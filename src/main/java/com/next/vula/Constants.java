package com.next.vula;

public class Constants {

    // General
    public final static double APP_VERSION = 7.1;
    /**
     * Callers retry a tool fetch up to this many times before giving up.
     */
    public final static Integer TOOL_TTL_COUNT = 3; // The number of time to re-fetch the tool before giving up
    public final static int VERSION_IS_LOWER_THAN_FOR_DEPRECATION = 2;
    public final static int ERROR_CODE_OVERFLOW = -1; // The error code to use when an overflow error occurs

    // Serial file name
    public final static String CRED_SERIAL_FILE_NAME = "Cred.ser";
    public final static String UNI_SERIAL_FILE_NAME = "Uni.ser";
    public final static String MANAGER_SERIAL_FILE_NAME = "Manager.ser";

    // PC Dev Location
    public final static String PC_DEV_LOC = "/Users/devuser/Desktop/test";
    public final static int ANNOUNCEMENTS_AGE_IN_DAYS = 1095;
    public final static int NUMBER_ANNOUNCEMENTS_PULLED_PREVIEW = 45; // number of announcments pulled for preview (small)
    public final static int NUMBER_ANNOUNCEMENTS_PULLED_MAX = 120; // number of announcments pulled for max (large)

    // Server
    public final static String SERVER_HOST = "https://vula-server.example";
    public final static String SERVER_NEXT_PARTIAL_ENDPOINT = SERVER_HOST + "/api/v2/next/android";
    public final static String SERVER_MAPS_ENDPOINT = SERVER_HOST + "/api/v2/uctmaps";
    public final static String SERVER_JAMMIE_ENDPOINT = SERVER_HOST + "/api/v2/jammie";
    public final static String SERVER_TRADE_END_POINT = SERVER_HOST + "/api/v2/trade";

    //IO
    public final static int DEFAULTTIMEOUTINSECONDS = 30;

    /**
     * Threshold for choosing sequential over parallel handling.
     */
    public final static int FIRE_HOST_SEQUENTIAL_CUTOFF = 2;

    // GCM
    public static final String SERVER_GCM_REGISTER_ENDPOINT = SERVER_HOST + "/api/v2/notifications/register";
    public static final String SERVER_GCM_DEREGISTER_ENDPOINT = SERVER_HOST + "/api/v2/notifications/deregister";
    public static final String SERVER_NOTIFICATIONS_CREATE_ENDPOINT = SERVER_HOST + "/api/v2/notifications/create";

    public final static int ADVERT_CACHE_SIZE = 15;

    // chat
    public final static int NUMBER_CHAT_MESSAGES_PULLED = 1500; // The number of chat messages pulled from server when viewing chat
    public final static int NUMBER_CHAT_MESSAGES_PREVIEW_SHORT = 10; // The number of chat messages pulled from server for preview chat

    // Universities
    public final static University UCT = new University("University of Cape Town", "UCT", "https://vula.uct.ac.za", "CPT");
    /**
     * UNISA is given a null final argument, so code reading that field must handle null.
     */
    public final static University UNISA = new University("University of South Africa", "UNISA", "https://my.unisa.ac.za", null);
    public final static University WITS = new University("University of the Witwatersrand", "WITS", "https://cle.wits.ac.za", "JNB");
    public final static University UWC = new University("University of the Western Cape", "UWC", "https://ikamva.uwc.ac.za", "CPT");
    public final static University NWU = new University("North-West University", "NWU", "http://efundi.nwu.ac.za", "HLA");
    /**
     * Guest access uses the "UCT-COL" short name, which becomes part of analytics tags and
     * download paths.
     */
    public final static University GuestUniversity = new University("GUEST", "UCT-COL", "https://sakai.opencollab.co.za", "CPT");
    /**
     * GuestUniversity is not included, so it never appears in the list of selectable universities.
     */
    public final static University[] ALL_Universities = {UCT, UNISA, WITS, UWC, NWU}; // An array of all possible universities supported by the app

    //UCT
    public final static String UCT_RADIO_TARGET = "http://listenlive-c2p1.ndstream.net:8130/";
    public final static String UCT_CALENDAR = "http://www.uct.ac.za/calendar/";
    public final static String UCT_VARSITY_NEWS = "http://varsitynewspaper.co.za/rss.xml";


}
