package com.next.vula;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.next.vula.templates.Announcements;
import com.next.vula.templates.Assignments;
import com.next.vula.templates.Calendar;
import com.next.vula.templates.GeneralFeedSortable;
import com.next.vula.templates.GenericAttachment;
import com.next.vula.templates.Site;
import com.rennevio.vulapackage.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.Period;
import org.jsoup.Jsoup;

//MAIN CLASS
public class Main extends Activity implements View.OnClickListener {

    //Layout variables
    private LinearLayout mainContent;

    //Colors
    private int assignmentTabColor;
    private int announcementTabColor;
    private int calendarTabColor;

    //View Layout Resources
    private int generalItemLayout;
    private int generalGoogleAdvertLayout;
    private int generalItemSeperatorLayout;
    private int generalItemExpandedLayout;
    private int generalItemAttachmentLayout;
    private int generalGoogleAdvertMainLayout;
    private int emptyLayout;


    //BACK-END
    private GlobalManager globalManager = null;
    private Analytics analytics = null;

    private class GeneralFeedItemParent{
        private View viewToRemove = null;
        private GeneralFeedSortable feedItem;
        public View getViewToRemove(){return this.viewToRemove;}
        public GeneralFeedSortable getFeedItem(){return this.feedItem;}

        public GeneralFeedItemParent(View child,GeneralFeedSortable feedItem){this.viewToRemove = child; this.feedItem = feedItem;}
    }

    private class RemindMeButtonContainer{
        GeneralFeedSortable item = null;
        public GeneralFeedSortable getItem(){return this.item;}

        public RemindMeButtonContainer(GeneralFeedSortable item){this.item = item;}
    }

