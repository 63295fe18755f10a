/*
 * Defers fetching a site's calendar until compute runs, which asks the session for it and returns
 * null when no session was given.
 */
package com.next.vula.firehose;

import com.next.vula.SessionManager;
import com.next.vula.templates.Calendar;

public class FetchCalendar implements FireHoseTask<Calendar>{
    private SessionManager session;
    private String siteID;
    public FetchCalendar(SessionManager session, String siteID) {
        this.session = session;
        this.siteID = siteID;
    }

    @Override
    public Calendar compute() {
        if(session==null) return null;
        return session.getCalender(siteID);
    }
}
