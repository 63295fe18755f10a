package com.next.vula.templates;

import java.util.ArrayList;

/**
 * An item of a site's feed (announcement, assignment or calendar item): the feed sorts it by its
 * epoch and shows its title, content and attachments.
 */
public interface GeneralFeedSortable {

    /**
     * The value the feed orders items by.
     */
    long getItemEpoch();

    String getItemTitle();

    String getItemContent();

    boolean getItemHasAttachment();

    ArrayList<GenericAttachment> getItemAttachments();

    /**
     * The item's own id, e.g. a calendar item's eventId.
     */
    String getID();
}
