/*
 * Defers fetching one site, identified by ID, name and version, until compute is called, which
 * delegates to the session's fetchSite. With no session it returns null, and
 * FireHoseNosel.runAndGetResult drops that from its results.
 */
package com.next.vula.firehose;

import com.next.vula.SessionManager;
import com.next.vula.templates.Site;

public class FetchSite implements FireHoseTask<Site>{
    private SessionManager session;
    private String siteId;
    private String siteName;
    private Integer version;

    public FetchSite(SessionManager session, String siteId, String siteName, Integer version) {
        this.session = session;
        this.siteId = siteId;
        this.siteName = siteName;
        this.version = version;
    }

    @Override
    public Site compute() {
        if(session==null) return null;
        return session.fetchSite(siteId, siteName, version);
    }
}
