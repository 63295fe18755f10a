/*
 * Signs in through AppDriver, taps a site in the left menu and checks the loaded feed: the order
 * of items under their age headers, hidden drafts, the right-menu tool list, the empty-site
 * message, and the error banner that reloads when tapped. The last test needs no app screen. It
 * builds a local HttpServer that sends chunked bodies, logs a SessionManager into it and calls
 * getCalender three times on another thread under a 30-second limit, so a call that hangs fails
 * the test instead of blocking the run.
 */
package com.next.vula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rennevio.vulapackage.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A site's feed from its tile in the left menu. */
@RunWith(RobolectricTestRunner.class)
public class SiteFeedTest {

    @Test
    public void siteTileShowsItsItemsNewestFirstUnderAgeHeadersAndItsTools() throws Exception {
        Main main = AppDriver.signedIn("University of Cape Town", "stu001", "pass1");
        AppDriver.tap(main.findViewById(R.id.LeftMenu), "CSC1015F 2026");
        List<String> feed = AppDriver.loaded(main);
        // The expected texts are given in the order the feed must show them: the upcoming events
        // first, then each age header followed by its own items.
        AppDriver.inOrder(feed, "Upcoming Events", "Assignment 1: Python basics", "Class Test 1",
                "Recent", "Venue change for Friday's lecture", "Lecture: Loops", "Lab 1 released",
                "Two Weeks Ago", "Welcome to CSC1015F", "Assignment 0: Setting up");
        // The site has a draft item, and it must not reach the feed.
        assertFalse(feed.contains("Assignment 2 (draft)"));
        // The right menu lists its header first and then the site's tools in a fixed order.
        assertEquals(Arrays.asList("Course Tools", "Announcements", "Resources", "Chat Room", "Assignments", "Gradebook", "Calendar"),
                AppDriver.texts(main.findViewById(R.id.RightMenu)));
    }

    @Test
    public void olderItemsGoUnderMonthAndYearHeadersAndAnEmptySiteLooksClear() throws Exception {
        Main main = AppDriver.signedIn("University of Cape Town", "stu002", "pass2");
        AppDriver.tap(main.findViewById(R.id.LeftMenu), "PHY1004W 2026");
        // Older items are grouped under coarser headers, from one month up to one year ago.
        AppDriver.inOrder(AppDriver.loaded(main), "Upcoming Events", "Practical 1", "Recent", "Practical groups",
                "One Month Ago", "Lab coats", "Six Months Ago", "Test marks", "One Year Ago", "Bridging course");
        AppDriver.tap(main.findViewById(R.id.LeftMenu), "My Workspace");
        // A site with nothing to show gets the placeholder text instead of an empty list.
        assertTrue(AppDriver.loaded(main).contains("Looks Clear For Now"));
    }

    @Test
    public void failedLoadShowsTheErrorBannerAndTappingItReloads() throws Exception {
        Main main = AppDriver.signedIn("University of Cape Town", "stu001", "pass1");
        // With the servers down, the next site load fails and the error banner appears.
        AppDriver.stopServers();
        try {
            AppDriver.tap(main.findViewById(R.id.LeftMenu), "MAM1000W 2026");
            assertTrue(AppDriver.loaded(main).contains("Failed to load – tap to retry"));
        } finally {
            // The servers are restarted in finally so that a failed assertion does not leave later
            // tests without them.
            AppDriver.startServers();
        }
        // The banner itself is the retry control, so tapping its text starts a new load of the
        // same site.
        AppDriver.tap(main.findViewById(R.id.Content), "Failed to load – tap to retry");
        List<String> feed = AppDriver.loaded(main);
        assertFalse(feed.contains("Failed to load – tap to retry"));
        AppDriver.inOrder(feed, "Upcoming Events", "Test preparation exercise", "Tutorial", "Recent", "Tutorial 1 solutions");
    }

    /**
     * A server on a free port that sends every body in chunks, with no length: 201 and a session id
     * to a POST, 200 and "{}" to a GET, and the status a path /status/N names; gives its address.
     */
    static String chunkedServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the queue length to
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // A path such as /status/404 gives substring(8) = "404" and so status 404; otherwise a
            // POST gets 201 and anything else 200. Text after /status/ that is not a number throws
            // inside the handler.
            int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : ex.getRequestMethod().equals("POST") ? 201 : 200;
            // A length of 0 makes HttpServer send the body with chunked transfer encoding and no
            // Content-Length.
            ex.sendResponseHeaders(status, 0);
            try (OutputStream out = ex.getResponseBody()) {
                // Only a 201 reply carries "session1"; closing the stream ends the chunked body.
                out.write((status == 201 ? "session1" : "{}").getBytes());
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A session logged in to that server. */
    static SessionManager session(String server) {
        // login must succeed, because the server answers the login POST with 201 and a session id.
        SessionManager session = new SessionManager(new UserCreds("stu001", "pass1"), server);
        assertTrue(session.login());
        return session;
    }

    /** Runs the calls on another thread and fails if they have not ended within 30 seconds. */
    static void within30s(Runnable calls) throws Exception {
        // get throws TimeoutException after 30 seconds, and an assertion failing inside the calls
        // comes back wrapped in an ExecutionException.
        Executors.newSingleThreadExecutor().submit(calls).get(30, TimeUnit.SECONDS);
    }

    @Test
    public void aCalendarSentInChunksReleasesItsConnection() throws Exception {
        SessionManager session = session(chunkedServer());
        within30s(() -> {
            // Repeating the call is the point of the test: if a connection were left open, a later
            // call would hang and the 30-second limit would fail.
            for (int i = 0; i < 3; i++) assertNotNull(session.getCalender("CSC1015F"));
        });
    }
}
