/*
 * Holds a site's assignments as a serializable tool result, with nested types for each assignment,
 * its attachments and its timestamps. Callers read the list through getAssignments, which sorts it
 * by open time and copies the container's site ID onto every item, so each Assignment can report
 * its site. The nested classes are inner, not static, so each instance keeps a reference to its
 * enclosing Assignments and serializing one also serializes that container.
 */
package com.next.vula.templates;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

//gets all the assignments possible

public class Assignments implements ToolAPI, Serializable {
    /**
     * The literal is already lowercase, so the call at class load leaves it unchanged.
     */
    public static final String TOOL_STRING_ID = "sakai.assignment.grades".toLowerCase();
    /**
     * Stays null until something fills it; isEmpty and getAssignments both treat null as having no
     * assignments, though getAssignments returns null rather than an empty list.
     */
    private ArrayList<Assignment> assignment_collection;
    @Getter
    @Setter
    private String siteID;

    @Getter
    @ToString
    @EqualsAndHashCode
    public class Assignment  implements Comparable<Assignment>, Serializable, GeneralFeedSortable {
        private ArrayList<AttachmentItem> attachments;
        private String authorLastModified;
        private TimeItem closeTime;

        private String closeTimeString;
        private String contentReference;
        private String context;
        private String creator;
        private TimeItem dropDeadTime;
        private String dropDeadTimeString;
        private String id;
        private String instructions;
        private TimeItem openTime;
        private String openTimeString;
        private int position_order;
        private String section;
        private String status;
        private TimeItem timeCreated;
        private TimeItem timeLastModified;
        private String title;
        private boolean draft;
        private String entityId;
        private String entityTitle;

        //make sure to fill in first
        @Setter
        private String siteID;

        /**
         * Orders ascending by the open time's epoch value, so an assignment opening at 100 sorts
         * before one opening at 200.
         */
        @Override
        public int compareTo(Assignment document) {
            return this.getOpenTime().getTime().compareTo(document.getOpenTime().getTime());
        }

        public boolean hasAttachments() {
            return getAttachments().isEmpty() ? false : true;
        }


        /**
         * The feed epoch is the drop-dead time, not the open time used by compareTo, so feed order
         * and list order can differ.
         */
        @Override
        public long getItemEpoch() {
            return this.getDropDeadTime().getTime();
        }

        @Override
        public String getItemTitle() {
            return this.getTitle();
        }

        @Override
        public String getItemContent() {
            return this.getInstructions();
        }

        @Override
        public boolean getItemHasAttachment() {
            return hasAttachments();
        }

        /**
         * Builds a fresh list on each call, mapping every attachment to a GenericAttachment with
         * its name, URL and a null third argument.
         */
        @Override
        public ArrayList<GenericAttachment> getItemAttachments() {
            ArrayList<GenericAttachment> attachments = new ArrayList<>();
            for (AttachmentItem item : this.getAttachments()) {
                attachments.add(new GenericAttachment(item.getName(), item.getUrl(), null));
            }

            return attachments;
        }

        @Override
        public String getID() {
            return id;
        }
    }

    @Getter
    @ToString
    public class AttachmentItem implements Serializable {
        String name;
        String url;
    }

    @Getter
    @ToString
    public class TimeItem implements Serializable {
        String display;
        Long time;
    }

    public boolean isEmpty() {
        return assignment_collection == null || assignment_collection.size() == 0;
    }

    public ArrayList<Assignment> getAssignments() {

        if (assignment_collection == null) return null;
        // Sorting happens in place on every call, so the stored list itself is reordered and that
        // same list object is returned.
        Collections.sort(assignment_collection);
        // Stamps each item with the container's siteID, so siteID must be set before this is
        // called or every item gets null.
        for (Assignment assg : assignment_collection) {
            assg.setSiteID(siteID);
        }
        return assignment_collection;
    }
}
