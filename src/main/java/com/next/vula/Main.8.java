package com.next.vula;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.next.vula.templates.ChatRoom;
import com.next.vula.templates.GeneralResponse;
import com.next.vula.templates.Site;
import com.next.vula.templates.VarsityNewsArticle;
import com.rennevio.vulapackage.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import org.jsoup.Jsoup;

/**
 * Activity that fills mainContent with the results of background loads (news, schedules, maps,
 * calendar, chat) and acts as the click listener for the views it inflates; navigation state
 * travels in view tags.
 */
public class Main extends Activity implements View.OnClickListener{

    /**
     * Cursor over a fixed article list shared by the Next and Previous buttons through their tags,
     * so both buttons move the same index.
     */
    private class VarsityNewsContainer {
        ArrayList<VarsityNewsArticle> articles;
        Integer currentIndex;

        public VarsityNewsContainer(ArrayList<VarsityNewsArticle> articles, Integer currentIndex) {
            this.articles = articles;
            this.currentIndex = currentIndex;
        }

        public boolean hasNext() {
            // On an empty list this is true for index 0, yet next() would then call get(0) on an
            // empty list.
            return currentIndex != articles.size() - 1;
        }

        public boolean hasPrevious() {
            return currentIndex != 0;
        }

        //Wraps around to the first article
        public VarsityNewsArticle next() {
            // The index is an Integer, so each step boxes a new value; comparisons below use ==
            // against int and so unbox, which keeps them numeric.
            currentIndex = currentIndex + 1;
            // With 3 articles the index goes 0, 1, 2 and then back to 0 here.
            if (currentIndex == articles.size())
                currentIndex = 0;
            return articles.get(currentIndex);
        }

        //Wraps around to the last article
        public VarsityNewsArticle prev() {
            currentIndex = currentIndex - 1;
            // With 3 articles, stepping back from 0 gives -1 and lands on index 2.
            if (currentIndex < 0)
                currentIndex = articles.size() - 1;
            return articles.get(currentIndex);
        }
    }

    /**
     * Every loader follows the same pattern: it fetches off the UI thread, then discards the
     * result in onPostExecute if the schedular holds a newer request or the task was cancelled.
     */
    private class LoadVarsityNews extends AsyncTask<Void, Void, GenericResult> {
        @Override
        protected GenericResult doInBackground(Void... v) {
            // When globalManager is missing this returns null, and onPostExecute then dereferences
            // result without checking it.
            if (globalManager == null)
                return null;
            return new GenericResult<>(globalManager.getVarsityNews());
        }

