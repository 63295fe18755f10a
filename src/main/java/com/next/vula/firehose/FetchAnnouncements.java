/*
 * Defers fetching a site's announcements to compute, which asks the session for at most
 * Constants.NUMBER_ANNOUNCEMENTS_PULLED_MAX of them, or returns null when no session was given.
 */
package com.next.vula.firehose;

import com.next.vula.Constants;
import com.next.vula.SessionManager;
import com.next.vula.templates.Announcements;

public class FetchAnnouncements implements FireHoseTask<Announcements>{
    private SessionManager session;
    private String siteID;
    public FetchAnnouncements(SessionManager session, String siteID) {
        this.session = session;
        this.siteID = siteID;
    }

    @Override
    public Announcements compute() {
        if(session==null) return null;
        return session.getAnnouncements(siteID, Constants.NUMBER_ANNOUNCEMENTS_PULLED_MAX);
    }
}
