package com.next.vula.templates;

import lombok.Getter;

/**
 * The "parcel" of a push notification, read from its JSON.
 */
@Getter
public class GenericNotification {
    /**
     * These are boxed, so an unset id or expire is null rather than 0.
     */
    private Long id;
    private String title;
    private String message;
    private String siteID;
    private String siteToolID;
    private String itemID;
    private String locStudent;
    /**
     * Epoch in milliseconds after which the notification is not shown.
     */
    private Long expire;
}
