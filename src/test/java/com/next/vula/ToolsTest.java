/*
 * Opens a site's tool from the right menu through tool() and checks what each tool shows:
 * announcements, the resource tree and its downloads, the chat room with sending, polling,
 * channels and paging, and tools shown in a WebView. Helpers act as another user's browser over
 * HTTP (request, post), find the WebView in the content tree, and in browse play the web engine by
 * fetching the loaded URL with the cookie manager's cookies and calling the client's
 * onPageFinished. The chat test records the live threads first, so that after the activity is
 * destroyed it can check the poll's Timer thread has gone.
 */
package com.next.vula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.rennevio.vulapackage.Login;
import com.rennevio.vulapackage.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The site's tools from the right menu. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * The site feed must finish loading before the tool is tapped, so that the right menu holds
     * this site's tools.
     */
    static Main tool(String user, String password, String site, String tool) throws Exception {
        Main main = AppDriver.signedIn("University of Cape Town", user, password);
        AppDriver.tap(main.findViewById(R.id.LeftMenu), site);
        AppDriver.loaded(main);
        AppDriver.tap(main.findViewById(R.id.RightMenu), tool);
        return main;
    }

    /** An HTTP request to the Sakai stand-in, as another user's browser would make it. */
    static String request(String method, String url, String session, String form) throws Exception {
        // A relative path such as /direct/session gets the https host put in front; a URL that
        // starts with https: is used as given.
        HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("https:") ? url : "https://vula.uct.ac.za" + url).openConnection();
        c.setRequestMethod(method);
        // session is the whole Cookie header value, for example "JSESSIONID=" followed by the id.
        if (session != null) c.setRequestProperty("Cookie", session);
        if (form != null) {
            // setDoOutput must come before getOutputStream; writing the form sends it as the
            // request body.
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // A status of 400 or above is read from the error stream, so the error body is returned
        // instead of getInputStream throwing.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void post(String user, String password, String channel, String... bodies) throws Exception {
        // The session POST answers with the bare session id, and prefixing JSESSIONID= turns it
        // into a cookie for the following calls.
        String session = "JSESSIONID=" + request("POST", "/direct/session", null, "_username=" + user + "&_password=" + password);
        // Only the message body is URL-encoded, so the channel id, user and password must already
        // be safe inside a form.
        for (String body : bodies) request("POST", "/direct/chat-message/new", session, "chatChannelId=" + channel + "&body=" + URLEncoder.encode(body, "UTF-8"));
    }

    static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        // A depth-first search: a view that is not a ViewGroup fails the loop test at once and
        // falls through to null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /** Leaves the chat room for the site's feed, which stops the chat poll. */
    static void leave(Main main, String site) {
        AppDriver.tap(main.findViewById(R.id.LeftMenu), site);
        AppDriver.loaded(main);
    }

    /** The colour of the chat bubble that shows this text. */
    static int bubble(Main main, String text) {
        // The bubble colour is the background of the text's parent view; a background that is not
        // a plain ColorDrawable would throw ClassCastException.
        return ((ColorDrawable) ((View) AppDriver.find(main.findViewById(R.id.Content), text).getParent()).getBackground()).getColor();
    }

    /** Plays the web engine: loads the web view's URL with its cookies and reports the page (its title) as finished. */
    static void browse(WebView view) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        // The page title stands as the history entry, so the shadow records which page the cookie
        // got.
        shadowOf(view).pushEntryToHistory(Jsoup.parse(request("GET", url, CookieManager.getInstance().getCookie(url), null)).title());
        // Reports the page as finished to the app's own WebViewClient, which decides what to show
        // next.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    @Test
    public void announcementsToolShowsTheSitesAnnouncements() throws Exception {
        Main main = tool("stu001", "pass1", "CSC1015F 2026", "Announcements");
        List<String> feed = AppDriver.loaded(main);
        AppDriver.inOrder(feed, "Recent", "Venue change for Friday's lecture", "Lab 1 released", "Two Weeks Ago", "Welcome to CSC1015F");
        // Tests and assignments that the full site feed shows are left out of the announcements
        // tool.
        assertFalse(feed.contains("Class Test 1"));
        assertFalse(feed.contains("Assignment 1: Python basics"));
    }

    @Test
    public void resourceFoldersOpenAndCloseAndFilesDownload() throws Exception {
        // Robolectric reports external storage as mounted from here on, before the Resources tool
        // opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Main main = tool("stu001", "pass1", "CSC1015F 2026", "Resources");
        View content = main.findViewById(R.id.Content);
        // At first only the top-level entries show, with folders closed.
        AppDriver.inOrder(AppDriver.loaded(main), "Lectures", "CourseOutline.pdf", "PythonDocumentation.URL");
        AppDriver.tap(content, "Lectures");
        AppDriver.tap(content, "Week1");
        // Opening Lectures and then Week1 puts the nested entries between Lectures and the next
        // top-level file.
        AppDriver.inOrder(AppDriver.texts(content), "Lectures", "Week1", "Notes.txt", "hello.py", "Lecture01-Introduction.pdf", "CourseOutline.pdf");
        // Indentation is read from the row's left padding, and it must grow with each level of
        // depth.
        int lectures = ((View) AppDriver.find(content, "Lectures").getParent()).getPaddingLeft();
        int week1 = ((View) AppDriver.find(content, "Week1").getParent()).getPaddingLeft();
        assertTrue(lectures < week1);
        // A file row sits one view deeper than a folder row, so its padding is read from the
        // grandparent.
        assertTrue(week1 < ((View) AppDriver.find(content, "Notes.txt").getParent().getParent()).getPaddingLeft());
        AppDriver.tap(content, "Lectures");
        // Closing Lectures hides its whole subtree, including the files inside Week1.
        assertEquals(-1, AppDriver.texts(content).indexOf("Week1"));
        assertEquals(-1, AppDriver.texts(content).indexOf("Notes.txt"));

        AppDriver.tap(content, "CourseOutline.pdf");
        AppDriver.opensPdf(main, "CourseOutline.pdf");
        for (int i = 1; i <= 3; i++) { // each time, not only while the connection pool lasts
            int progress = FeedItemTest.progressDialogs();
            AppDriver.tap(content, "PythonDocumentation.URL");
            Intent link = AppDriver.started(main, Intent.ACTION_VIEW);
            // Each tap on the link file must open exactly one more progress dialog before the view
            // intent starts.
            assertEquals(progress + 1, FeedItemTest.progressDialogs()); // "Retrieving Link"
            assertEquals("http://localhost/python-docs.html", link.getDataString());
        }
    }

    @Test
    public void chatRoomShowsTheNewestChannelSendsAndPollsUntilTheScreenCloses() throws Exception {
        // The threads alive before the chat opens, so that the final check looks only at threads
        // started since.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Main main = tool("stu001", "pass1", "CSC1015F 2026", "Chat Room");
        AppDriver.inOrder(AppDriver.loaded(main), "Anil Naidoo", "Welcome to the course chat room.", "Pieter van Wyk",
                "Is the lab due on Friday or Monday?", "Thandi Nkosi", "Friday, it says so in the announcement.");
        // Messages from the signed-in user use the owner bubble colour, and other users' messages
        // use a different one.
        int owner = main.getResources().getColor(R.color.dark_chat_buble_owner);
        assertEquals(owner, bubble(main, "Friday, it says so in the announcement."));
        assertNotEquals(owner, bubble(main, "Is the lab due on Friday or Monday?"));

        ((EditText) main.findViewById(R.id.ChatText)).setText("See you in the lab");
        main.findViewById(R.id.ChatSendButton).performClick();
        AppDriver.waitFor("the sent message", () -> AppDriver.texts(main.findViewById(R.id.Content)).contains("See you in the lab"));
        // A successful send clears the input box.
        assertEquals("", ((EditText) main.findViewById(R.id.ChatText)).getText().toString());

        // A second user posts over HTTP, so only the screen's poll can bring this message in.
        post("stu002", "pass2", "ch-csc-main", "Thanks, see you there");
        AppDriver.waitFor("the poll to bring the other message", () -> AppDriver.texts(main.findViewById(R.id.Content)).contains("Thanks, see you there"));

        // The switch shows here because this site has two chat channels.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ChatBoxSwitch).getVisibility());
        main.findViewById(R.id.ChatBoxSwitch).performClick();
        AlertDialog channels = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser lists the channel the room opened on first and the tutorial group second.
        assertEquals("CSC1015F Chat Room", channels.getListView().getAdapter().getItem(0));
        assertEquals("Tutorial Group A", channels.getListView().getAdapter().getItem(1));
        shadowOf(channels.getListView()).performItemClick(1);
        AppDriver.waitFor("the other channel", () -> AppDriver.texts(main.findViewById(R.id.Content)).contains("Group A meets in the Shuttleworth lab."));
        // Switching channels replaces the list, so messages from the first channel disappear.
        assertFalse(AppDriver.texts(main.findViewById(R.id.Content)).contains("See you in the lab"));
        main.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        // Finishing and destroying the activity must stop the poll, so no Timer- thread started
        // during the test may still be running.
        AppDriver.waitFor("the chat poll to end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !before.contains(t) && t.getName().startsWith("Timer-")));
    }

    @Test
    public void chatShowsFortyMessagesAPageAndTapForMoreShowsOlderOnes() throws Exception {
        // Forty new messages fill exactly one page, which pushes the older seeded message onto the
        // next page.
        String[] bodies = new String[40];
        for (int i = 0; i < 40; i++) bodies[i] = "Practical question " + (i + 1);
        AppDriver.startServers();
        post("lec001", "lect1", "ch-phy-main", bodies);
        Main main = tool("stu002", "pass2", "PHY1004W 2026", "Chat Room");
        List<String> page = AppDriver.loaded(main);
        // This site has a single channel, so the channel switch is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.ChatBoxSwitch).getVisibility());
        assertTrue(page.contains("Practical question 1"));
        assertTrue(page.contains("Practical question 40"));
        assertFalse(page.contains("Anyone want to study for the practical together?"));
        AppDriver.tap(main.findViewById(R.id.Content), "Tap for More");
        AppDriver.waitFor("the older page", () -> AppDriver.texts(main.findViewById(R.id.Content)).contains("Anyone want to study for the practical together?"));
        // The older page is placed above the newest page.
        AppDriver.inOrder(AppDriver.texts(main.findViewById(R.id.Content)), "Anyone want to study for the practical together?", "Practical question 1", "Practical question 40");
        // With no older messages left, the Tap for More entry goes away.
        assertFalse(AppDriver.texts(main.findViewById(R.id.Content)).contains("Tap for More"));
        // Leaving the room stops its poll before the next test.
        leave(main, "PHY1004W 2026");
    }

    @Test
    public void otherToolOpensItsPageAndLinksOnItsHostWithTheSessionCookieAndAGatewayGoesBackToLogin() throws Exception {
        Main main = tool("stu001", "pass1", "CSC1015F 2026", "Gradebook");
        // The WebView is added once the tool's page is ready, so the test waits for it.
        AppDriver.waitFor("the web view", () -> webView(main.findViewById(R.id.Content)) != null);
        WebView view = webView(main.findViewById(R.id.Content));
        assertEquals("https://vula.uct.ac.za/portal/tool-reset/csc-tool-gb", shadowOf(view).getLastLoadedUrl());
        String cookie = CookieManager.getInstance().getCookie("https://vula.uct.ac.za/portal/tool-reset/csc-tool-gb");
        assertTrue(String.valueOf(cookie), cookie.startsWith("JSESSIONID="));
        // The view stays hidden until the page reports that it has finished loading.
        assertEquals(View.GONE, view.getVisibility());
        browse(view);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertFalse(AppDriver.loaded(main).contains("Failed to load – tap to retry"));
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.example.org/"); // a link in the page
        // A link to another host is loaded without the session cookie.
        assertFalse(String.valueOf(shadowOf(view).getLastAdditionalHttpHeaders()).contains("JSESSIONID"));
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://vula.uct.ac.za/portal/tool-reset/csc-tool-gb");
        // A link on the site's own host carries the same session cookie as an extra header.
        assertEquals(cookie, shadowOf(view).getLastAdditionalHttpHeaders().get("Cookie"));

        // Ending the session on the server makes the next page load of the tool fail to
        // authenticate.
        request("DELETE", "/direct/session/" + cookie.substring("JSESSIONID=".length()), cookie, null);
        browse(view);
        // The app answers that page by returning to the Login screen.
        assertNotNull(AppDriver.next(main, Login.class));
    }
}
