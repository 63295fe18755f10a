/*
 * Holds a logged-in user's credentials, university and cached course data, and sends server
 * requests through the shared StateManager.session, which heartBeat creates and logs in on demand
 * before most calls. getUserNavigationSites fetches the site list once and caches each Site by ID
 * in siteDictionary. It then runs getAllInParallelAndProcess, which loads announcements,
 * assignments and calendar items on three threads and merges them into those cached sites.
 * Per-site and per-tool content, push-token registration, notification epochs, campus feeds and
 * old-download migration are built on the same session and caches. saveState either persists this
 * Serializable object through StateManager or purges it, depending on the flag given at
 * construction.
 */
package com.next.vula;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.next.vula.templates.Announcements;
import com.next.vula.templates.Assignments;
import com.next.vula.templates.Calendar;
import com.next.vula.templates.ChatRoom;
import com.next.vula.templates.GeneralResponse;
import com.next.vula.templates.Resources;
import com.next.vula.templates.SaleItem;
import com.next.vula.templates.Site;
import com.next.vula.templates.ToolAPI;
import com.next.vula.templates.UserProfile;
import com.next.vula.templates.VarsityNewsArticle;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.cookie.Cookie;

/**
 * Global Manager Object holds Sakai data subscribed once the user is logged in. It acts as an interface
 * to the Managers after login, fetching siteData, content, etc. GlobalManager is also responsible
 * for creating the SessionManager to use. The UI thread interfaces with GlobalManager
 * including when checking if a class variable needs to be fetched. (UserProfile, etc.)
 */
@SuppressWarnings({"JavaDoc", "unused"})
public class GlobalManager implements Serializable {

    // Builds a one-line dump of every cached field, reading some of them through their getters, so
    // it can run on a partly filled manager where most caches are still null.
    public String toString() {
        return "GlobalManager(getContentForSiteResults=" + this.getContentForSiteResults + ", persistantSelection=" + this.getPersistantSelection() + ", uProfile=" + this.uProfile + ", userCreds=" + this.getUserCreds() + ", siteDictionary=" + this.siteDictionary + ", saveState=" + this.saveState + ", userID=" + this.userID + ", sakaiVersion=" + this.sakaiVersion + ", lastGCMToken=" + this.getLastGCMToken() + ", loginCount=" + this.getLoginCount() + ", colorScheme=" + this.getColorScheme() + ", university=" + this.getUniversity() + ", generalItemEpochs=" + this.generalItemEpochs + ", jammieSchedule=" + this.jammieSchedule + ", uctmaps=" + this.uctmaps + ", varsityNewsArticles=" + this.varsityNewsArticles + ", uctCalendar=" + this.uctCalendar + ", hasTransferedOldFiles=" + this.hasTransferedOldFiles + ", serverNextResponse=" + this.getServerNextResponse() + ", currentSessionSites=" + this.getCurrentSessionSites() + ", currentAnnouncements=" + this.getCurrentAnnouncements() + ", currentAssignments=" + this.getCurrentAssignments() + ", currentCalendar=" + this.getCurrentCalendar() + ", siteUpdates=" + this.siteUpdates + ", loginProgressIndicator=" + this.getLoginProgressIndicator() + ")";
    }

    public PersistantSelection getPersistantSelection () {return persistantSelection;}
    public void setPersistantSelection (PersistantSelection ps) {persistantSelection = ps;}

    public UserCreds getUserCreds() {
        return this.userCreds;
    }
    public void setUserCreds(UserCreds u) {this.userCreds = u;}

    public void setSaveState (boolean state) {
        saveState = state;
    }

    public String getLastGCMToken() {
        return lastGCMToken;
    }

    public Integer getLoginCount () {
        return loginCount;
    }

    public enum ColorScheme {DARK, LIGHT}

    /**
     * Params needed to establish a session with the server
     */
    private UserCreds userCreds;

