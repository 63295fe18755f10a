/*
 * Decides whether the first entry of a session array still counts as live. The constructor stamps
 * the local creation time, and isValid compares the seconds elapsed since then with that entry's
 * maxInactiveInterval. isValid also needs both user ids set and the active flag true. getUserId
 * and toString read the same first entry, and all three treat a null or empty array as no session.
 */
package com.next.vula.templates;

public class SessionMetrics
{
    /**
     * No method here assigns it, so on a fresh object every check takes the null branch; only
     * element 0 is ever read.
     */
    private SessionMetricsItem[] session_collection = null;

    private long instantiateTime;

    public SessionMetrics()
    {
        instantiateTime = System.currentTimeMillis();
    }

    public boolean isValid()
    {
        if (session_collection ==null || session_collection.length==0)
        {
            return false;
        }
        SessionMetricsItem current_session = session_collection[0];
        // Elapsed milliseconds are cut down to whole seconds. With maxInactiveInterval 1800,
        // 1,800,999 ms gives 1800 and passes, while 1,801,000 ms gives 1801 and fails. The clock
        // runs from this object's construction, not from creationTime or lastAccessedTime.
        boolean current = (System.currentTimeMillis()-instantiateTime)/1000 <= current_session.getMaxInactiveInterval();
        return current && null != current_session.userEid && null != current_session.userId && current_session.active;
    }

    public String getUserId(){
        if(session_collection ==null || session_collection.length==0)
            return null;
        return session_collection[0].userId;
    }

    @Override
    public String toString()
    {
        if (session_collection ==null || session_collection.length==0)
        {
            return "";
        }
        return session_collection[0].toString();
    }

    private class SessionMetricsItem
    {
        private long creationTime;
        private long currentTime;
        private long lastAccessedTime;
        private int maxInactiveInterval;
        private String userEid;
        private String userId;
        private boolean active;


        @Override
        public String toString()
        {
            return "SessionMetrics.SessionMetricsItem(" +
                    "creationTime=" + getCreationTime() +
                    ", currentTime=" + getCurrentTime() +
                    ", lastAccessedTime=" + getLastAccessedTime() +
                    ", maxInactiveInterval=" + getMaxInactiveInterval() +
                    ", userEid=" + getUserEid() +
                    ", userId=" + getUserId() +
                    ", active=" + isActive() +
                    ')';
        }


        public long getCreationTime()
        {
            return creationTime;
        }

        public long getCurrentTime()
        {
            return currentTime;
        }

        public long getLastAccessedTime()
        {
            return lastAccessedTime;
        }

        public int getMaxInactiveInterval()
        {
            return maxInactiveInterval;
        }

        public String getUserEid()
        {
            return userEid;
        }

        public String getUserId()
        {
            return userId;
        }

        public boolean isActive()
        {
            return active;
        }

    }
}
