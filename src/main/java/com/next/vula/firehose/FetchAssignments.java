/*
 * Defers fetching a site's assignments to compute, which delegates to the session; with no session
 * the task yields null, which FireHoseNosel.runAndGetResult drops.
 */
package com.next.vula.firehose;

import com.next.vula.SessionManager;
import com.next.vula.templates.Assignments;

public class FetchAssignments implements FireHoseTask<Assignments>{
    private SessionManager session;
    private String siteID;
    public FetchAssignments(SessionManager session, String siteID) {
        this.session = session;
        this.siteID = siteID;
    }
    @Override
    public Assignments compute() {
        if (session == null) {
            return null;
        }

        return session.getAssignments(siteID);
    }
}