    private void createGoogleAdBanner(final boolean isType){
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            float dpWidth = displayMetrics.widthPixels / displayMetrics.density;


            if (!isType) {
                final RelativeLayout inflatedLayout = (RelativeLayout) LayoutInflater.from(this).inflate(generalGoogleAdvertLayout, null, false);
                final AdView ad = new AdView(this);
                // The width is in dp: screen width less 9, capped at 1191. On a 360 dp screen that
                // gives 351 x 80. The large banner below uses 42 and 1158 to fit its wider
                // container.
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
                        // A failed small ad hides its whole container, leaving no empty gap in the
                        // feed.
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
                        // The large banner is used as the main screen's content, so when it fails,
                        // the empty-state message takes its place.
                        showEmptyMessage("Let's Get Started","Swipe right for more");
                    }
                });
                ad.loadAd(adRequest);
                ((LinearLayout) inflatedLayout.findViewById(R.id.AdContainer)).addView(ad);
                mainContent.addView(inflatedLayout);
            }
            // globalManager is not null-checked here. Any exception from this call or from loading
            // the ad is swallowed by the catch, so the feed goes on without an ad.
            if (analytics != null)
                analytics.postAnalyticTag(globalManager.getUniversity(), ("Displayed Advert - " + (isType ? "Large Banner" : "Small Banner")), true);


        }catch(Exception e){
            //No advert available
        }
    }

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

        // The bell shows whether a reminder exists for this ID at the time the view is built.
        // shrinkFeedItem refreshes it later.
        inflatedLayout.findViewById(R.id.reminderBell).setVisibility(globalManager.hasNotificationForGeneralItemWithID(feedItemID) ? View.VISIBLE : View.GONE);

        // tabColour is a color resource ID, not a color. Passing 0 from getGeneralFeedItemColour
        // for an unknown type makes getColor throw.
        inflatedLayout.findViewById(R.id.itemTab).setBackgroundColor(getResources().getColor(tabColour));
        inflatedLayout.setTag(tag);

        inflatedLayout.setOnClickListener(this);

        return inflatedLayout;
    }

    private ArrayList<GeneralFeedSortable> getFeedItemsFromSite(Site siteToParse) { //returns a list of GeneralFeedSortable objects from a specified site
        // A null site returns null, not an empty list. Callers have to check before sorting or
        // looping.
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

    private ArrayList<RelativeLayout> generatePanesFromFeedItems(ArrayList<GeneralFeedSortable> feedItemsToGenPanesFor) {
        // This sorts the caller's list in place before building panes. loadPanes depends on that
        // order for its headers.
        if (feedItemsToGenPanesFor == null)
            return null;

        ArrayList<RelativeLayout> panes = new ArrayList<>();

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        //LOOP THROUGH AND ADD ALL SITES
        Utils.sortGeneralFeedItems(feedItemsToGenPanesFor); //Sort items

        for (GeneralFeedSortable generalFeedItem : feedItemsToGenPanesFor) { //basic loop through the sites
            try {
                // An item whose fields throw, such as a null epoch unboxed into Date, is dropped
                // quietly from the pane list. It is not shown.
                panes.add(createGeneralFeedItem(generalFeedItem.getID(),generalFeedItem.getItemTitle(), sdf.format((new Date(generalFeedItem.getItemEpoch()))), generalFeedItem.getItemContent(), getGeneralFeedItemColour(generalFeedItem), generalFeedItem, generalFeedItem.getItemHasAttachment()));
            } catch (Exception e) {
                //No Date or it is unavailable (error thrown)
            }
        }

        return panes;
    }

    private boolean addSeperator(String title, boolean added) {
        // This returns true even when nothing is added, so the caller's flag is set after the
        // first call and each header appears at most once per loadPanes.
        if (!added && title != null) {
            RelativeLayout seperator = (RelativeLayout) LayoutInflater.from(this).inflate(generalItemSeperatorLayout, null, false);
            ((TextView) seperator.findViewById(R.id.SeperatorText)).setText(title);
            mainContent.addView(seperator);
            // After every header, a small ad is placed, if the server response enables it.
            if(globalManager.getServerNextResponse().admob_small_enabled)
                createGoogleAdBanner(false);//Display Small Advert
        }
        return true;
    }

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

    private void loadPanes(ArrayList<RelativeLayout> panes) {

        boolean oneYear = false;
        boolean sixMonth = false;
        boolean oneMonth = false;
        boolean twoWeeks = false;
        // This starts true, so no "One Week Ago" header is ever shown. Items aged 8 to 14 days
        // fall under the previous header instead.
        boolean oneWeek = true;
        boolean recents = false;
        boolean upcoming = false;

        for (int i = 0; i < panes.size(); i++) {

            try {
                GeneralFeedSortable tag = (GeneralFeedSortable) panes.get(i).getTag();
                Interval interval = new Interval(new DateTime(tag.getItemEpoch()), new DateTime());
                Duration duration = interval.toDuration();
                // Joda counts only whole elapsed days, so the +1 puts any item older than now,
                // even by seconds, at 1 or more and under the "Recent" header. An item only half a
                // day old counts as 1.
                int daysBetween = duration.toStandardDays().getDays() + 1;

                // Panes arrive newest first, so each header is shown once, at the first item that
                // crosses its age. Setting every younger flag to true stops headers for newer ages
                // from showing below an older group.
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
                // A future epoch gives 0 or less and gets no header. A null tag or epoch throws
                // and lands in the catch, where those items go under "Upcoming Events".
                if (daysBetween > 0) {
                    recents = addSeperator("Recent", recents);

                }

            } catch (Exception e) { //NoDate Post - Upcoming Upload Date
                upcoming = addSeperator("Upcoming Events", upcoming);
            }

            if (panes.get(i) != null) {
                mainContent.addView(panes.get(i));
                fadeAnimation(panes.get(i).findViewById(R.id.itemDescription), 0, 1f, 500, new Random().nextInt(400)+100, true,true,null);
                fadeAnimation(panes.get(i).findViewById(R.id.itemHeading), 0, 1f, 500, new Random().nextInt(400)+100, true,true,null);
            }
        }
        // When the list is empty, a hint is shown in its place. A null list would already have
        // thrown in the loop above.
        if (panes.size() == 0) {
            showEmptyMessage("Looks Clear For Now","Swipe left for more");
        }
    }

    /**
     * A null message or sub-message hides its line, not leaving it blank. The view is added to the
     * feed and also returned.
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

    private void shrinkFeedItem(View expandedItemView) {
        try {
            for (int i = 0; i < mainContent.getChildCount(); i++) {
                if (mainContent.getChildAt(i) == expandedItemView) {
                    mainContent.removeViewAt(i);
                    // After removeViewAt, index i holds the view that came right after the
                    // expanded one. That is the collapsed original hidden by expandFeedItem, so it
                    // is shown again and its bell is refreshed in case a reminder changed.
                    mainContent.getChildAt(i).setVisibility(View.VISIBLE);
                    mainContent.getChildAt(i).findViewById(R.id.reminderBell).setVisibility(globalManager.hasNotificationForGeneralItemWithID(((GeneralFeedSortable)mainContent.getChildAt(i).getTag()).getID()) ? View.VISIBLE : View.GONE);
                    break;
                }
            }
        }catch(Exception e){
            //Error Shrinking Feed Item
        }

    }

    private void expandFeedItem(GeneralFeedSortable generalFeedSortable) {

        //COLLECT THE CONTENT AND DATE OF THE ITEM
        String contentMessage = generalFeedSortable.getItemContent() == null ? "" : generalFeedSortable.getItemContent();
        // The date is shown in the device's default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy 'at' HH:mmaaa");
        String date = dateFormat.format(new Date(generalFeedSortable.getItemEpoch()));

        //APPEND OTHER RELATED INFORMATION
        if (generalFeedSortable instanceof Announcements.Announcement) {
            date += "\n" + ((Announcements.Announcement) generalFeedSortable).getCreatedByDisplayName();
        } else if (generalFeedSortable instanceof Assignments.Assignment) {
            // The submit hint shows only while the due epoch is still in the future.
            date += "\nAssignment Status: " + ((Assignments.Assignment) generalFeedSortable).getStatus() + ((generalFeedSortable.getItemEpoch() > System.currentTimeMillis()) ? " | Please Submit Online" : "");
        } else if (generalFeedSortable instanceof Calendar.CalendarItem) {
            Calendar.CalendarItem item = ((Calendar.CalendarItem) generalFeedSortable);
            String tail = "";
            Long duration = item.getDuration();
            if (duration != null && duration != 0) {
                // The extra 1000 ms pushes a value just under a whole minute up to it, so 3599000
                // ms becomes 1 Hour, not 59 Minutes. Days are not shown, so a 25 hour event shows
                // only its 1 hour remainder.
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

        // Content with images or tables goes to the WebView, with JavaScript off. Everything else
        // goes to a TextView through Html.fromHtml, which cannot show those tags.
        final boolean webView = (Jsoup.parse(contentMessage).select("img") != null && Jsoup.parse(contentMessage).select("img").size() != 0) || (Jsoup.parse(contentMessage).select("table") != null && Jsoup.parse(contentMessage).select("table").size() != 0);

        String validContentMessage = contentMessage;

        // Audio and object tags still render as text or HTML, so a notice is put in front of the
        // content, not in place of it.
        if ((Jsoup.parse(contentMessage).select("audio") != null && Jsoup.parse(contentMessage).select("audio").size() != 0) || (Jsoup.parse(contentMessage).select("object") != null && Jsoup.parse(contentMessage).select("object").size() != 0)){
            validContentMessage = "<p><i>There may be unsupported media within this message.<br>Please use the online website to view correctly.</i><br>----------<br></p>" +validContentMessage;
        }

        int belowView = R.id.GeneralExpandContentWebview;
        if (webView) {
            final WebView webViewContent = ((WebView) inflatedLayout.findViewById(R.id.GeneralExpandContentWebview));
            webViewContent.loadData(validContentMessage, "text/html; charset=UTF-8", null);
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
        setReminderButtonStatus((TextView) inflatedLayout.findViewById(R.id.RemindMeButton), globalManager.getNotificationEventEpoch(generalFeedSortable.getID()));

        //Fix the margins
        if (!generalFeedSortable.getItemHasAttachment()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inflatedLayout.findViewById(R.id.itemTabExpanded).getLayoutParams();
            // With no attachments, the colored tab stretches to the bottom of whichever content
            // view is visible.
            params.addRule(RelativeLayout.ALIGN_BOTTOM, belowView);
            inflatedLayout.findViewById(R.id.itemTabExpanded).setLayoutParams(params);
            inflatedLayout.findViewById(R.id.Attachments).setVisibility(View.GONE);
        } else {
            if (!webView) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inflatedLayout.findViewById(R.id.Attachments).getLayoutParams();
                // Attachments follow the TextView when it is in use. The default layout keeps them
                // below the WebView.
                params.addRule(RelativeLayout.BELOW, belowView);
                inflatedLayout.findViewById(R.id.Attachments).setLayoutParams(params);
            }
            //GET EACH ATTACHMENT AND CRATE A VIEW FOR IT
            for (GenericAttachment attachmentObject : generalFeedSortable.getItemAttachments()) {
                final RelativeLayout inflatedAttachmentLayout = (RelativeLayout) LayoutInflater.from(this).inflate(generalItemAttachmentLayout, null, false);
                ((TextView) inflatedAttachmentLayout.findViewById(R.id.AttachmentText)).setText(attachmentObject.getName());
                ((LinearLayout) inflatedLayout.findViewById(R.id.Attachments)).addView(inflatedAttachmentLayout);
                inflatedAttachmentLayout.setOnClickListener(this);
                // The attachment object is stored as the tag so the click handler can tell which
                // file was tapped.
                inflatedAttachmentLayout.setTag(attachmentObject);
            }
        }
        inflatedLayout.findViewById(R.id.itemTabExpanded).setBackgroundColor(getResources().getColor(getGeneralFeedItemColour(generalFeedSortable)));
        inflatedLayout.setOnClickListener(this);

        //DISABLE THE ANIMATION OF VIEWS MOVING WHEN THE OLD POST DISAPPEARS
        try {
            // Without this, the hidden original would animate away while the expanded view appears
            // in the same slot, making the list jump. NoSuchMethodError covers platforms whose
            // LayoutTransition lacks this call.
            mainContent.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        } catch (NoSuchMethodError e) {
            //SDK Does not Support removal of animation when changing views
        }

        //ADD NEW VIEW IN PLACE OF OLD
        for (int i = 0; i < mainContent.getChildCount(); i++) {
            // This matches by reference, not equals, because the tag set in createGeneralFeedItem
            // is the same feed object. The expanded view goes in at i, so the hidden original sits
            // right after it, which shrinkFeedItem relies on.
            if (mainContent.getChildAt(i).getTag() == generalFeedSortable) {
                mainContent.getChildAt(i).setVisibility(View.GONE);
                mainContent.addView(inflatedLayout, i);
                // The expanded view is tagged with a wrapper, not the feed item itself. That way
                // the loop above cannot match it again if the same item is expanded twice, and
                // clicks can tell the two kinds of view apart.
                inflatedLayout.setTag(new GeneralFeedItemParent(inflatedLayout,generalFeedSortable));
                break;
            }
        }

        if (analytics != null)
            analytics.postAnalyticTag(globalManager.getUniversity(), "Feed item expanded", true);

    }

    private void setReminderButtonStatus(TextView button, Long epochSet) {
        if (button == null)
            return;

        button.setText("Remind Me");
        button.setOnClickListener(this);
        // The button always stays hidden here. The text and listener set below only take effect if
        // something else makes it visible.
        button.setVisibility(View.GONE);

        try {
            // An epoch of 0 is treated as a reminder still syncing. The listener is removed so it
            // cannot be set twice. A null or past epoch keeps the default "Remind Me".
            if (epochSet != null && epochSet == 0) {
                button.setText("Syncing");
                button.setOnClickListener(null);
            }else if (epochSet != null && System.currentTimeMillis() < epochSet) {
                // Despite its name, this value is hours. For example, 30 hours away gives 30/24+1
                // = 2, so the button reads "Remind in 2 days". Anything under 24 hours shows a
                // clock time.
                double secondsWaiting = ((double) (epochSet - System.currentTimeMillis())) / 1000/3600;
                if(secondsWaiting < 24) { //Less than in a day
                    button.setText(new SimpleDateFormat("'Remind at' HH:mmaaa").format(epochSet)); //REMIND AT
                }else {
                    button.setText("Remind in " + ((int) (secondsWaiting / 24 + 1)) + " days");
                }
            }
        } catch (Exception e) {
            //ERROR SETTING REMINDER BUTTON
        }
    }

    private void initiatePaneDisplay(GenericResult.SiteContentResponse response) {
        //Remove all notifications from the global manager that are scheduled for non existant feed items (e.g. deleted since last sync)
        globalManager.removeVoidNotificationEvents();
        ArrayList<RelativeLayout> panes = response.getPanes();
        loadPanes(panes);
        // After the feed is built, the item kept from the earlier selection is reopened, if any.
        checkToOpenGeneralFeedItem(globalManager.getPersistantSelection().getItemID());
    }

    private Site getSelectedSite() {
        // Get the currently seleted site
        if (globalManager == null || globalManager.getCurrentSessionSites() == null) {
            goBackToLogin(false);
            return null;
        }
        for (Site siteCurrent : globalManager.getCurrentSessionSites())
            if (siteCurrent.isSiteIsSelected())
                return siteCurrent;
        // This also returns null when no site is selected. The first selected site wins if there
        // are several.
        return null;
    }
}