    // Starts with empty site and update maps, null caches, a login count of zero and an empty
    // persistent selection. It also clears StateManager.session, so the first heartBeat afterwards
    // builds a new SessionManager from these credentials and this university.
    public GlobalManager(String username, String password, University university, boolean saveState) {
        userCreds = new UserCreds(username,password);
        this.university = university;
        this.saveState = saveState;
        this.siteDictionary = new HashMap<>();
        this.siteUpdates = new HashMap<>();
        this.uProfile = null;
        this.userID = null;
        this.sakaiVersion = null;
        this.currentSessionSites = null;
        this.currentAnnouncements = null;
        this.currentAssignments = null;
        this.currentCalendar = null;
        loginCount = 0;
        lastGCMToken = null;
        persistantSelection = new PersistantSelection(null, null);

        generalItemEpochs = new HashMap<>();
        //reset sessionsManager
        StateManager.session = null;
    }

    /**
     * Color Scheme data
     */
    private ColorScheme colorScheme = ColorScheme.DARK;

    public ColorScheme getColorScheme() {
        return this.colorScheme;
    }



    /**
     * University
     */
    private University university;

    public University getUniversity () {
        return this.university;
    }

    public void setUniversity (University university) {
        this.university = university;
    }

    /**
     * Complex Object that allows a server next to dictate how sessions should run
     */
    private ServerNextResponse serverNextResponse;
    public ServerNextResponse getServerNextResponse() { return serverNextResponse; }
    public void setServerNextResponse(ServerNextResponse r) { this.serverNextResponse = r; }

    /**
     * Current Local Instance Data
     */
    // Fetching current update data is very costly so fetch only once and use for stub content
    private ArrayList<Site> currentSessionSites;
    // Each of these caches stays null until its getAll* call succeeds. flushSession sets them back
    // to null, and a null value is what makes the next getter go to the network again.
    private ArrayList<Announcements> currentAnnouncements;
    private ArrayList<Assignments> currentAssignments;
    private ArrayList<Calendar> currentCalendar;

    // Counts, per site ID, how many getContentForSite calls have run since that site's pages were
    // last refreshed. The count is compared against Constants.TOOL_TTL_COUNT.
    private HashMap<String, Integer> siteUpdates;

    public ArrayList<Site> getCurrentSessionSites() {return this.currentSessionSites;}
    public void setCurrentSessionSites(ArrayList<Site> s) { this.currentSessionSites = s;}
    public ArrayList<Announcements> getCurrentAnnouncements() { return  currentAnnouncements; }
    public ArrayList<Assignments> getCurrentAssignments() {return currentAssignments;}
    public ArrayList<Calendar> getCurrentCalendar() {return currentCalendar;}

    /**
     * Drops the cached sites and their feed data, so the next getUserNavigationSites fetches
     * them again
     */
    public void flushSession() {
        // siteDictionary is cleared together with the lists. Otherwise getUserNavigationSites
        // would rebuild the list from the old Site objects instead of calling fetchSite again.
        currentSessionSites = null;
        currentAnnouncements = null;
        currentAssignments = null;
        currentCalendar = null;
        siteDictionary.clear();
    }

    /**
     * Indicates whether the getContent For Site method calls were completed successfully.
     */
    volatile boolean getContentForSiteResults;


    // Chooses whether saveState writes this object to storage or purges the stored copy.
    private boolean saveState;
    private String userID;
    private Integer sakaiVersion;
    // Last push token the server accepted. It stays null until registerGCMToken succeeds, and
    // syncSaleItem refuses to run while it is null.
    private String lastGCMToken;
    private Integer loginCount;
    private PersistantSelection persistantSelection;



    private UserProfile uProfile;
    // Caches each fetched Site by its ID, so later list builds reuse the objects and the merge
    // step in getAllInParallelAndProcess can find a site by the ID carried in each feed.
    private HashMap<String, Site> siteDictionary;
    // Maps a general item ID to an epoch in milliseconds. hasNotificationForGeneralItemWithID
    // treats a value of 0, or any epoch still in the future, as a live notification.
    private HashMap<String, Long> generalItemEpochs;

    //pull data from network if needed
    public UserProfile getUserProfile() {
        // Fetches the profile only when none is cached and the session is alive. A failed fetch
        // leaves the field null, so the next call tries again.
        if (uProfile == null && heartBeat())
            try {
                uProfile = StateManager.session.getUserProfile();
            } catch (Exception toolGetException) {
                uProfile = null;
            }

        return uProfile;
    }

    // Optional listener for login progress. getUserNavigationSites skips progress messages when it
    // is null.
    LoginProgressIndicator loginProgressIndicator;

