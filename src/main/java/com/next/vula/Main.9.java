package com.next.vula;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.next.vula.templates.Advert;
import com.next.vula.templates.Announcements;
import com.next.vula.templates.ChatRoom;
import com.next.vula.templates.GeneralFeedSortable;
import com.next.vula.templates.Resources;
import com.next.vula.templates.Site;
import com.next.vula.templates.ToolAPI;
import com.next.vula.templates.Unknown;
import com.next.vula.templates.VarsityNewsArticle;
import com.rennevio.vulapackage.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import org.jsoup.Jsoup;

public class Main extends Activity implements View.OnClickListener{


    private Schedular schedular;

    private GlobalManager globalManager;

    private static Thread radioThread;


    private LinearLayout mainContent;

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
            // Saved state is only written when fetching the site content succeeded.
            boolean result = globalManager.getContentForSite(site);
            if(result) {
                globalManager.saveState(Main.super.getApplicationContext());
            }
            try{
                ArrayList<RelativeLayout> panes = generatePanesFromFeedItems(getFeedItemsFromSite(site));
                // Success needs both the fetch to succeed and panes to be built; if pane
                // generation throws, the fetch result is reported with no panes.
                return new GenericResult(new GenericResult.SiteContentResponse(result && panes != null, panes, null));
            }catch (Exception e){
                return new GenericResult(new GenericResult.SiteContentResponse(result, null, null));
            }

        }

        @Override
        protected void onPostExecute(GenericResult genericResult){
            // A newer request waiting in the scheduler, or cancellation, makes this result stale;
            // returning here leaves the screen to the newer task instead of painting over it.
            synchronized (schedular) {
                if (schedular.hasNext() || isCancelled()) return;
            }
            if (genericResult.getSiteContentResponse().getPanes() != null){
                GenericResult.SiteContentResponse siteContentResponse = (GenericResult.SiteContentResponse) genericResult.getSiteContentResponse();
                initiatePaneDisplay(siteContentResponse);
            }

            // The second flag is true when loading failed, so a failed fetch is still reported
            // even when panes were shown.
            setLoadingStatus(false, !((GenericResult.SiteContentResponse) genericResult.getSiteContentResponse()).getResult());
        }
    }

    private class LoadHome extends AsyncTask<Void, Void, GenericResult>{
        @Override
        protected void onPostExecute(GenericResult genericResult){

            // Same staleness check as the other loaders: if another request is queued or this task
            // was cancelled, the home screen is not drawn.
            synchronized (schedular) {
                if (schedular.hasNext() || isCancelled()) return;
            }
            resetMainContentConditions();
            setTitle("Hello " + globalManager.getUserProfile().getFirstName(), false);

            applyWeatherBanner();
            applyBanner();
            applyAdvert();
            applyGreetingPopup();
            setThumbButton(true);
            deselectAllTabs();
            globalManager.setPersistantSelection(new PersistantSelection(AppConstants.MENU_FEATURE.NONE));

            setLoadingStatus(false, false);
        }

        @Override
        protected GenericResult doInBackground(Void... params) {
            return null;
        }
    }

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
                // Panes are only built for announcements; without a fetched tool the site's cached
                // announcements are used instead.
                if (tool.getToolStringID() != null && tool.getToolStringID().equals(Announcements.TOOL_STRING_ID))
                    panes = generatePanesFromFeedItems(new ArrayList<GeneralFeedSortable>(
                     tooling == null ? site.getAnnouncements() : ((Announcements)tooling).getAnnouncements()));
                GenericResult.SiteContentResponse siteContentResponse = new GenericResult.SiteContentResponse(
                    tooling != null && tool != null,
                    panes,
                    tooling
                );
                GenericResult genericResult = new GenericResult(siteContentResponse);
                return genericResult;
            }catch (Exception e){
                e.printStackTrace();
            }
            return new GenericResult(new GenericResult.SiteContentResponse(false, null, null));
        }

        @Override
        protected void onPostExecute(GenericResult genericResult){

            // Skip the result entirely when a newer request is queued or the task was cancelled,
            // so only the latest selection reaches the screen.
            synchronized (schedular) {
                if (schedular.hasNext() || isCancelled()) return;
            }
            GenericResult.SiteContentResponse siteContentResponse = (GenericResult.SiteContentResponse) genericResult.getSiteContentResponse();
            if (siteContentResponse.getPanes() != null){
                initiatePaneDisplay(siteContentResponse);

            } else if (tool != null && site != null && tool.getToolStringID() != null && tool.getToolStringID().equals(Resources.TOOL_STRING_ID)){
                // When the fetch returned nothing, the site's cached resources are shown in its
                // place.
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
                // Falls back to the site's cached chat room when nothing was fetched.
                if (siteContentResponse.getTool() == null){
                    siteContentResponse.setTool(site.getChatRoom());
                }
                ChatRoom chatRoom = (ChatRoom)siteContentResponse.getTool();
                long latestMessageFound = -1;
                String mostRecentChannelFound = null;

                // Pick the channel holding the most recent message
                if (chatRoom != null && chatRoom.getChatRoomDetails() != null && chatRoom.getChatRoomDetails().keySet().size() > 0){
                    // The first key is the default, so a channel is still chosen when no channel
                    // has any messages.
                    mostRecentChannelFound = chatRoom.getChatRoomDetails().keySet().iterator().next();

                    for (String key: chatRoom.getChatRoomDetails().keySet()){
                        // Only the first message of each channel is compared, so it is taken as
                        // that channel's newest.
                        if (chatRoom.getMessages(key).size() >= 1 && chatRoom.getMessages(key).get(0).getMessageDate() > latestMessageFound){
                            latestMessageFound = chatRoom.getMessages(key).get(0).getMessageDate();
                            mostRecentChannelFound = key;
                        }
                    }

                }
                // The site's preferred channel wins only if this chat room actually contains it;
                // otherwise the channel with the most recent message is used.
                String preferredkey = site.getPreferredChatChannel() != null && chatRoom != null
                        && chatRoom.getChatRoomDetails() != null && chatRoom.getChatRoomDetails().keySet().size() != 0 && chatRoom.getChatRoomDetails().keySet().contains(site.getPreferredChatChannel()) ? site.getPreferredChatChannel() : mostRecentChannelFound;
                new LoadChatRoom(chatRoom, preferredkey, !siteContentResponse.getResult(), 0, true).execute();
            } else if (siteContentResponse.getTool() instanceof Unknown){
                WebView webView = getMainWebview(true);
                webView.loadUrl(((Unknown)(siteContentResponse.getTool())).getUrl());
                // The web view starts hidden and is added with 15 dp side padding.
                webView.setVisibility(View.GONE);
                RelativeLayout back = new RelativeLayout(Main.this);
                back.setPadding(pixelConvert(15), 0, pixelConvert(15), 0);
                back.addView(webView);
                mainContent.addView(back);
            }
            // Chat rooms and unknown tools are left out here, so this method does not clear the
            // loading status for them.
            if (!(siteContentResponse.getTool() instanceof Unknown) && (tool == null || tool.getToolStringID() == null || !tool.getToolStringID().equals(ChatRoom.TOOL_STRING_ID)))
                setLoadingStatus(false, !siteContentResponse.getResult());
        }
    }

    private class DeleteFolder{
        RelativeLayout folderPanel;

        public DeleteFolder(RelativeLayout folderPanel){
            this.folderPanel = folderPanel;
        }
    }

    private class FileUIMenu{
        File file;
        RelativeLayout folderPanel, filePanel;

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }

        public RelativeLayout getFolderPanel(){
            return folderPanel;
        }
        public RelativeLayout getFilePanel(){
            return filePanel;
        }
        public FileUIMenu(File file, RelativeLayout folderPanel, RelativeLayout filePanel){
            this.file = file;
            this.folderPanel = folderPanel;
            this.filePanel = filePanel;
        }

    }

    private class FolderUI{
        ArrayList<RelativeLayout> pannels = new ArrayList<>();
        String folderName;
        boolean isOpen = false;

        public String getFolderName(){
            return folderName;
        }
        public ArrayList<RelativeLayout> getPannels(){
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

        public void insertFileUI(RelativeLayout ui){
            pannels.add(ui);
        }
    }

    private class FileUI{
        File file;

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }

        public FileUI(File file){
            this.file = file;
        }
    }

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

        public void setOriginalResources(Resources.Folder folder) {
            this.originalResources = folder;
        }

        public ArrayList<RelativeLayout> getResourceViews() {
            return resourceViews;
        }

        public int getDepth() {
            return depth;
        }

        public ClosableResourceFolder(ArrayList<RelativeLayout> resourceViews, Resources.Folder resources, int depth){
            this.resourceViews = resourceViews;
            this.originalResources = resources;
            this.depth = depth;
        }
    }

    private class VarsityNewsContainer{
        ArrayList<VarsityNewsArticle> articles;
        Integer currentIndex;

        public VarsityNewsContainer(ArrayList<VarsityNewsArticle> articles, Integer currentIndex){
            this.articles = articles;
            this.currentIndex = currentIndex;
        }

        /**
         * Assumes a non-empty list; next() and prev() wrap around at the ends, while these checks
         * report the true list edges.
         */
        public boolean hasNext(){
            return currentIndex != articles.size() - 1;
        }

        public boolean hasPrevious(){
            return currentIndex != 0;
        }

        /**
         * Stepping past the last article wraps to index 0; with 3 articles, index 2 goes to 0.
         */
        public VarsityNewsArticle next(){
            ++currentIndex;
            if (currentIndex == articles.size())
                currentIndex = 0;
            return articles.get(currentIndex);
        }

        /**
         * Stepping before the first article wraps to the last one.
         */
        public VarsityNewsArticle prev(){
            --currentIndex;
            if (currentIndex < 0)
                currentIndex = articles.size() - 1;
            return articles.get(currentIndex);
        }
    }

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
     * Syncs a reminder for one feed item to the notification server while keeping the local
     * notification event store in step with the result.
     */
    private class SetReminder extends AsyncTask<Void, Void, Boolean>{
        GeneralFeedSortable feedItem;
        Long epoch, epochBefore;

        public SetReminder(Long epoch, GeneralFeedSortable feedItem){
            this.epoch = epoch;
            this.feedItem = feedItem;
        }


        /**
         * Offers a retry with the same epoch and item; does nothing when globalManager is null,
         * and any failure while showing the dialog is swallowed.
         */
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
         * Finds the feed pane whose GeneralFeedItemParent tag has the same item ID and returns its
         * remind-me button, or null if none matches or the lookup throws.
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
         * Matches children tagged directly with a GeneralFeedSortable, unlike getReminderButton,
         * and stops at the first pane with the same item ID.
         */
        private void setBellStatus(boolean status){
            for (int  x = 0; x < mainContent.getChildCount(); x ++){
                if (mainContent.getChildAt(x).getTag() instanceof GeneralFeedSortable && ((GeneralFeedSortable)mainContent.getChildAt(x).getTag()).getID().equals(feedItem.getID())){
                    mainContent.getChildAt(x).findViewById(R.id.reminderBell).setVisibility(status ? View.VISIBLE: View.GONE);
                    return;
                }
            }
        }

        /**
         * Before the request is sent, the old epoch is kept for rollback and a placeholder event
         * with epoch 0 is stored, so the button and bell show a pending reminder at once.
         */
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
                // The item content is HTML; Jsoup extracts its text and runs of whitespace
                // collapse to single spaces.
                String message = Jsoup.parse(feedItem.getItemContent()).text().replaceAll("\\s+", " ");
                String notificationTitle = globalManager.getUserProfile().getFirstName() + " Don't Forget: " + title;
                String token = FirebaseInstanceId.getInstance().getToken();

                HashMap<String, String> notificationBody = new HashMap<>();
                notificationBody.put("token", token);
                notificationBody.put("locStudent", globalManager.getUniversity().getUniversityNameShort() + "-" + globalManager.getUserCreds().getUserName());
                // Title and message are cut to their first 999 characters plus "..." once they
                // exceed 1000, giving at most 1002 characters each.
                notificationBody.put("title", notificationTitle.length() > 1000 ? notificationTitle.substring(0, 999) + "..." : notificationTitle);
                notificationBody.put("message", message.length() > 1000 ? message.substring(0, 999) + "..." : message);
                notificationBody.put("siteID", globalManager.getPersistantSelection().getSiteID());
                notificationBody.put("siteToolID", globalManager.getPersistantSelection().getToolID());
                notificationBody.put("itemID", feedItem.getID());
                notificationBody.put("url", null);
                // The issue time goes out in whole seconds, cast to int, so an epoch of
                // 1700000000123 ms is sent as "1700000000".
                notificationBody.put("issue", (int) (epoch / 1000) + "");    //time in epoch from which the notification should be used
                notificationBody.put("expire", null);
                notificationBody.put("purpose", "reminder");
                Gson gson = new Gson();
                jsontoSend = gson.toJson(notificationBody);
            }catch (Exception e){
                e.printStackTrace();
            }
            // If building the JSON threw, jsontoSend is still null and is passed on as such.
            return globalManager.sendJsonToServer("https://notifications.example/api/v2/notifications/create", jsontoSend);

        }

        /**
         * The placeholder from onPreExecute is always removed first; what replaces it depends on
         * whether the server accepted the reminder.
         */
        @Override
        protected void onPostExecute(Boolean result){
            globalManager.deleteNotificationEvent(feedItem.getID());
            if (result){
                // A successful reminder is only kept locally if its time is still in the future; a
                // past time leaves no stored event.
                if (System.currentTimeMillis() < epoch)
                    globalManager.insertNotificationEvent(feedItem.getID(), epoch);
                setBellStatus(epoch == -1? false: true);
            }
            else if (!result){
                // On failure the previous reminder, if there was one, is put back, so a failed
                // change never loses an existing reminder.
                if (epochBefore != null){
                    globalManager.insertNotificationEvent(feedItem.getID(), epochBefore);
                }
                setBellStatus(epochBefore == null ? false: true);
                promptReSetReminder();
            }

            // Reads back whatever event is now stored, so the button text matches the outcome of
            // the branches above.
            setReminderButtonStatus(getReminderButton(), globalManager.getNotificationEventEpoch(feedItem.getID()));   //reminder text
        }
    }

    private class AddPopper{
        Advert advert;

        public Advert getAdvert(){
            return advert;
        }

        public AddPopper(Advert advert){
            this.advert = advert;
        }
    }

    private class LinkTag{
        String url;

        public String getUrl(){
            return url;
        }
        public LinkTag(String url){
            this.url = url;
        }
    }


    private class ContactNumber{
        String contactName, contactNumber;

        public String getContactName(){
            return contactName;
        }

        public String getContactNumber(){
            return contactNumber;
        }
        public ContactNumber(String contactName, String contactNumber){
            this.contactName = contactName;
            this.contactNumber = contactNumber;
        }
    }
}
