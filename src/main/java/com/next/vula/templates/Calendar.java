/*
 * Holds one site's calendar events. Each CalendarItem serves its fields through
 * GeneralFeedSortable, and it borrows Announcements.AttachmentItem for its attachments. Unlike
 * Announcements, the site id is a field set from outside rather than read from the items.
 */
package com.next.vula.templates;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

//gets the calendar events of a site

public class Calendar implements Serializable {
    private ArrayList<CalendarItem> calendar_collection;
    @Getter
    @Setter
    private String siteID;

    /**
     * Static, so an event is serialized without its Calendar.
     */
    @Getter
    @EqualsAndHashCode
    public static class CalendarItem implements Serializable, GeneralFeedSortable {
        /**
         * Same attachment type as announcements, so the same toGeneric conversion serves both.
         */
        private ArrayList<Announcements.AttachmentItem> attachments;
        private String description;
        /**
         * Milliseconds.
         */
        private Long duration;
        private String eventId;
        private TimeItem firstTime;
        private String title;
        private String type;

        @Override
        public long getItemEpoch() {
            // getTime returns a Long that is unboxed here, so an event with no firstTime, or with
            // a null time, throws NullPointerException.
            return firstTime.getTime();
        }

        @Override
        public String getItemTitle() {
            return title;
        }

        @Override
        public String getItemContent() {
            return description;
        }

        @Override
        public boolean getItemHasAttachment() {
            return attachments != null && !attachments.isEmpty();
        }

        @Override
        public ArrayList<GenericAttachment> getItemAttachments() {
            // toGeneric needs a non-null list; check getItemHasAttachment first.
            return Announcements.AttachmentItem.toGeneric(attachments);
        }

        @Override
        public String getID() {
            return eventId;
        }
    }

    @Getter
    @EqualsAndHashCode
    public static class TimeItem implements Serializable {
        Long time;
    }

    public ArrayList<CalendarItem> getCalendarItems() {
        return calendar_collection;
    }
}
