/*
 * Holds one site's announcements as a list. Each Announcement serves its time, title, body and
 * attachments through GeneralFeedSortable, so a feed can sort and show it beside other item types.
 * AttachmentItem.toGeneric turns an item's attachments into GenericAttachment objects, and
 * Calendar reuses it for its events. The site id is not stored here; getSiteID reads it from the
 * first announcement.
 */
package com.next.vula.templates;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.EqualsAndHashCode;
import lombok.Getter;

//gets the announcements of a site

public class Announcements implements ToolAPI, Serializable {
    public static final String TOOL_STRING_ID = "sakai.announcements".toLowerCase();
    /**
     * May stay null, and getAnnouncements returns this same list rather than a copy, so callers
     * must handle null and share any changes.
     */
    private ArrayList<Announcement> announcement_collection;

    /**
     * Static, so an announcement is serialized without its Announcements.
     */
    @Getter
    @EqualsAndHashCode
    public static class Announcement implements Serializable, GeneralFeedSortable {
        private ArrayList<AttachmentItem> attachments;
        private String body;
        private String createdByDisplayName;
        /**
         * Epoch that getItemEpoch returns as the key the feed sorts by.
         */
        private long createdOn;
        private String id;
        private String siteId;
        private String title;

        @Override
        public long getItemEpoch() {
            return createdOn;
        }

        @Override
        public String getItemTitle() {
            return title;
        }

        @Override
        public String getItemContent() {
            return body;
        }

        @Override
        public boolean getItemHasAttachment() {
            // True only for a non-null, non-empty list. Call it before getItemAttachments, because
            // toGeneric loops over the list and throws on null.
            return attachments != null && !attachments.isEmpty();
        }

        @Override
        public ArrayList<GenericAttachment> getItemAttachments() {
            return AttachmentItem.toGeneric(attachments);
        }

        @Override
        public String getID() {
            return id;
        }
    }

    @Getter
    @EqualsAndHashCode
    public static class AttachmentItem implements Serializable {
        String name;
        String url;

        /**
         * Package-private and static so Calendar.CalendarItem can convert its attachments with the
         * same code.
         */
        static ArrayList<GenericAttachment> toGeneric(ArrayList<AttachmentItem> items) {
            ArrayList<GenericAttachment> attachments = new ArrayList<>();
            for (AttachmentItem item : items) {
                // The three-argument constructor is used, so folderName is null and isURLConfirmed
                // is false for every announcement attachment.
                attachments.add(new GenericAttachment(item.getName(), item.getUrl(), null));
            }
            return attachments;
        }
    }

    public ArrayList<Announcement> getAnnouncements() {
        return announcement_collection;
    }

    /**
     * The site of the first announcement; null when there are none.
     */
    public String getSiteID() {
        // The null check must come before isEmpty, and with no announcements the site cannot be
        // known here, so the result is null.
        if (announcement_collection == null || announcement_collection.isEmpty()) return null;
        return announcement_collection.get(0).getSiteId();
    }
}
