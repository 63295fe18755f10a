/*
 * Keeps one Apache HttpClient logged in to a Sakai-style portal at targetLocation, and builds the
 * app's data objects from that portal and from a separate API server. login creates the client and
 * stores the session ID that the server returns. Most GET fetches go through getResponse, which
 * records lastResponseCode and yields the body or null. Each fetcher then parses JSON with Gson
 * into a template class, or scrapes portal HTML with Jsoup. The batch methods wrap one fetch task
 * per site and hand them to FireHoseNosel. syncCookies copies the session's cookies into the
 * Android WebView cookie store. Calls that need the network return null or false until login has
 * set httpClient, and again after close.
 */
package com.next.vula;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.next.vula.firehose.FetchAnnouncements;
import com.next.vula.firehose.FetchAssignments;
import com.next.vula.firehose.FetchCalendar;
import com.next.vula.firehose.FetchSite;
import com.next.vula.firehose.FireHoseNosel;
import com.next.vula.templates.Advert;
import com.next.vula.templates.Announcements;
import com.next.vula.templates.Assignments;
import com.next.vula.templates.Calendar;
import com.next.vula.templates.ChatRoom;
import com.next.vula.templates.GradeBook;
import com.next.vula.templates.Resources;
import com.next.vula.templates.SaleItem;
import com.next.vula.templates.SessionMetrics;
import com.next.vula.templates.Site;
import com.next.vula.templates.Unknown;
import com.next.vula.templates.UserProfile;
import com.next.vula.templates.VarsityNewsArticle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Most methods catch their own exceptions and report failure as null or false instead of throwing,
 * so callers must check results; uploadS3File is the one method that throws.
 */
public class SessionManager {

    /**
     * Stays null until login builds it and becomes null again in close; while it is null,
     * getResponse returns null and the POST methods fail inside their catch blocks.
     */
    private HttpClient httpClient;
    /**
     * Holds the status of the latest getResponse call, or -1 when a required Content-Length was
     * missing; each call overwrites it, so it must be read right after the call it describes, as
     * getCalender does.
     */
    private int lastResponseCode;
    private UserCreds userCreds;
    /**
     * sessionID is the body of a 201 reply to login and keys sessionIDMap; it is null while logged
     * out. userID is filled lazily by getUserID and not cleared here on logout.
     */
    private String sessionID, userID;
    private Gson gson;
    /**
     * Maps a session ID to the cookies obtained for it by syncCookies; each successful login
     * replaces it with an empty map, so cookies from earlier sessions are dropped.
     */
    private HashMap<String,List<Cookie>> sessionIDMap;
    /**
     * Cached result of getSessionMetrics used by isLoggedIn; logout clears it so the next check
     * asks the server again.
     */
    private SessionMetrics currentSessionInfo;
    /**
     * Base URL that every portal path such as "/direct/..." or "/portal" is appended to as-is.
     */
    private String targetLocation;

    /**
     * Makes no network call; the HTTP client is created only by login.
     */
    public SessionManager(UserCreds userCreds,String targetLocation) {
        this.userCreds = userCreds;
        this.targetLocation = targetLocation;
        this.gson = new Gson();
        this.sessionIDMap = new HashMap<>();
    }