    public LoginProgressIndicator getLoginProgressIndicator() {
        return loginProgressIndicator;
    }

    public void setLoginProgressIndicator(LoginProgressIndicator loginProgressIndicator) {
        this.loginProgressIndicator = loginProgressIndicator;
    }

    /**
     * Called on login to update Site Beans
     *
     * @return
     */
    public ArrayList<Site> getUserNavigationSites() {
        HashMap<String, String> isnList;

        //check if we already have the data
        if(currentSessionSites != null)
            return currentSessionSites;

        // The Sakai version is needed before anything else, because it picks the navigation call
        // below and is passed to fetchSite.
        if (heartBeat() && getSakaiVersion() != null) {
            Log.d("Vula", "Sakai Version: " + getSakaiVersion());

            //this data is dependent on the sakai sakaiVersion
            if (getSakaiVersion() >= 11)
                isnList = StateManager.session.getNavigationSiteIDsAndNameUpdated();
            else {
                isnList = StateManager.session.getNavigationSiteIDsAndName();
            }

            // The navigation map goes from site ID to site name. Without it no Site can be
            // fetched, so null is returned and currentSessionSites stays null for a later retry.
            if (isnList == null)
                return null;//cannot do anything without at least site data

            Log.d("Vula", "Retrieving Navigation Sites");
            ArrayList<Site> collectedSites = new ArrayList<>();
            Site tempSite;
            // Counts keys as they are visited, including null keys, so the progress text reads,
            // for example, "Fetching 3 of 7 Courses" on the third of seven entries.
            int cur = 0;

            for (String key : isnList.keySet()) {
                if(loginProgressIndicator != null)
                    loginProgressIndicator.updateProgress("Optimizing Your Workspace...\nFetching " + (++cur) + " of " + isnList.keySet().size() + " Courses");

                if(key == null)
                    continue;

                //Only get the site if it was not already downloaded
                if (!siteDictionary.containsKey(key)) {
                    // fetchSite receives the ID, the name and the version. A null result drops
                    // that site from this list, and because nothing is cached for it, the next
                    // full fetch tries it again.
                    tempSite = StateManager.session.fetchSite(key, isnList.get(key), getSakaiVersion());
                    if (tempSite != null) {
                        collectedSites.add(tempSite);
                        siteDictionary.put(key, tempSite);
                    }
                } else {
                    //otherwise use the cached site and stub tools
                    collectedSites.add(siteDictionary.get(key));
                }
            }
            //store list
            currentSessionSites = collectedSites;
            // currentSessionSites is set before this call. The workers inside call the getAll*
            // methods, which call back into getUserNavigationSites, and the cached list they get
            // back stops that loop.
            getAllInParallelAndProcess();
            return currentSessionSites;
        }

        return null;
    }

    /**
     * Gets and returns content from a tool via a Bean
     * @param s site to attach fetched resources or chat rooms to
     * @param t Tool to call method upon, if the tool contain a siteID and placementID, those are taken
     *          into account. It is fairly important to parse in a tool with at minimum the siteID
     * @return
     */
    public ToolAPI getContentForTool(Site s, Site.Tool t) {
        // Every check must pass before any call goes out. heartBeat also makes sure
        // StateManager.session exists for the calls below.
        if (t == null || getSakaiVersion() == null || !heartBeat() || t.getSiteId() == null)
            return null; //can't do anything without at least the tool siteID

        //if this is a deprecated server just call the DeprecatedVula method
        if(Utils.isDeprecated(getSakaiVersion())) {
            // On a deprecated server every tool, whatever its type, is fetched by placement ID
            // through getUnknown.
            return StateManager.session.getUnknown(t.getPlacementId());
        }

        ToolAPI tool;

        // The tool type is found by comparing the lower-cased tool string ID with each template's
        // TOOL_STRING_ID. Assignments and any unmatched type fall through to getUnknown with the
        // placement ID.
        if (t.getToolStringID().toLowerCase().equals(Announcements.TOOL_STRING_ID))
            tool = StateManager.session.getAnnouncements(t.getSiteId(), Constants.NUMBER_ANNOUNCEMENTS_PULLED_MAX);
        else if (t.getToolStringID().toLowerCase().equals(Assignments.TOOL_STRING_ID)){
            tool = StateManager.session.getUnknown(t.getPlacementId());
        } else if (t.getToolStringID().toLowerCase().equals(Resources.TOOL_STRING_ID)) {
            tool = StateManager.session.getResources(t.getSiteId());
            if (tool != null) {
                // The resources result is cast to a Resources.Folder and stored on the site. The
                // chat room branch below does the same with a ChatRoom.
                s.setResources((Resources.Folder)tool);
            }
        } else if (t.getToolStringID().toLowerCase().equals(ChatRoom.TOOL_STRING_ID)) {
            tool = StateManager.session.getChatRoom(t.getSiteId(), Constants.NUMBER_CHAT_MESSAGES_PULLED);
            if (tool != null) {
                s.setChatRoom((ChatRoom) tool);
            }
        }
        else
            tool = StateManager.session.getUnknown(t.getPlacementId());
        return tool;
    }