        @Override
        protected void onPostExecute(GenericResult result) {
            //Drop the result if another request is queued or this one was cancelled
            synchronized (schedular) {
                // The check runs under the schedular lock, so it reads a consistent queue state
                // against the code that enqueues requests.
                if (schedular.hasNext() || isCancelled())
                    return;
            }
            GeneralResponse response = result.getGenericResponse();
            if (response.getItem() != null) {
                RelativeLayout newsLayout = (RelativeLayout) LayoutInflater.from(Main.this).inflate(varsityNewsLayout, null, false);
                mainContent.addView(newsLayout);
                // The first article is shown right away; the container starts at index 0 to match
                // it.
                loadArticleIndex((VarsityNewsArticle) ((ArrayList) response.getItem()).get(0), false, true);
                // The response item is assumed to be an ArrayList of VarsityNewsArticle and to
                // hold at least one element, because get(0) above throws on an empty list.
                VarsityNewsContainer container = new VarsityNewsContainer((ArrayList) response.getItem(), 0);
                newsLayout.findViewById(R.id.NextArticleButton).setOnClickListener(Main.this);
                // Both buttons carry the same container instance, so the shared index stays in
                // step.
                newsLayout.findViewById(R.id.NextArticleButton).setTag(container);
                newsLayout.findViewById(R.id.PreviousArticleButton).setOnClickListener(Main.this);
                newsLayout.findViewById(R.id.PreviousArticleButton).setTag(container);
            }
            // The second argument is the negated request result, so a failed request turns on the
            // error indication even when an item was returned.
            setLoadingStatus(false, !response.getRequestResult());
        }
    }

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
                // Keys are sorted so the rows keep a stable order; i % 2 alternates the row
                // shading.
                ArrayList keys = new ArrayList<>(((HashMap) response.getItem()).keySet());
                Collections.sort(keys);
                for (int i = 0; i < keys.size(); i++) {
                    try {
                        String key = (String) keys.get(i);
                        //Keys hold the title and subtitle separated by ';'
                        String[] parts = key.split(";");
                        // A key without a ';' throws on parts[1]; the catch skips that row and the
                        // others still load.
                        createAndInsertServerPDF(parts[0].trim(), parts[1].trim(),
                                (String) ((HashMap) response.getItem()).get(key), "Jammie Schedule", i % 2 == 1);
                    } catch (Exception e) {}
                }
            }
            setLoadingStatus(false, !response.getRequestResult());
        }
    }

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

    private class LoadUCTCalendar extends AsyncTask<Void, Void, GenericResult> {
        @Override
        protected GenericResult doInBackground(Void... v) {
            // Unlike the other loaders, this one has no null check on globalManager.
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
                // The asset base URL lets the relative bootstrap stylesheet load from the app's
                // assets; the server HTML is wrapped in a margin div.
                webView.loadDataWithBaseURL("file:///android_asset/",
                        "<head><link href=\"css/bootstrap.min.css\" rel=\"stylesheet\"></head><div style=\"margin-top:20px;margin-bottom:20px;margin-left:20px;margin-right:20px;\"> <style>h3 {text-align:center} </style>"
                        + (String) response.getItem() + "</div>", "text/html", "UTF-8", null);
                mainContent.addView(webView);
            }
            setLoadingStatus(false, !response.getRequestResult());
        }
    }

    /**
     * Inflates chat tiles off the UI thread for one page of 40 messages, then fills them in and
     * inserts them on the UI thread.
     */
    private class LoadChatRoom extends AsyncTask<Void, Void, ArrayList<RelativeLayout>> {
        ChatRoom chatroom;
        String chatroomID;
        Boolean indicateError;
        //Paging
        int upper_limit;
        int lower_limit;
        int page;

        public void loadChatWrapper(){
            if (chatroom == null)
                return;
            if (findViewById(R.id.ChatBoxWrapper).getVisibility() == View.GONE)
                fadeAnimation(findViewById(R.id.ChatBoxWrapper), 0.0f, 1.0f, 400, 1200, false, false, null);
            findViewById(R.id.ChatBoxWrapper).setVisibility(View.VISIBLE);
            ((EditText)findViewById(R.id.ChatText)).setText("");

            // The channel switch only appears when the room has more than one channel.
            if (chatroom != null && chatroom.getChatRoomDetails().size() > 1){
                findViewById(R.id.ChatBoxSwitch).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.ChatBoxSwitch).setVisibility(View.GONE);
            }
            //Listeners and Tags
            findViewById(R.id.ChatSendButton).setTag(new ChatContainer(chatroom, chatroomID));
            findViewById(R.id.ChatSendButton).setOnClickListener(Main.this);
            // This dereferences chatroom without a null check; the guard on the first line of this
            // method returns early when it is null.
            findViewById(R.id.ChatBoxSwitch).setTag(new ChatChannelSelection(chatroom.getChatRoomDetails()));
            findViewById(R.id.ChatBoxSwitch).setOnClickListener(Main.this);

            if (chatroom!= null && chatroom.getChatRoomDetails() != null && chatroom.getChatRoomDetails().size() > 1) {
                if (chatroom.getChatRoomDetails().containsKey(chatroomID))
                    setTitle(chatroom.getChatRoomDetails().get(chatroomID).length() == 0 ? "Chat Room" : chatroom.getChatRoomDetails().get(chatroomID), true);
            }
        }

        /**
         * When toLoadUI is null, the chat box is not set up, the message map is not reset, and no
         * loading status is reported. When it is non-null, its value is passed on as the error
         * flag.
         */
        public LoadChatRoom(ChatRoom chatroom, String chatroomID, Boolean toLoadUI, int page, boolean disableContentTransition) {
            if (disableContentTransition)
                mainContent.setLayoutTransition(null);
            this.chatroom = chatroom;
            this.chatroomID = chatroomID;
            this.indicateError = toLoadUI;
            this.page = page;
            // For page 2, messages 80 to 119 are shown.
            lower_limit = page * 40;
            upper_limit = lower_limit + 40;
            if (toLoadUI != null) {
                loadChatWrapper();
                // Each UI load resets the map of messages already shown, so that no tile is
                // skipped as a duplicate.
                chatBoxUIMessages = new HashMap<>();
            }
        }

        @Override
        protected ArrayList<RelativeLayout> doInBackground(Void... v) {
            if (chatroom == null || chatroomID == null){
                return null;
            }else{
                ArrayList<RelativeLayout> inflatedChatTiles = new ArrayList<>();
                LayoutInflater inflater = LayoutInflater.from(Main.this);
                // At most 40 tiles are inflated. Counting begins at 0, not lower_limit, so a later
                // page gets as many tiles as the first page, which is enough for its 40 slots.
                for (int i = 0; i < chatroom.getMessages(chatroomID).size() && i < 40; i++) {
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
                // Tiles go after the radio banner when radio is running, and one slot further down
                // when an error view sits at the top.
                if (radioThread == null)
                    initialIndex = 0;
                else
                    initialIndex = mainContent.indexOfChild(mainContent.findViewById(R.id.PotentialRadioBanner)) + 1;
                if (errorOccured && radioThread == null)
                    ++initialIndex;
                int i = 0;
                for (int j = lower_limit; j < upper_limit && j < chatroom.getMessages(chatroomID).size(); j++) {
                    try {
                        ChatRoom.ChatMessage message = chatroom.getMessages(chatroomID).get(j);
                        // Running out of tiles throws here; the catch skips that message silently.
                        RelativeLayout tile = fetchedChatMessages.get(i++);
                        populateChatTile(tile, message.getOwnerDisplayId(), message.getOwnerDisplayName(), message.getBody(),
                                message.getMessageDate(), message.getId(), j == chatroom.getMessages(chatroomID).size() - 1);
                        fadeAnimation(tile.findViewById(R.id.ChatBoxWrapper), 0.0f,
                                1.0f, 400, new Random().nextInt(400) + 300, true, true, null);
                        // A message already on screen is not added a second time, but its map
                        // entry is still refreshed.
                        if (!chatBoxUIMessages.containsKey(message.getId())) {
                            // Inserting each tile at the same index puts later messages above
                            // earlier ones.
                            mainContent.addView(tile, initialIndex);
                        }
                        chatBoxUIMessages.put(message.getId(), message);
                    } catch (Exception e) {}
                }
                // A "Tap for More" banner is added only when messages remain beyond this page; it
                // carries the next page number in its tag.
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
            // Room monitoring restarts even when the room is empty, so new messages can still
            // arrive.
            monitorChatRoom(getSelectedSite(), chatroomID);
        }
    }
    
    private class ChatChannelSelection {
        HashMap<String, String> chatRoomDetails;

        public HashMap<String, String> getChatRoomDetails() {
            return chatRoomDetails;
        }

        public ChatChannelSelection(HashMap<String, String> chatRoomDetails) {
            this.chatRoomDetails = chatRoomDetails;
        }
        
    }
    private class ChatRoomPage {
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

        public ChatRoomPage(ChatRoom chatroom, String chatRoomID, int page) {
            this.chatroom = chatroom;
            this.chatRoomID = chatRoomID;
            this.page = page;
        }
    }
    private class ChatContainer {
        ChatRoom chatroom;
        String chatroomID;

        public ChatRoom getChatroom() {
            return chatroom;
        }

        public String getChatroomID() {
            return chatroomID;
        }

        public ChatContainer(ChatRoom chatroom, String chatroomID) {
            this.chatroom = chatroom;
            this.chatroomID = chatroomID;
        }
    }


    /**
     * Polls for new chat messages and appends any not yet shown; messages stay keyed by id in
     * chatBoxUIMessages.
     */
    public class UpdateChatroom extends AsyncTask<Void, Void, ArrayList<ChatRoom.ChatMessage>> {
        Site site;
        String chatID;
        private void updateChatTimes(){
            for (int i = 0; i < mainContent.getChildCount(); i++) {
                try {
                    // Children whose tag is not a message id throw here or find no message; the
                    // catch skips them.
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
                // This walks at most the first 40 results, from the last back to the first, so the
                // views are appended in that reverse order.
                for (int i = Math.min(39, result.size() - 1); i >= 0; i--) {
                    ChatRoom.ChatMessage chatMessage = result.get(i);
                    if (!chatBoxUIMessages.containsKey(chatMessage.getId())) {
                        boolean addedEmptyBanner = false;

                        // The first new message replaces the empty-room placeholder, and that tile
                        // is flagged by the last argument.
                        if (mainContent.findViewById(R.id.EmptyContainer) != null) {
                            addedEmptyBanner = true;
                            mainContent.removeView(mainContent.findViewById(R.id.EmptyContainer));
                        }
                        RelativeLayout inflatedChatMessage = (RelativeLayout) LayoutInflater.from(Main.this).inflate(chatMessageLayout, null, false);
                        inflatedChatMessage = populateChatTile(inflatedChatMessage, chatMessage.getOwnerDisplayId(), chatMessage.getOwnerDisplayName(),
                                chatMessage.getBody(), chatMessage.getMessageDate(), chatMessage.getId(), addedEmptyBanner);
                        mainContent.addView(inflatedChatMessage);
                        chatBoxUIMessages.put(chatMessage.getId(), chatMessage);
                        // The site's message list is also extended, so a later page load sees the
                        // new message.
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
            // Timestamps are refreshed on every poll, even when nothing new came in.
            updateChatTimes();
        }
    }
    private class PostChat extends AsyncTask<Void, Void, Boolean> {
        ChatContainer chatContainer;
        String text;
        public PostChat(ChatContainer chatContainer) {
            this.chatContainer = chatContainer;
        }

        @Override
        protected void onPreExecute(){
            text = ((EditText)findViewById(R.id.ChatText)).getText().toString();
            // Parsing with Jsoup and taking the text keeps only the visible text, so any markup
            // typed by the user is stripped.
            text = Jsoup.parse(text).text();
            //Prevent editing while sending
            findViewById(R.id.ChatSendButton).setEnabled(false);
            ((EditText)findViewById(R.id.ChatText)).setClickable(false);
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            // Empty text is reported as failure without a network call, and the failure dialog
            // below is then skipped.
            if (text.length() == 0)
                return false;
            else
                return globalManager.postChatMessage(chatContainer.getChatroomID(), text);
        }
        @Override
        protected void onPostExecute(Boolean postSuccess) {
            findViewById(R.id.ChatSendButton).setEnabled(true);
            findViewById(R.id.ChatText).setClickable(true);
            // A null postSuccess would throw here when it is unboxed.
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
                                // A retry rereads the text field, which still holds the unsent
                                // text because it is cleared only on success.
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

    //UI
    private int varsityNewsLayout;
    private int chatMessageLayout;
    private int whiteColor;
    private int chatBoxColor;

    private boolean errorOccured;
    /**
     * Static, so radio state outlives any single activity instance; a non-null value is taken to
     * mean the radio banner is present.
     */
    private static Thread radioThread;

    private Analytics analytics;
    private GlobalManager globalManager;
    private Schedular schedular;
    private HashMap<String, ChatRoom.ChatMessage> chatBoxUIMessages;

    private LinearLayout mainContent;

}