    /**
     * Scrapes the mobile (pda) page of one site and maps each menu link's last path segment to the
     * link's title, in page order. Example: href ".../tool/abc123" titled "Resources" gives
     * "abc123" -> "Resources". Any exception, including a failed request or parse, returns null,
     * which fetchSite treats as failure.
     */
    private LinkedHashMap<String, String> getToolSiteIDsAndName(String siteID){
        try {
            LinkedHashMap<String, String> mapForSite = new LinkedHashMap<>();
            Document mainVulaPage = Jsoup.parse(this.getResponse(this.targetLocation +"/portal/pda/" + siteID, false));
            Elements gridItems = mainVulaPage.select("ul#pda-portlet-page-menu a[href]");
            for (Element link : gridItems) {
                String urlOfLink = link.attr("href");
                // lastIndexOf gives -1 when there is no slash, so the +1 keeps the whole href as
                // the key.
                String toolHashCode = urlOfLink.substring(urlOfLink.lastIndexOf("/")+1);
                mapForSite.put(toolHashCode, link.attr("title"));
            }
            return mapForSite;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Scrapes the full portal page: first the top navigation menu items, then the "other sites"
     * links, and keys each entry by its href with the portal prefix cut off, the lower-cased user
     * name replaced by the user ID and "/site/" removed. Example: base + "/portal/site/abc"
     * becomes "/site/abc" and then "abc". Any exception returns null.
     */
    public LinkedHashMap<String,String> getNavigationSiteIDsAndNameUpdated() {
        try{
            LinkedHashMap<String,String> mapForSite = new LinkedHashMap<>();
            String userId = this.getUserID();
            String middleURL = this.targetLocation + "/portal";
            Document mainVulaPage = Jsoup.parse(this.getResponse(middleURL, false));
            Elements allMenuItems = mainVulaPage.select("div#topnav_container a[role=menuitem]");
            for (Element link : allMenuItems) {
                String urlOfLink = link.attr("href");
                // The substring assumes every href starts with middleURL; a shorter href throws
                // and the whole method returns null. replaceAll reads the user name as a regular
                // expression.
                urlOfLink = urlOfLink.substring(middleURL.length()).replaceAll(this.userCreds.getUserName().toLowerCase(),userId).replaceAll("/site/","");
                mapForSite.put(urlOfLink,link.attr("title"));
            }

            // An empty list makes get(size - 1) throw, so a page with no other sites gives null
            // instead of a partial map.
            Elements allSites = mainVulaPage.select("div#otherSitesCategorWrap ul div a");
            // The last "other sites" link is put in before the rest, so in the LinkedHashMap's
            // order it sits right after the top navigation entries and ahead of the other sites.
            mapForSite.put(
                    allSites.get(allSites.size() -1).attr("href").substring(middleURL.length()).replaceAll(this.userCreds.getUserName().toLowerCase(),userId).replaceAll("/site/",""),
                    allSites.get(allSites.size() - 1).attr("title")
            );
            for(int i = 0; i < allSites.size() - 1; i++) {
                String urlOfLink = allSites.get(i).attr("href");
                urlOfLink = urlOfLink.substring(middleURL.length()).replaceAll(this.userCreds.getUserName().toLowerCase(),userId).replaceAll("/site/","");
                mapForSite.put(urlOfLink,allSites.get(i).attr("title"));
            }
            return mapForSite;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Scrapes the older pda site menu; keys are the hrefs with the "/portal/pda/" prefix cut off
     * and the lower-cased user name replaced by the user ID, and values are the link text. Any
     * exception returns null.
     */
    public LinkedHashMap<String,String> getNavigationSiteIDsAndName() {
        try {
            LinkedHashMap<String, String> mapForSite = new LinkedHashMap<>();
            String userId = this.getUserID();
            String middleURL = this.targetLocation + "/portal/pda/";
            Document mainVulaPage = Jsoup.parse(this.getResponse(middleURL, false));
            Elements gridItems = mainVulaPage.select("ul#pda-portlet-site-menu a[href]");
            for (Element link : gridItems) {
                String urlOfLink = link.attr("href");
                urlOfLink = urlOfLink.substring(middleURL.length()).replaceAll(this.userCreds.getUserName().toLowerCase(),userId);
                mapForSite.put(urlOfLink, link.text());
            }
            return mapForSite;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Builds one Site in one of two ways, chosen by Utils.isDeprecated on the server version. The
     * deprecated path scrapes tool IDs and titles from the pda page. The other path reads the site
     * JSON and its pages JSON, and copies each page's first tool details onto the site's tool that
     * has the page's ID. Null IDs, a failed scrape or a null JSON result all return null.
     */
    public Site fetchSite(String siteID, String siteTitle, Integer sakaiVersion){
        if (siteID == null || siteTitle == null) return null;
        if (Utils.isDeprecated(sakaiVersion)){
            ArrayList<Site.Tool> originalToolList = new ArrayList<>();
            LinkedHashMap<String,String> mapForSite = getToolSiteIDsAndName(siteID);
            if (mapForSite == null) return  null;


            for (String key : mapForSite.keySet()){
                // Jsoup gives "" for a missing attribute, so links without a usable ID or title
                // are skipped instead of producing blank tools.
                if (key.isEmpty() || mapForSite.get(key).isEmpty()){
                    continue;
                }
                Site.Tool tl = new Site.Tool(key,mapForSite.get(key));
                tl.setSiteId(siteID);
                tl.setDeprecated(true);
                originalToolList.add(tl);
            }
            return new Site(siteID, siteTitle, originalToolList, true);
        }
        // Two separate requests; both must parse for a Site to be returned.
        Site tempSite = gson.fromJson(getResponse(this.targetLocation + "/direct/site/" + siteID +".json", false), Site.class);
        Site.ToolDetailsFull[] listOfTools = gson.fromJson(getResponse(this.targetLocation +"/direct/site/" + siteID + "/pages.json", false), Site.ToolDetailsFull[].class);
        if (tempSite == null || listOfTools == null) return null;
        for (Site.ToolDetailsFull tf : listOfTools){
            Site.Tool targetTool = tempSite.getToolWithID(tf.getId());
            // Pages that have no tool details are left as they are; only element 0 is applied when
            // a page lists several.
            if (tf.getTools() == null || tf.getTools().length == 0) continue;
            targetTool.applyToolDetail(tf.getTools()[0]);
        }
        return tempSite;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Site> fetchSite(LinkedHashMap<String, String> map, Integer sakaiVersion){
        if (map == null || sakaiVersion == null) return null;
        int numOfSites = map.size();
        FetchSite[] listOfSites = new FetchSite[numOfSites];
        ArrayList<String> sitesId = new ArrayList<>(map.keySet());
        for (int i = 0; i < numOfSites; i++){
            listOfSites[i] = new FetchSite(this,sitesId.get(i),map.get(sitesId.get(i)), sakaiVersion);
        }
        FireHoseNosel<Site> items = new FireHoseNosel<>(listOfSites);
        return items.runAndGetResult();
    }

    /**
     * n caps the number of items and d limits their age to Constants.ANNOUNCEMENTS_AGE_IN_DAYS
     * days; a failed request reaches Gson as null, and Gson returns null for it.
     */
    public Announcements getAnnouncements(String siteID, int numOfItems){
        return gson.fromJson(getResponse(this.targetLocation + "/direct/announcement/site/" + siteID + ".json" + "?n=" + numOfItems + "&d=" + Constants.ANNOUNCEMENTS_AGE_IN_DAYS, false), Announcements.class);
    }

    /**
     * The site ID is stored on the parsed result; a null result is returned unchanged.
     */
    public Assignments getAssignments(String siteID){
        Assignments ass = gson.fromJson(getResponse(this.targetLocation + "/direct/assignment/site/" + siteID + ".json", false), Assignments.class);
        if (ass != null) ass.setSiteID(siteID);
        return ass;
    }

    /**
     * Requests with requireContentLength set. A 404 or a missing Content-Length (code -1) yields
     * an empty Calendar for the site, while any other failure such as a 500 yields null. Example:
     * status 404 gives a null body, lastResponseCode is 404, so a new Calendar is made and stamped
     * with siteID.
     */
    public Calendar getCalender(String siteID){
        Calendar cal = gson.fromJson(getResponse(this.targetLocation + "/direct/calendar/site/" + siteID + ".json", true), Calendar.class);
        if ((cal == null && getLastResponseCode() == 404) || getLastResponseCode() == -1) cal = new Calendar();
        if (cal != null) cal.setSiteID(siteID);
        return cal;
    }

    public ArrayList<ChatRoom.ChatMessage> getChatMessages(String siteID, String channelID, int numOfItems){
        try{
            // The hyphenated collection key is renamed so it matches the wrapper's field name for
            // Gson; a null response throws on replace and the method returns null.
            ChatRoom.ChatMessageWrapper temp = gson.fromJson(getResponse(this.targetLocation + "/direct/chat-message.json?channelId=" + channelID + "&items=" + numOfItems, false).replace("chat-message_collection", "chat_message_collection"), ChatRoom.ChatMessageWrapper.class);
            return temp.getChatMessages();
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Fetches the site's chat channels, then issues one message request per channel, adding each
     * channel's messages with its name. A failure at any step, even on one channel, abandons the
     * room and returns null.
     */
    public ChatRoom getChatRoom(String siteID, int numOfItems){
        ChatRoom cr = new ChatRoom();
        ChatRoom.ChatChannelWrapper wp;
        Iterator<String> channelIDs;
        try{
            wp = gson.fromJson(getResponse(this.targetLocation + "/direct/chat-channel.json?siteId=" + siteID, false).replace("chat-channel_collection", "chat_channel_collection"), ChatRoom.ChatChannelWrapper.class);
            channelIDs = wp.getChannelIds().iterator();
        }catch (Exception e){
            return null;
        }
        while (channelIDs.hasNext()){
            String channelID = channelIDs.next();
            try{
                ArrayList<ChatRoom.ChatMessage> allMesMap = gson.fromJson(getResponse(this.targetLocation + "/direct/chat-message.json?channelId=" + channelID + "&items=" + numOfItems, false).replace("chat-message_collection", "chat_message_collection"), ChatRoom.ChatMessageWrapper.class).getChatMessages();
                cr.addMessages(channelID,wp.getChannelName(channelID), allMesMap);
            }catch (Exception e){
                return null;
            }
        }
        return cr;
    }

    /**
     * Posts a form with the channel ID and message body directly through httpClient, so
     * lastResponseCode is not updated. Only a 201 Created reply counts as success; exceptions are
     * printed and give false.
     */
    public Boolean postChatRoom(String channelID, String message){
        if (channelID == null) return false;
        boolean match = false;
        try {
            HttpPost postItem = new HttpPost(this.targetLocation + "/direct/chat-message/new");
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("chatChannelId", channelID));
            nameValuePairs.add(new BasicNameValuePair("body", message));
            postItem.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpClient.execute(postItem);
            match = response.getStatusLine().getStatusCode() == 201;
            // Consuming the entity releases the connection back to the client's pool for later
            // requests.
            response.getEntity().consumeContent();
        }catch (Exception e){
            e.printStackTrace();
        }
        return match;
    }

    /**
     * Fetches the gradebook, then makes one request per item for its comment. An item whose
     * comment request fails keeps no comment and does not stop the loop. A failed gradebook
     * request returns null.
     */
    public GradeBook getGradeBook(String siteID){
        GradeBook gradeBook = gson.fromJson(getResponse(this.targetLocation + "/direct/gradebook/site/" + siteID + ".json", false), GradeBook.class);
        if (gradeBook != null && gradeBook.getAssignments().size() != 0){
            for (GradeBook.GradeBookItem item : gradeBook.getAssignments()){
                try {
                    // URLEncoder does form encoding, turning spaces into "+"; replacing them with
                    // "%20" suits a path segment. Example: "Test 1" becomes "Test%201".
                    HashMap<String, String> comment = gson.fromJson(getResponse(this.targetLocation +  "/direct/gradebook/item/" + siteID +"/" +
                            URLEncoder.encode(item.getItemName(),"UTF-8").replace("+","%20") +".json", false), HashMap.class);
                    item.setComment(comment.get("comment"));
                }catch (Exception e){}
            }
        }
        return gradeBook;
    }

    /**
     * Returns only the main folder of the parsed resources, after stamping the site ID; null when
     * the request or parse fails.
     */
    public Resources.Folder getResources(String siteID){
        Resources temp = gson.fromJson(getResponse(this.targetLocation + "/direct/content/site/" + siteID +".json", false), Resources.class);
        if (temp != null) {
            temp.setSiteID(siteID);
            return temp.getMainFolder();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Announcements> getAllAnnouncements(ArrayList<String> listOfSiteIds){
        if (listOfSiteIds == null) return null;
        int length = listOfSiteIds.size();
        FetchAnnouncements[] listOfAnnouncements = new FetchAnnouncements[length];
        for (int i = 0; i < length; i++){
            listOfAnnouncements[i] = new FetchAnnouncements(this, listOfSiteIds.get(i));
        }
        FireHoseNosel<Announcements> items = new FireHoseNosel<>(listOfAnnouncements);
        return items.runAndGetResult();
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Assignments> getAllAssignments(ArrayList<String> listOfSiteIds){
        if (listOfSiteIds == null) return null;
        int length = listOfSiteIds.size();
        FetchAssignments[] listOfAssignments = new FetchAssignments[length];
        for (int i = 0; i < length; i++){
            listOfAssignments[i] = new FetchAssignments(this, listOfSiteIds.get(i));
        }
        FireHoseNosel<Assignments> items = new FireHoseNosel<>(listOfAssignments);
        return items.runAndGetResult();
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Calendar> getAllCalendars(ArrayList<String> listOfSiteIds){
        if (listOfSiteIds == null) return null;
        int length = listOfSiteIds.size();
        FetchCalendar[] listOfCalendars = new FetchCalendar[length];
        for (int i = 0; i < length; i++){
            listOfCalendars[i] = new FetchCalendar(this, listOfSiteIds.get(i));
        }
        FireHoseNosel<Calendar> items = new FireHoseNosel<>(listOfCalendars);
        return items.runAndGetResult();
    }

    /**
     * Reads the server's view of the current session; getUserID and isLoggedIn both depend on it.
     */
    public SessionMetrics getSessionMetrics(){
        String result = getResponse(this.targetLocation + "/direct/session.json",false);
        return gson.fromJson(result, SessionMetrics.class);
    }

    public UserProfile getUserProfile(){
        return gson.fromJson(getResponse(this.targetLocation + "/direct/user/" + this.userCreds.getUserName() + ".json", false), UserProfile.class);
    }

    /**
     * Caches only a non-null user ID, so a failed lookup is retried on the next call.
     */
    public String getUserID(){
        if (this.userID == null){
            SessionMetrics currentSession = this.getSessionMetrics();
            if (currentSession != null) this.userID = currentSession.getUserId();

        }
        return this.userID;
    }

    /**
     * Builds the tool-reset URL locally without any request.
     */
    public Unknown getUnknown(String toolID){
        return new Unknown(this.targetLocation + "/portal/tool-reset/" + toolID);
    }

    /**
     * Gson fills a raw HashMap from the JSON object; a failed request gives null.
     */
    public HashMap<String,String> getJammieSchedule(){
        return gson.fromJson(getResponse("https://server.example/api/v2/jammie", false), HashMap.class);
    }

    public HashMap<String,String> getUCTMaps(){
        return gson.fromJson(getResponse("https://server.example/api/v2/uctmaps", false), HashMap.class);
    }

    /**
     * Parses the RSS feed with Jsoup and turns each item's title, pubDate and description into an
     * article. The description text is wrapped in a body tag, and a script is appended that sets
     * each image to the body width and removes some tagged elements. Returns null when the request
     * fails or the feed has no items.
     */
    public ArrayList<VarsityNewsArticle> getVarsityNews(){
        String varsityXML = getResponse("http://varsitynewspaper.co.za/rss.xml", false);
        if (varsityXML == null) return null;
        Document firstPart = Jsoup.parse(varsityXML);
        Elements articles = firstPart.select("item");
        if (articles == null || articles.size() == 0) return null;
        ArrayList<VarsityNewsArticle> list = new ArrayList<>();
        for (Element article : articles) {
            try {
                // An item missing any of the three tags throws on get(0); only that item is
                // skipped.
                String title = article.select("title").get(0).text();
                String date = article.select("pubDate").get(0).text();
                String content = "<body>" + article.select("description").get(0).text() + "</body>";
                content += "<script>$('img').each(function(){\n" +
                        "    var self = $(this);\n" +
                        "    var divWidth = $('body').width();   \n" +
                        "    divWidth += 0;\n     "+
                        "self.css({width: divWidth+\"px\", height: \"auto\"});\n"+
                        "});\n" +
                        "$('a[typeof=\"skos:Concept\"]').remove();\n" +
                        "$('div[property=\"dc:title\"]').remove();\n" +
                        "$('div[property=\"dc:title\"]').remove();\n" +
                        "</script>";
                list.add(new VarsityNewsArticle(date, null, title, content));
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Keeps only the middle content block of the calendar page, gives every table in it the same
     * class list and inline font size, and strips the "back to top" text. A failed request returns
     * null.
     */
    public String getUCTCalendar(){
        String ucal = getResponse("http://www.uct.ac.za/calendar/", false);
        if (ucal != null){
            Document uctMainPage = Jsoup.parse(ucal);
            Elements tableHolder = uctMainPage.select("div#middle_content_three");
            tableHolder.select("table").attr("class", "table table-bordered table-condensed");
            tableHolder.select("table").attr("style", "font-size:14px;");
            ucal = tableHolder.html().replaceAll("back to top","");
        }
        return ucal;
    }

    /**
     * Returns the major part of "version.sakai". Example: "11.3" is split on a literal dot into
     * "11" and "3", and 11 is returned. Null when the request fails or the key is absent.
     */
    public Integer getSakaiVersion(){
        String result = getResponse(this.targetLocation + "/direct/server-config/values.json",false);
        HashMap<String,String> map =  gson.fromJson(result, HashMap.class);
        if (map != null && map.containsKey("version.sakai")) return Integer.parseInt(map.get("version.sakai").split("\\.")[0]);
        return null;
    }

    public int getLastResponseCode() {
        return lastResponseCode;
    }

    /**
     * Builds a fresh client on each call without storing it; login assigns the result. It uses
     * HTTP/1.1 with UTF-8 content and no Expect: 100-continue, so POST bodies are sent at once.
     * http is registered on port 80 and https on 443, with a thread-safe connection manager so
     * several requests can share the client.
     */
    public HttpClient getClient() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");
        params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        registry.register(new Scheme("https", sslSocketFactory, 443));
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(ccm, params);
    }

    /**
     * Returns the entity without reading it, so the caller must read or close its content to free
     * the connection; any exception returns null.
     */
    public StreamRequest getStreamRequest(String url){
        try {
            HttpGet httpget = new HttpGet(url);
            HttpResponse response = this.httpClient.execute(httpget);
            HttpEntity resEntity = response.getEntity();
            return new StreamRequest(resEntity, httpget);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Sends the user key "<short university name>-<user name>" with the current Firebase token and
     * discards the reply; every error is swallowed.
     */
    public void deregisterGCMToken(Context context, University university){
        try{
            String token = FirebaseInstanceId.getInstance().getToken();
            HttpPost postItem = new HttpPost("https://server.example/api/v2/notifications/deregister");
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("userID", university.getUniversityNameShort() + "-" + this.userCreds.getUserName()));
            nameValuePairs.add(new BasicNameValuePair("token", token));
            postItem.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            EntityUtils.consume(this.httpClient.execute(postItem).getEntity());
        }catch (Exception e){}
    }

    /**
     * Registers the token under the same user key as deregisterGCMToken, then subscribes to the
     * "ALL" topic and the university's topic. Returns true whenever the post runs without an
     * exception, whatever the status; false otherwise.
     */
    public boolean registerGCMToken(Context context, University university, String token){
        try{
            Log.d("Vula", "Registering Token");
            long timeStart = System.currentTimeMillis();
            HttpPost postItem = new HttpPost("https://server.example/api/v2/notifications/register");
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("userID", university.getUniversityNameShort() + "-" + this.userCreds.getUserName()));
            nameValuePairs.add(new BasicNameValuePair("token", token));
            postItem.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            EntityUtils.consume(this.httpClient.execute(postItem).getEntity());
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/ALL");
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/" + university.getUniversityNameShort());
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Sends fileJson as form field "data"; only a 2xx status counts as success, and null arguments
     * return false without a request.
     */
    public boolean sendJsonToServer(String serverPath, String fileJson){
        if (serverPath == null || fileJson == null) return false;
        try{
            HttpPost postItem = new HttpPost(serverPath);
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("data", fileJson));
            postItem.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = this.httpClient.execute(postItem);
            EntityUtils.consume(response.getEntity());
            int responseStatus = response.getStatusLine().getStatusCode();
            return responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_MULTIPLE_CHOICES;
        }catch (Exception e){
            return false;
        }
    }

    public String processResourceURL(String startURL){
        String finalURL = null;
        HttpGet get = new HttpGet(startURL);
        try {
            HttpContext localContext = new BasicHttpContext();
            EntityUtils.consume(this.httpClient.execute(get, localContext).getEntity());
            HttpUriRequest currentReq = (HttpUriRequest) localContext.getAttribute(ExecutionContext.HTTP_REQUEST);
            HttpHost currentHost = (HttpHost) localContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
            finalURL = (currentReq.getURI().isAbsolute()) ? currentReq.getURI().toString() : (currentHost.toURI() + currentReq.getURI());
        } catch (Exception e){
            e.printStackTrace();
        }
        return finalURL;
    }

    /**
     * Only category and searchTerm are URL-encoded, with "+" turned into "%20". The other parts
     * are appended as strings, so a null Integer becomes "null" in the path. Any exception,
     * including a null category, returns null.
     */
    public TradeStoreItems getTradeStoreItems(String category, String searchTerm, String ownerLoc, String saleStatus, String order, String asc, Integer offSet, Integer limit){
        try{
            String targetURL = "https://server.example/api/v2/trade/"
                    + URLEncoder.encode(category, "UTF-8").replace("+","%20")
                    + "/" + URLEncoder.encode(searchTerm, "UTF-8").replace("+","%20")
                    + "/" + ownerLoc + "/" + saleStatus
                    + "/" +  order
                    + "/" +  asc
                    + "/" + offSet
                    + "/" + limit;
            return gson.fromJson(getResponse(targetURL, false), TradeStoreItems.class);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Posts the sale ID with the fixed token "update"; errors are only printed.
     */
    public void incSaleItem(SaleItem item){
        try {
            HttpPost postItem = new HttpPost("https://server.example/api/v2/trade/inc");
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("saleID", item.getSaleID()));
            nameValuePairs.add(new BasicNameValuePair("token", "update"));
            postItem.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = this.httpClient.execute(postItem);
            response.getEntity().consumeContent();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the item as JSON with the given token. A 200 reply returns true. A 400 reply
     * re-registers the token through registerGCMToken and returns false, so the caller can try
     * again. Any other status or exception also returns false.
     */
    public boolean syncSaleItem(SaleItem item, String token, Context context, University university){
        try {
            HttpPost postItem = new HttpPost("https://server.example/api/v2/trade/new");
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("saleItem", this.gson.toJson(item)));
            nameValuePairs.add(new BasicNameValuePair("token", token));
            postItem.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = this.httpClient.execute(postItem);
            response.getEntity().consumeContent();
            if (response.getStatusLine().getStatusCode() == 200) return true;
            if (response.getStatusLine().getStatusCode() == 400){
                //Update token
                this.registerGCMToken(context, university, token);
                return false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the request path from the university short name, user name, app version and airport
     * code, using the literal "null" when there is no code. It downloads the advert before storing
     * the response, so the stored advert already carries its disk location. Any failure, such as a
     * null response, returns false and leaves globalManager with a non-null ServerNextResponse,
     * keeping one that was already there.
     */
    public boolean processServerNextRequest(GlobalManager globalManager,Context context){
        try {
            String airportCode = globalManager.getUniversity().getAiportCode();
            String resourcesAddress = "https://server.example/api/v2/next/android/" + globalManager.getUniversity().getUniversityNameShort() + "/" + globalManager.getUserCreds().getUserName() + "/" + Constants.APP_VERSION + "/" + ((airportCode == null) ? "null" : airportCode);
            ServerNextResponse serverNextResponse = gson.fromJson(getResponse(resourcesAddress, false), ServerNextResponse.class);
            downloadAdvertImage(serverNextResponse.ad, context);
            globalManager.resetNotifications(serverNextResponse.getNotifications());
            globalManager.setServerNextResponse(serverNextResponse);
            return true;
        } catch (Exception e){
            if (globalManager.getServerNextResponse() == null) globalManager.setServerNextResponse(new ServerNextResponse());
            return false;
        }
    }

    /**
     * Sorts the files directory newest-first by modification time and counts down from
     * Constants.ADVERT_CACHE_SIZE over files named "ADVERT_". Each advert past the limit is
     * deleted. Example: a limit of 3 and five adverts counts 2, 1, 0, -1, -2, so the two oldest
     * are deleted.
     */
    private void trimAdvertCache(Context context){
        File directory = new File(context.getFilesDir().toString());
        File[] files = directory.listFiles();
        Arrays.sort(files, new Comparator<File>(){
            public int compare(File f1, File f2)
            {
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            } });
        ArrayList<File> listOfAdverts = new ArrayList<File>();
        int MAX_ADS = Constants.ADVERT_CACHE_SIZE;
        for (File file: files){
            if (file.getName().startsWith("ADVERT_")){
                MAX_ADS--;
                if (MAX_ADS < 0){
                    listOfAdverts.add(file);
                }
            }
        }
        for (File file : listOfAdverts) file.delete();
    }

    /**
     * Asks the API server for an upload target: a "url" plus "fields", whose "key" is the stored
     * object's path. Each field becomes a string part and the file is added last as the "file"
     * part, as S3 POST uploads require. Only a 204 reply counts as success; any other status
     * throws IOException. The return value is the fixed storage prefix joined with the key.
     */
    public String uploadS3File(File input) throws IOException {
        HttpGet get = new HttpGet("https://server.example/api/v2/s3/next");
        HttpResponse get_response = this.httpClient.execute(get);
        HttpEntity responseEntity = get_response.getEntity();
        JsonObject json = new JsonParser().parse(EntityUtils.toString(responseEntity)).getAsJsonObject();
        String s3URL = json.get("url").getAsString();
        String relativeURL = json.get("fields").getAsJsonObject().get("key").getAsString();
        Set<Map.Entry<String, JsonElement>> set = json.get("fields").getAsJsonObject().entrySet();
        // Sized so exactly one slot is left after the fields for the file part.
        Part[] parts = new Part[set.size() + 1];
        int i = 0;
        for (Map.Entry<String, JsonElement> entry : set){
            parts[i] = new StringPart(entry.getKey(), entry.getValue().getAsString(), "UTF-8");
            i++;
        }

        parts[i] = new FilePart("file",input);
        HttpPost post = new HttpPost(s3URL);
        post.setEntity(new MultipartEntity(parts, post.getParams()));
        HttpResponse response = this.httpClient.execute(post);
        Log.d("Vula", "Return code: " + response.getStatusLine().getStatusCode());
        if (response.getStatusLine().getStatusCode() != 204) {
            EntityUtils.consume(response.getEntity());
            throw new IOException("Failed to upload");
        }
        try {
            response.getEntity().consumeContent();
        }catch (Exception e){}
        Log.d("Vula", "Completed upload of: " +  relativeURL);
        return "https://server.example/api/v2/s3/sakaistore.1/" + relativeURL;
    }

    /**
     * Stores the advert as "ADVERT_" plus the URL's file name in the app's files directory. A name
     * that resolves outside that directory, for example one containing "..", clears the location
     * and returns false. An image already on disk is reused without downloading. A failed download
     * clears the location and deletes any partial file.
     */
    public boolean downloadAdvertImage(Advert ad, Context context){
        if (ad == null || ad.getUrlOfAd() == null || context == null) return false;
        ad.setImageDiskLocation(context.getFilesDir() + "/ADVERT_" + Utils.getFileNameFromURL(ad.getUrlOfAd()));
        File imageFileHandler = new File(ad.getImageDiskLocation());
        if (!isInsideFolder(context.getFilesDir(), imageFileHandler)) {
            ad.setImageDiskLocation(null);
            return false;
        }
        // The trim runs before the new image is written, so one more advert than the cache size
        // can exist after a download.
        trimAdvertCache(context);
        if (imageFileHandler.isFile()) return true;
        try {
            StreamRequest query = this.getStreamRequest(ad.getUrlOfAd());
            // The stream request is not null-checked, so a failed request throws here and ends in
            // the catch below.
            InputStream in = query.entity.getContent();
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(imageFileHandler);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
            } finally {
                in.close();
                if (out != null) out.close();
            }
            return true;
        } catch (Exception e){
            ad.setImageDiskLocation(null);
            imageFileHandler.delete();
        }
        return false;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
     * so that a sibling such as "/data/files2/x" does not pass for base "/data/files". An
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) basePath += File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the JSESSIONID cookie cached for the current session, or null when not logged in or
     * when syncCookies has not yet stored cookies for this session.
     */
    public Cookie getSessionCookie() {
        if (this.sessionIDMap == null || this.sessionID == null || (!this.sessionIDMap.containsKey(this.sessionID))) return null;
        List<Cookie> cookies = this.sessionIDMap.get(this.sessionID);
        for (Cookie temp : cookies) {
            if (temp.getName().equals("JSESSIONID")) {
                return temp;
            }
        }
        return null;
    }

    /**
     * Pushes the current session's cookies into the WebView cookie store and caches them for this
     * session ID, and does nothing before login has set a session ID. Only each cookie's name and
     * value are set on its domain; path, expiry and flags are not copied. Errors are printed and
     * leave the cache unchanged.
     */
    public void syncCookies(Context context) {
        if (this.sessionID == null) return;
        try {
            // No cookies cached for this session yet, so log in through the portal to obtain them
            List<Cookie> cookies = this.sessionIDMap.get(this.sessionID);
            if (cookies == null) {
                // A separate short-lived client whose cookie store ends up holding the portal
                // login cookies; it is shut down once they are read.
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
                httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);
                httpClient.setCookieStore(null);
                HttpPost httppost = new HttpPost(this.targetLocation + "/portal/xlogin?force.login=yes&pda=");
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("eid", this.userCreds.getUserName()));
                nameValuePairs.add(new BasicNameValuePair("pw", this.userCreds.getPassword()));
                nameValuePairs.add(new BasicNameValuePair("submit", "Login"));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httpClient.execute(httppost);
                cookies = httpClient.getCookieStore().getCookies();
                httpClient.getConnectionManager().shutdown();
            }
            // Clears old WebView cookies so another session's cookies do not remain. clearCookies
            // also calls CookieSyncManager.createInstance, which Android requires before the
            // getInstance call below.
            this.clearCookies(context);
            CookieManager.getInstance().setAcceptCookie(true);
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    String cookieString = cookie.getName() + "=" + cookie.getValue();
                    CookieManager.getInstance().setCookie(cookie.getDomain(), cookieString);
                }
            }
            CookieSyncManager.getInstance().sync();
            // Caching the list means later calls for this session skip the portal login.
            sessionIDMap.put(this.sessionID, cookies);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes every WebView cookie and flushes the change; any exception is swallowed.
     */
    public void clearCookies(Context context) {
        try{
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }catch (Exception e){}
    }

    /**
     * Ends any current session first, then builds a new client with 30-second socket and connect
     * timeouts and RFC 2109 cookies. It posts the credentials to "/direct/session". A 201 reply's
     * body becomes the session ID, and the cookie cache is reset. Returns true only when a session
     * ID was obtained; missing or invalid credentials return false with no request.
     */
    public boolean login() {
        if (this.sessionID != null) this.logout();
        this.sessionID = null;
        if (this.userCreds == null || !this.userCreds.isValid()) return false;
        try {
            Log.d("Vula", "Attempting to Login Student: " + this.userCreds.getUserName());
            this.httpClient = this.getClient();
            HttpConnectionParams.setSoTimeout(this.httpClient.getParams(), 30000);
            HttpConnectionParams.setConnectionTimeout(this.httpClient.getParams(), 30000);
            this.httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);
            HttpPost httppost = new HttpPost(this.targetLocation + "/direct/session");
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("_username", this.userCreds.getUserName()));
            nameValuePairs.add(new BasicNameValuePair("_password", this.userCreds.getPassword()));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse exeResponse = this.httpClient.execute(httppost, HttpClientContext.create());
            try {
                HttpEntity temp = exeResponse.getEntity();
                if (exeResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                    this.sessionID = EntityUtils.toString(temp);
                    this.sessionIDMap = new HashMap<>();
                }
            } finally {
                // Consumed in finally so the connection is released whether or not the body was
                // read above.
                exeResponse.getEntity().consumeContent();
            }

        } catch (Exception e){
            return false;
        }
        return this.sessionID != null;
    }

    /**
     * Asks the server only when there is no cached session info or it is no longer valid; a valid
     * cached value is returned without a request.
     */
    public boolean isLoggedIn() {
        if (this.currentSessionInfo == null || (!this.currentSessionInfo.isValid())) this.currentSessionInfo = this.getSessionMetrics();
        return !(this.currentSessionInfo == null || (!this.currentSessionInfo.isValid()));
    }

    /**
     * Sends DELETE for the session. Both 204 and 404 count as logged out, because a session the
     * server no longer knows is already gone. Any other status keeps sessionID and returns false.
     * With no session or client it just returns true.
     */
    public boolean logout() {
        this.currentSessionInfo = null;
        if (this.sessionID == null || this.httpClient == null) return true;
        try {
            HttpDelete httpDel = new HttpDelete(this.targetLocation + "/direct/session/" + this.sessionID);
            HttpResponse response = this.httpClient.execute(httpDel);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_NO_CONTENT || statusCode == HttpStatus.SC_NOT_FOUND) {
                this.sessionID = null;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            return false;
        }
        return this.sessionID == null;
    }

    /**
     * Performs a GET, records its status in lastResponseCode, and returns the body only for a 2xx
     * status. With requireContentLength set, a body of unknown length (-1, as with chunked
     * replies) sets the code to -1 and returns null. Exceptions and OutOfMemoryError on large
     * bodies also return null.
     */
    public String getResponse(String targetURL, boolean requireContentLength){
        if (this.httpClient == null || targetURL == null) return null;
        try {
            HttpGet httpget = new HttpGet(targetURL);
            HttpResponse response = this.httpClient.execute(httpget);
            int responseStatus = response.getStatusLine().getStatusCode();
            this.lastResponseCode = responseStatus;
            HttpEntity resEntity = response.getEntity();
            if (!(responseStatus >= HttpStatus.SC_OK && responseStatus < HttpStatus.SC_MULTIPLE_CHOICES) || resEntity == null ) {
                resEntity.consumeContent();
                return null;
            }
            if (requireContentLength && resEntity.getContentLength() == -1) {
                this.lastResponseCode = -1;
                resEntity.consumeContent();
                return null;
            }
            String result = EntityUtils.toString(resEntity);
            resEntity.consumeContent();
            return result;
        } catch (Exception | OutOfMemoryError e1) {
            return null;
        }
    }

    /**
     * Logs out only if the server still reports a valid session, then closes the client's
     * connections and drops it. Always returns true; after this, requests return null until the
     * next login.
     */
    public boolean close(){
        if (isLoggedIn()) logout();
        if (this.httpClient != null) {
            this.httpClient.getConnectionManager().closeExpiredConnections();
            this.httpClient.getConnectionManager().shutdown();
            this.httpClient = null;
        }
        return true;
    }

}
