/*
 * Models one site as a list of tools (its pages) plus per-site content and UI state. Lookups by
 * tool id, title or tool string id scan sitePages in list order and return the first match, or
 * null for a null key or no match; hasAnnouncements builds on the string-id lookup. Tool carries
 * the per-page data, and applyToolDetail copies the placement id, description and tool string id
 * into it from a ToolDetailsFull.ToolDetails entry. Views and the selection flag are transient, so
 * they are lost when the object is serialized.
 */
package com.next.vula.templates;

import android.view.View;
import android.widget.RelativeLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Site implements Serializable
{
    /**
     * Primitive, so an absent value reads as 0, whereas lastModified and modifiedDate are boxed
     * and can be null.
     */
    private long createdDate;
    private String description;
    private String id;
    private String htmlDescription;
    private String htmlShortDescription;
    private Long lastModified;
    private Long modifiedDate;
    private String owner;
    /**
     * props and siteOwner are handed out as the stored maps by their getters, so edits made
     * through a returned map change this site.
     */
    private HashMap<String,String> props;
    private HashMap<String,String> siteOwner;
    private String entityTitle;
    /**
     * Each lookup iterates this list without a null check, so it must be non-null before any of
     * the three lookup methods or hasAnnouncements runs. getTools and getSitePages both return
     * this same list, not a copy.
     */
    private ArrayList<Tool> sitePages;
    /**
     * Transient UI state: after deserialization siteIsSelected is false and view is null.
     */
    private transient boolean siteIsSelected;
    private transient RelativeLayout view;
    private String title;
    private String type;

    private String subtitle ;

    /**
     * Set by the constructor or setDeprecated; within this class it is read only by its getter.
     */
    private boolean isDeprecated = false;


    /**
     * Per-tool content held on the site; each of these stays null until its setter is called,
     * because the constructor does not fill them.
     */
    private ArrayList<Announcements.Announcement> announcements;
    private ArrayList<Calendar.CalendarItem> calendarItems;
    private ArrayList<Assignments.Assignment> assignments;
    private Resources.Folder resources;
    private GradeBook gradeBook;
    private ChatRoom chatRoom;
    /**
     * Stored and returned as given; nothing in this class interprets it.
     */
    private String preferredChatChannel;


    /**
     * Stores the given list itself, so later changes to the caller's list show up in lookups;
     * every other field keeps its default.
     */
    public Site(String id, String title, ArrayList<Tool> sitePages, boolean isDeprecated) {
        this.id = id;
        this.title = title;
        this.sitePages = sitePages;
        this.isDeprecated = isDeprecated;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public ArrayList<Tool> getSitePages() {
        return sitePages;
    }

    public void setSitePages(ArrayList<Tool> sitePages) {
        this.sitePages = sitePages;
    }

    public RelativeLayout getView() {
        return view;
    }

    public void setView(RelativeLayout view) {
        this.view = view;
    }

    public boolean isSiteIsSelected() {
        return siteIsSelected;
    }

    public void setSiteIsSelected(boolean siteIsSelected) {
        this.siteIsSelected = siteIsSelected;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public String getDescription() {
        return description;
    }

    public String getHtmlDescription() {
        return htmlDescription;
    }

    public String getHtmlShortDescription() {
        return htmlShortDescription;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public Long getModifiedDate() {
        return modifiedDate;
    }

    public String getOwner() {
        return owner;
    }

    public HashMap<String, String> getProps() {
        return props;
    }

    public HashMap<String, String> getSiteOwner() {
        return siteOwner;
    }

    public String getEntityTitle() {
        return entityTitle;
    }

    public String getType() {
        return type;
    }

    public ArrayList<Announcements.Announcement> getAnnouncements() {
        return announcements;
    }

    public void setAnnouncements(ArrayList<Announcements.Announcement> announcements) {
        this.announcements = announcements;
    }

    public ArrayList<Calendar.CalendarItem> getCalendarItems() {
        return calendarItems;
    }

    public void setCalendarItems(ArrayList<Calendar.CalendarItem> calendarItems) {
        this.calendarItems = calendarItems;
    }

    public ArrayList<Assignments.Assignment> getAssignments() {
        return assignments;
    }

    public void setAssignments(ArrayList<Assignments.Assignment> assignments) {
        this.assignments = assignments;
    }

    public Resources.Folder getResources() {
        return resources;
    }

    public void setResources(Resources.Folder resources) {
        this.resources = resources;
    }

    public GradeBook getGradeBook() {
        return gradeBook;
    }

    public void setGradeBook(GradeBook gradeBook) {
        this.gradeBook = gradeBook;
    }

    public ChatRoom getChatRoom() {
        return chatRoom;
    }

    public void setChatRoom(ChatRoom chatRoom) {
        this.chatRoom = chatRoom;
    }

    public String getPreferredChatChannel() {
        return preferredChatChannel;
    }

    public void setPreferredChatChannel(String preferredChatChannel) {
        this.preferredChatChannel = preferredChatChannel;
    }

    /**Workspace site ids start with '~'*/
    public boolean isWorkspaceDefault() {
        // A null id gives false rather than throwing; "~abc" gives true and "abc~" gives false.
        return id != null && id.startsWith("~");
    }

    public boolean hasAnnouncements() {
        // True when some tool's toolStringID equals Announcements.TOOL_STRING_ID; a tool whose
        // toolStringID was never set (null) cannot match.
        return getToolWithStringID(Announcements.TOOL_STRING_ID) != null;
    }

    public ArrayList<Tool> getTools() {
        return sitePages;
    }

    /**
     * The comparison is exact and case-sensitive, and tools with a null id are skipped; with
     * duplicate ids the earlier tool in sitePages wins.
     */
    public Tool getToolWithID(String toolId) {
        if (null == toolId) {
            return null;
        }
        for (Tool tool : sitePages) {
            if (tool.getId() != null && tool.getId().equals(toolId)) {
                return tool;
            }
        }
        return null;
    }

    /**The "Home" site is shown as "My Workspace"*/
    public String getTitle() {
        // Only the exact string "Home" is renamed; "home" or "Home " come back unchanged.
        if (null == title) {
            return null;
        }
        if (title.equals("Home")) {
            return "My Workspace";
        }
        return title;
    }

    /**
     * Matches against each tool's own title, which is not renamed the way Site.getTitle renames
     * "Home".
     */
    public Tool getToolWithName(String toolName) {
        if (null == toolName) {
            return null;
        }
        for (Tool tool : sitePages) {
            if (tool.getTitle() != null && tool.getTitle().equals(toolName)) {
                return tool;
            }
        }
        return null;
    }

    /**
     * Unlike getToolWithID, this matches the toolStringID that applyToolDetail or setToolStringID
     * fills in, so it finds nothing before one of those has run.
     */
    public Tool getToolWithStringID(String toolStringID) {
        if (null == toolStringID) {
            return null;
        }
        for (Tool tool : sitePages) {
            if (tool.getToolStringID() != null && tool.getToolStringID().equals(toolStringID)) {
                return tool;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Uses the raw title field, not getTitle. A site titled "Home" with id "~u1" therefore
        // prints "Home - ~u1", and a null title prints as "null".
        return title + " - " + id;
    }

    /**
     * Non-static inner class, so each instance needs an enclosing Site and holds a reference to
     * it; serializing an instance also serializes that Site.
     */
    public class ToolDetailsFull implements Serializable
    {
        private String id;
        private int position;
        /**
         * Details per tool; each entry can be passed to Tool.applyToolDetail.
         */
        private Site.ToolDetailsFull.ToolDetails[] tools;

        public class ToolDetails implements Serializable{
            private String description;
            private String pageId;
            private String placementId;
            private String siteId;
            private String title;
            private String toolId;

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getSiteId() {
                return siteId;
            }

            public void setSiteId(String siteId) {
                this.siteId = siteId;
            }

            public String getPageId() {
                return pageId;
            }

            public void setPageId(String pageId) {
                this.pageId = pageId;
            }

            public String getDescription() {
                return description;
            }

            public void setDescription(String description) {
                this.description = description;
            }

            public String getPlacementId() {
                return placementId;
            }

            public void setPlacementId(String placementId) {
                this.placementId = placementId;
            }

            public String getToolId() {
                return toolId;
            }

            public void setToolId(String toolId) {
                this.toolId = toolId;
            }
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public Site.ToolDetailsFull.ToolDetails[] getTools() {
            return tools;
        }

        public void setTools(Site.ToolDetailsFull.ToolDetails[] tools) {
            this.tools = tools;
        }

    }


    public boolean isDeprecated() {
        return isDeprecated;
    }
    public void setDeprecated(boolean deprecated) {
        isDeprecated = deprecated;
    }

    /**
     * Static nested class, so a Tool can be built without a Site; its isDeprecated flag is
     * separate from the Site's flag.
     */
    public static class Tool implements Serializable{

        private String id;
        private String siteId;
        private String title;
        private HashMap<String, String> props;
        private int position;
        //For applied tool details
        private String placementId;
        private String description;

        private String toolStringID;


        /**
         * Transient: null again after deserialization.
         */
        private transient View view;

        private boolean isDeprecated = false;

        /**
         * placementId starts as a copy of id and keeps that value until applyToolDetail or
         * setPlacementId replaces it.
         */
        public Tool(String id, String title) {
            this.id = id;
            this.placementId = id;
            this.title = title;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getSiteId() {
            return siteId;
        }

        public void setSiteId(String siteId) {
            this.siteId = siteId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public HashMap<String, String> getProps() {
            return props;
        }

        public void setProps(HashMap<String, String> props) {
            this.props = props;
        }

        public boolean isDeprecated() {
            return isDeprecated;
        }
        public void setDeprecated(boolean deprecated) {
            isDeprecated = deprecated;
        }

        public View getView() {
            return view;
        }

        public void setView(View view) {
            this.view = view;
        }

        public String getPlacementId() {
            return placementId;
        }

        public void setPlacementId(String placementId) {
            this.placementId = placementId;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getToolStringID() {
            return toolStringID;
        }

        public void setToolStringID(String toolStringID) {
            this.toolStringID = toolStringID;
        }

        /**Copies placement id, description and tool string id from the given details if not null*/
        public void applyToolDetail(ToolDetailsFull.ToolDetails toolDetail){
            // A null detail leaves every field of the tool as it was.
            if(null==toolDetail){
                return;
            }

            // placementId and toolStringID are trimmed, so " p7 " is stored as "p7", while
            // description is copied as given; id, title and position are left alone.
            this.placementId = toolDetail.getPlacementId().trim();
            this.description = toolDetail.getDescription();
            this.toolStringID = toolDetail.getToolId().trim();
        }

        /**
         * Gives the title, id and tool string id in parentheses: a tool titled "Chat" with id "p1"
         * and no string id gives "(Chat,p1,null)".
         */
        public String toString(){
            return "("+this.title+","+this.id+","+this.toolStringID+")";
        }
    }
}