    @SuppressWarnings("StringEquality")
    public boolean getContentForSite(Site s) {
        if (s == null || !heartBeat() || Utils.isDeprecated(getSakaiVersion()))
            return false;  //can't do anything null site

        //occasional updates of sitetabs
        try {
            // A site seen for the first time starts at the TTL count, so the increment pushes it
            // past the limit and its pages refresh on that first call. For example, with a TTL of
            // 3, the first call stores 3 and then 4, which triggers a refetch and a reset to 0.
            // The next calls count 1 and 2, and the third call after the reset reaches 3 and
            // refetches again.
            if(!siteUpdates.containsKey(s.getId()))
                siteUpdates.put(s.getId(), Constants.TOOL_TTL_COUNT);

            siteUpdates.put(s.getId(), siteUpdates.get(s.getId()) + 1);

            if (s != null && siteUpdates.get(s.getId()) >= Constants.TOOL_TTL_COUNT) {
                // Only the page list is copied onto the existing Site, so anything else already on
                // it is kept. The counter resets only when the refetch returns pages, so a failed
                // refetch is retried on the next call.
                Site newSite = StateManager.session.fetchSite(s.getId(), s.getTitle(), sakaiVersion);
                if (newSite != null && newSite.getSitePages() != null) {
                    s.setSitePages(newSite.getSitePages());
                    siteUpdates.put(s.getId(), 0);
                }
            }
        } catch (Exception ignore) {

        }

        final long startTime = System.currentTimeMillis();

        //announcements
        final Site site = s;
        // Shared flag that is set true here and turned false by either worker if it throws. It is
        // volatile so this thread sees the workers' writes after the joins.
        getContentForSiteResults = true;
        final Thread aThread = new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList<Announcements.Announcement> announcements;
                    if (!site.hasAnnouncements())
                        announcements = null;
                    else {
                        // Only the preview number of announcements is pulled. A site without
                        // announcements gets null rather than an empty list.
                        announcements = StateManager.session.getAnnouncements(site.getId(), Constants.NUMBER_ANNOUNCEMENTS_PULLED_PREVIEW).getAnnouncements();
                    }
                    site.setAnnouncements(announcements);
                } catch (Exception ignore) {
                    //something wrong occurred, indicate
                    getContentForSiteResults = false;
                }
            }
        };

        //calendar
        final Thread cThread = new Thread() {
            @Override
            public void run() {
                try {
                    Calendar tool = StateManager.session.getCalender(site.getId());
                    // A null calendar or any other exception lands in the catch and marks the
                    // whole load as failed.
                    site.setCalendarItems(tool.getCalendarItems());
                } catch (Exception ignore) {
                    //something wrong occurred, indicate
                    getContentForSiteResults = false;
                }
            }
        };

        // Both fetches run at the same time. The result flag is read only after both joins, so it
        // reflects both workers.
        cThread.start();
        aThread.start();

        try {
            aThread.join();
            cThread.join();
        } catch (Exception ignore) {
            //who cares if we are joining early
        }

        Log.d("Vula", "Finished Load [" + (System.currentTimeMillis() - startTime) + "] ms.");

        //check if there is any error
        return getContentForSiteResults;
    }

    /**
     * Collects and Updates All Content
     */
    public void getAllInParallelAndProcess() {
        // The three workers each call getAll*, and each of those calls getUserNavigationSites, so
        // the sites are fetched here first, once; that fetch runs this method itself when done.
        if(currentSessionSites == null) {
            getUserNavigationSites();
            return;
        }

        //get data
        final Thread aThread = new Thread() {
            @Override
            public void run() {
                currentAnnouncements = getAllAnnouncements();
            }
        };

        final Thread asThread = new Thread() {
            @Override
            public void run() {
                currentAssignments = getAllAssignments();
            }
        };

        final Thread cThread = new Thread() {
            @Override
            public void run() {
                currentCalendar = getAllCalendars();
            }
        };

        // The three fetches run in parallel and each writes its own cache field. The merge below
        // waits for all three joins, so it sees whatever each worker stored, including null.
        aThread.start();
        asThread.start();
        cThread.start();

        try {
            aThread.join();
            asThread.join();
            cThread.join();
        } catch (Exception ignore) {
            //who cares if we are joining early
        }

        //update sites
        if(currentAnnouncements != null)
            for(Announcements a : currentAnnouncements) {
                // Each feed is matched to its cached Site by site ID, and its items are combined
                // with the site's current list through Utils.safeAddToArrayList. Feeds for sites
                // not in siteDictionary are skipped.
                if(a.getSiteID() == null)
                    continue;
                if(siteDictionary.containsKey(a.getSiteID()))
                    siteDictionary.get(a.getSiteID()).setAnnouncements(Utils.safeAddToArrayList(siteDictionary.get(a.getSiteID()).getAnnouncements(),a.getAnnouncements()));
            }
        if(currentAssignments != null)
            for(Assignments a : currentAssignments) {
                if(siteDictionary.containsKey(a.getSiteID()))
                    siteDictionary.get(a.getSiteID()).setAssignments(Utils.safeAddToArrayList(siteDictionary.get(a.getSiteID()).getAssignments(),a.getAssignments()));
            }
        if(currentCalendar != null)
            for(Calendar c : currentCalendar) {
                if(siteDictionary.containsKey(c.getSiteID()))
                    siteDictionary.get(c.getSiteID()).setCalendarItems(Utils.safeAddToArrayList(siteDictionary.get(c.getSiteID()).getCalendarItems(), c.getCalendarItems()));
            }

        //update aggregate data
        if(currentSessionSites != null)
            for(Site s : currentSessionSites) {
                // A null list counts as zero. For example, 3 announcements, a null assignments
                // list and 2 calendar items give "3 Announcements | 0 Assignments | 2 Calendars".
                int ann = s.getAnnouncements() == null ? 0 : s.getAnnouncements().size();
                int asi = s.getAssignments() == null? 0 : s.getAssignments().size();
                int cal = s.getCalendarItems() == null? 0 : s.getCalendarItems().size();

                s.setSubtitle(ann + " Announcements | " + asi + " Assignments | " + cal + " Calendars");
            }

    }




    /**
     * getAll... functions fetch content under all the user's sites
     */
    public ArrayList<Announcements> getAllAnnouncements() {
        if(isDeprecated() || !heartBeat())
            return null;

        // A cached non-null list is returned as is, so a second call costs no request until
        // flushSession clears it.
        if(currentAnnouncements != null)
            return currentAnnouncements;

        currentAnnouncements = StateManager.session.getAllAnnouncements(Utils.getIDsOfSites(getUserNavigationSites()));
        return currentAnnouncements;
    }


    public ArrayList<Assignments> getAllAssignments() {
        if(isDeprecated() || !heartBeat())
            return null;

        if(currentAssignments != null)
            return currentAssignments;

        currentAssignments = StateManager.session.getAllAssignments(Utils.getIDsOfSites(getUserNavigationSites()));
        return currentAssignments;
    }

    public ArrayList<Calendar> getAllCalendars() {
        if(isDeprecated() || !heartBeat())
            return null;

        if(currentCalendar != null)
            return currentCalendar;

        currentCalendar = StateManager.session.getAllCalendars(Utils.getIDsOfSites(getUserNavigationSites()));
        return currentCalendar;
    }


    private String getUserID() {
        // Fetched once and then cached for the life of this object.
        if (userID == null && heartBeat())
            userID = StateManager.session.getUserID();

        return userID;
    }

    private Integer getSakaiVersion() {
        // Cached after the first non-null answer. It stays null while the session cannot log in,
        // and callers treat that as a reason to give up.
        if (sakaiVersion == null && heartBeat())
            sakaiVersion = StateManager.session.getSakaiVersion();

        return sakaiVersion;
    }

    private int getLastResponseCode() {
        // Returns -1 when no logged-in session could be made, so no session call is attempted.
        if (!heartBeat()) return -1;
        return StateManager.session.getLastResponseCode();
    }

    public boolean isDeprecated() {
        return Utils.isDeprecated(getSakaiVersion());
    }

    /**
     * Ensures a logged in session exists, creating a session or logging in again when needed.
     * Returns whether the session is logged in. Synchronized, so that threads calling it together
     * make and log in one session.
     */
    public synchronized boolean heartBeat() {

        //if session has never been established
        if (StateManager.session == null) {
            //start a new manager and always return value here
            StateManager.session = new SessionManager(userCreds, university.getTargetLocation());
            // A new session is built from the stored credentials and the university's target
            // location, and the first login's result is returned directly.
            return StateManager.session.login();
        }

        // An existing session logs in again only when it reports that it is logged out.
        return StateManager.session.isLoggedIn() || StateManager.session.login();
    }


    public String uploadS3File(File src) throws IOException {
        // Goes straight to StateManager.session without heartBeat, so a session must already
        // exist.
        return StateManager.session.uploadS3File(src);
    }

    /**
     * Finds and returns the default workspace/Home Site
     */
    @SuppressWarnings("IfStatementWithIdenticalBranches")
    public Site getCurrentWorkspaceSite() {
        // Returns the first cached site marked as the default workspace, or null when the sites
        // are not loaded or none is marked.
        if (getCurrentSessionSites() != null)
            for (Site s : getCurrentSessionSites())
                if (s.isWorkspaceDefault())
                    return s;
        return null;
    }

    public boolean incrementLoginCount() {
        loginCount++;
        return true;
    }

    public StreamRequest getStreamRequest(String url) {
        return heartBeat() ? StateManager.session.getStreamRequest(url) : null;
    }

    public void registerGCMToken(Context context, boolean refresh) {
        String token;
        // Clearing the stored token makes the comparison below fail, so the current token is sent
        // to the server again even if it has not changed.
        if (refresh)
            lastGCMToken = null;

        //ensures we have a valid session
        if(!heartBeat() || getUniversity() == null)
            return;

        try {
            token = FirebaseInstanceId.getInstance().getToken();

            // Skips the request when the server already holds this exact token.
            if(lastGCMToken != null && lastGCMToken.equals(token))
                return;

            // The token is stored only when registration succeeds, so a failure is retried on the
            // next call. Any exception, such as from Firebase, is swallowed.
            if(StateManager.session.registerGCMToken(context, getUniversity(), token))
                lastGCMToken = token;
        } catch (Exception ignore) {
        }
    }

    public void deregisterGCMToken(Context context) {

        //ensures we have a valid session
        if(!heartBeat() || getUniversity() == null) {
            return;
        }

        StateManager.session.deregisterGCMToken(context, getUniversity());
        // The stored token is cleared once the deregistration call returns, whatever that call
        // reports.
        lastGCMToken = null;
    }

    public boolean sendJsonToServer(String serverPath, String fileJson) {
        if (heartBeat() && getUniversity() != null) {
            return StateManager.session.sendJsonToServer(serverPath, fileJson);
        }
        return false;

    }

    /**
     * Closes the current sessions and saves the current instance
     */
    public void close(Context context) {
        // State is saved before the session is closed and StateManager.session is nulled.
        saveState(context);
        closeStateSessionSafe();
    }

    public void closeStateSessionSafe() {
        if (StateManager.session != null)
            StateManager.session.close();

        StateManager.session = null;
    }

    public void saveState(Context context) {
        // When saving is off, any earlier saved copy is purged instead, so it cannot be restored
        // later.
        if (saveState)
            StateManager.saveManager(this, context);
        else
            StateManager.purgeManager(context);
    }

    public void resetNotifications(HashMap<String, Long> generalItemEpochs) {
        this.generalItemEpochs = generalItemEpochs;
    }

    public boolean hasNotificationForGeneralItemWithID(String generalItemID) {
        // True only for a known ID whose epoch is 0 or still in the future. For example, an epoch
        // one minute from now gives true, and an epoch one minute ago gives false.
        return generalItemEpochs.containsKey(generalItemID) && (generalItemEpochs.get(generalItemID) == 0 || System.currentTimeMillis() < generalItemEpochs.get(generalItemID));
    }

    public Long getNotificationEventEpoch(String generalItemID) {
        return generalItemEpochs.get(generalItemID);
    }

    public void insertNotificationEvent(String generalItemID, Long epoch) {
        generalItemEpochs.put(generalItemID, epoch);
    }

    public void deleteNotificationEvent(String generalItemID) {
        generalItemEpochs.remove(generalItemID);
    }

    public void removeVoidNotificationEvents() {
        // Iterates over a copy of the key set, so entries can be removed from the map during the
        // loop.
        for(String s : new ArrayList<>(generalItemEpochs.keySet())) {
            if(generalItemEpochs.get(s) == 0)
               generalItemEpochs.remove(s);
        }
    }

    public boolean hasSiteID(String id) {
        return Utils.getSiteWithID(currentSessionSites, id) != null;
    }

    public boolean hasSiteIDAndTool(String sid, String tid) {
        Site s = Utils.getSiteWithID(currentSessionSites, sid);
        return s != null && s.getToolWithID(tid) != null;
    }

    public void processServerNextRequest(Context context) {
        if (heartBeat() && getUniversity() != null)
            StateManager.session.processServerNextRequest(this, context);
    }

    public void syncCookies(Context context) {
        if (heartBeat())
            StateManager.session.syncCookies(context);
    }

    public void clearCookies(Context context) {
        // Does not call heartBeat, so StateManager.session must already be set.
        StateManager.session.clearCookies(context);
    }

    public Site getBestMatchingSiteForURL(String url) {
        if(currentSessionSites == null)
            return null;

        // Returns the first cached site, in list order, whose ID appears anywhere in the URL.
        for(Site r : currentSessionSites) {
            if(url.contains(r.getId()))
                return r;
        }

        return null;
    }

    /**
     * Contains the result of the User's Jammie Schedule
     */
    private HashMap<String, String> jammieSchedule;
    public GeneralResponse<HashMap<String, String>> getJammieSchedule() {
        HashMap<String, String> jammieSchedule;
        // A fresh non-null result replaces the cache and is flagged true. Otherwise the last
        // cached value, which may be null, is returned flagged false. The maps, calendar and news
        // getters below follow the same pattern.
        if(heartBeat() && (jammieSchedule = StateManager.session.getJammieSchedule()) != null) {
            this.jammieSchedule = jammieSchedule;

            return new GeneralResponse<>(this.jammieSchedule, true);
        }

        return new GeneralResponse<>(this.jammieSchedule, false);
    }

    /**
     * Holds the UCT maps
     */
    private HashMap<String, String> uctmaps;
    public GeneralResponse<HashMap<String, String>> getUCTMaps() {
        HashMap<String, String> uctmaps;

        if(heartBeat() && (uctmaps = StateManager.session.getUCTMaps()) != null) {
            this.uctmaps = uctmaps;
            return new GeneralResponse<>(this.uctmaps, true);
        }
        return new GeneralResponse<>(this.uctmaps, false);
    }

    /**
     * Contains the Varsity News articles and the UCT Calendar
     */
    private ArrayList<VarsityNewsArticle> varsityNewsArticles;
    private String uctCalendar;
    public GeneralResponse<String>  getUCTCalendar() {
        String uctCalendar;
        if(heartBeat() && (uctCalendar = StateManager.session.getUCTCalendar()) != null) {
            this.uctCalendar = uctCalendar;
            return new GeneralResponse<>(this.uctCalendar, true);
        }

        return new GeneralResponse<>(this.uctCalendar, false);
    }

    public GeneralResponse<ArrayList<VarsityNewsArticle>> getVarsityNews() {
        ArrayList<VarsityNewsArticle> varsityNewsArticles;
        if(heartBeat() && (varsityNewsArticles = StateManager.session.getVarsityNews()) != null) {
            this.varsityNewsArticles = varsityNewsArticles;
            return new GeneralResponse<>(this.varsityNewsArticles, true);
        }

        return new GeneralResponse<>(this.varsityNewsArticles, false);
    }

    public String processResourceURL(String url) {
        if(heartBeat()) {
            return StateManager.session.processResourceURL(url);
        }

        return null;
    }

    public boolean postChatMessage(String channelID, String message) {
        if(heartBeat())
            return StateManager.session.postChatRoom(channelID, message);
        return false;
    }

    public ArrayList<ChatRoom.ChatMessage> getChatMessages(Site s, String channelID) {
        if(s == null || s.getId() == null || !heartBeat() || StateManager.session == null)
            return null;

        return StateManager.session.getChatMessages(s.getId(), channelID, Constants.NUMBER_CHAT_MESSAGES_PREVIEW_SHORT);
    }

    public Cookie getSessionCookie() {
        return heartBeat() ? StateManager.session.getSessionCookie() : null;
    }

    public TradeStoreItems getTradeStoreItems(String category, String searchTerm, String ownerLoc, String saleStatus, String order, String asc, Integer offSet, Integer limit) {
        return heartBeat() ? StateManager.session.getTradeStoreItems(category, searchTerm, ownerLoc, saleStatus, order, asc, offSet, limit) : null;
    }

    public void incSaleItem(SaleItem s) {
        if(heartBeat())
            StateManager.session.incSaleItem(s);
    }

    public boolean syncSaleItem(SaleItem s, Context c) {
        // Needs a registered push token. Without one it returns false before the sale item is
        // sent.
        return heartBeat() && lastGCMToken != null && StateManager.session.syncSaleItem(s, lastGCMToken, c, getUniversity());
    }

    /**
     * Checks/Migrates old download files to the new folder scheme
     */
    private boolean hasTransferedOldFiles;
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void checkForOldFiles() {
        File src;
        try {
            if(!AppUtils.hasExternalStorage())
                return;

            // The flag is set only after a migration has run, so until then every call scans the
            // old folder again.
            if(hasTransferedOldFiles)
                return;

            Log.d("Vula", "Checking For Old Downloads");

            //check for old folder and migrate if applicable
            src = new File(Environment.getExternalStorageDirectory() + File.separator + "Vula File Downloads" + File.separator + userCreds.getUserName());
            // Each entry in the old per-user folder is moved under a new directory built by
            // AppUtils.ensureDirExists. The path is made of "Vula", the university short name, the
            // user name and the entry's name, each cleaned with AppUtils.cleanForFileName.
            if(src.isDirectory() && src.length() != 0) {
                Log.d("Vula", "Migrating Old Downloads");
                for(File f : (src.listFiles()))
                {
                    if(f == null) continue;
                    File dest = new File(AppUtils.ensureDirExists(new File("Vula" + File.separator + AppUtils.cleanForFileName(getUniversity().getUniversityNameShort()) + File.separator + AppUtils.cleanForFileName(getUserCreds().getUserName()) + File.separator + AppUtils.cleanForFileName(f.getName())).getAbsolutePath()).getAbsolutePath());
                    dest.mkdirs();

                    // For a non-empty directory its children are moved into the new directory. A
                    // plain file is moved into a new directory named after itself.
                    if(f.isDirectory() && f.listFiles() != null && f.listFiles().length != 0) {
                        for(File g : f.listFiles()) {
                            g.renameTo(new File(dest + File.separator + g.getName()));
                        }
                    } else if(f.isFile()) {
                        f.renameTo(new File(dest + File.separator + f.getName()));
                    }

                    // The old entry is deleted after its contents are moved. Afterwards the
                    // per-user folder and the parent "Vula File Downloads" folder are deleted too.
                    f.delete();
                }

                //cleanup
                src.delete();
                src = new File(Environment.getExternalStorageDirectory() + File.separator + "Vula File Downloads");
                src.delete();

                //all done
                hasTransferedOldFiles = true;
            }
        } catch(Exception e) {
            // Any failure ends the migration quietly and leaves hasTransferedOldFiles false, so a
            // later call tries again.
            return;
        }
    }
}
