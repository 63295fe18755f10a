/*
 * Robolectric tests that sign in, open a course feed and drive its items. Tapping an item toggles
 * its expanded details. Content with a table goes to a WebView instead of the text view. Tapping
 * an attachment downloads it to external storage and opens it as a PDF. The download is checked
 * byte for byte against the file under the directory named by the "standin.data" system property.
 * csc() builds the shared starting point and is also called from ReminderTest. The failure test
 * stops the servers and restarts them in a finally block, so the retry and later tests find them
 * running.
 */
package com.next.vula;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.rennevio.vulapackage.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** A feed item expands and collapses; its attachments download and open. */
@RunWith(RobolectricTestRunner.class)
public class FeedItemTest {

    /** Signs in as stu001 on a device with its external storage mounted and opens CSC1015F's feed. */
    static Main csc() throws Exception {
        // Set before sign-in, so storage already reports mounted when a download later resolves
        // its target under getExternalStorageDirectory().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Main main = AppDriver.signedIn("University of Cape Town", "stu001", "pass1");
        AppDriver.tap(main.findViewById(R.id.LeftMenu), "CSC1015F 2026");
        // Callers tap feed items straight after this returns, so the feed must have finished
        // loading first.
        AppDriver.loaded(main);
        return main;
    }

    /**
     * List.toString joins every entry into one string, so contains() matches text inside any
     * single entry, including embedded newlines such as "\nAuthor" within an expanded item.
     */
    static String content(Main main) { // the feed's texts
        return AppDriver.texts(main.findViewById(R.id.Content)).toString();
    }

    /**
     * ShadowDialog keeps every dialog shown so far, dismissed or not, so this is a running total;
     * callers compare it before and after an action to get the number that action added.
     */
    static int progressDialogs() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) n++;
        return n;
    }

    @Test
    public void tapExpandsWithDetailsAndTapAgainCollapses() throws Exception {
        Main main = csc();
        AppDriver.tap(main.findViewById(R.id.Content), "Lab 1 released");
        String expanded = content(main);
        // The leading newline checks that the author name starts its own line inside the expanded
        // entry, not just that it appears somewhere.
        assertTrue(expanded, expanded.contains("\nAnil Naidoo"));
        assertTrue(expanded.contains("Lab 1 is attached. Submit it on the automarker by Friday."));
        assertTrue(expanded.contains("Lab1.pdf"));
        // A second tap on the same title collapses the item, so the attachment name and the author
        // line must both drop out of the content.
        AppDriver.tap(main.findViewById(R.id.Content), "Lab 1 released");
        assertFalse(content(main).contains("Lab1.pdf"));
        assertFalse(content(main).contains("Anil Naidoo"));

        // Assignments and calendar events add their own detail lines when expanded, in the exact
        // order asserted here.
        AppDriver.tap(main.findViewById(R.id.Content), "Assignment 1: Python basics");
        assertTrue(content(main).contains("\nAssignment Status: Open | Please Submit Online"));
        AppDriver.tap(main.findViewById(R.id.Content), "Class Test 1");
        assertTrue(content(main).contains("Calendar Category: Exam\nEvent Duration: 1 Hour and 30 Minutes"));
    }

    @Test
    public void contentWithATableShowsInTheWebView() throws Exception {
        // A different account and course are used because the item whose content holds a table is
        // in that feed.
        Main main = AppDriver.signedIn("University of Cape Town", "stu002", "pass2");
        AppDriver.tap(main.findViewById(R.id.LeftMenu), "PHY1004W 2026");
        AppDriver.loaded(main);
        AppDriver.tap(main.findViewById(R.id.Content), "Test marks");
        View expanded = main.findViewById(R.id.GeneralExpandContentWebview);
        assertEquals(View.VISIBLE, expanded.getVisibility());
        // ShadowWebView records the last loadDataWithBaseURL call, so the HTML handed to the
        // WebView can be checked without rendering it.
        assertTrue(shadowOf((WebView) expanded).getLastLoadDataWithBaseURL().data.contains("<td>61%</td>"));
        // The plain-text view is GONE while the WebView shows, so only one of the two holds the
        // content.
        assertEquals(View.GONE, main.findViewById(R.id.GeneralExpandContent).getVisibility());
    }

    @Test
    public void attachmentDownloadsUnderTheVulaFolderAndOpens() throws Exception {
        Main main = csc();
        AppDriver.tap(main.findViewById(R.id.Content), "Lab 1 released");
        // Starting from the negated count means that adding the count after the download leaves
        // only this download's dialogs; for example, 1 before and 3 after gives -1 + 3 = 2.
        int progress = -progressDialogs();
        AppDriver.tap(main.findViewById(R.id.Content), "Lab1.pdf");
        AppDriver.opensPdf(main, "Lab1.pdf");
        // The saved copy sits in a folder built from the institution code, the upper-cased user id
        // (stu001 becomes STU001) and the site title.
        File file = new File(Environment.getExternalStorageDirectory(), "Vula/UCT/STU001/CSC1015F 2026/Lab1.pdf");
        // The downloaded bytes must equal the served source file exactly, so a truncated or
        // re-encoded download fails here.
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("standin.data"),
                "sakai/vula.uct.ac.za/content/attachment/CSC1015F-2026/Announcements/ann-2/Lab1.pdf").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(2, progress + progressDialogs()); // "Preparing Download..." and the progress bar
        // Once the PDF has opened, none of the progress dialogs may still be on screen.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());

        // the file is there now: Open File opens it, Re-Download fetches it again
        AppDriver.tap(main.findViewById(R.id.Content), "Lab1.pdf");
        // The file is already on disk, so the tap raises a choice dialog instead of starting a
        // download.
        AlertDialog exists = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Open File", exists.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        exists.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.opensPdf(main, "Lab1.pdf");
        AppDriver.tap(main.findViewById(R.id.Content), "Lab1.pdf");
        exists = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Re-Download", exists.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Zeroing the modification time lets the test see the re-download: rewriting the file
        // gives it a current timestamp, which is greater than 0.
        file.setLastModified(0);
        exists.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.opensPdf(main, "Lab1.pdf");
        assertTrue(file.lastModified() > 0);
    }

    @Test
    public void cancelledDownloadFreesTheScreen() throws Exception {
        Main main = csc();
        AppDriver.tap(main.findViewById(R.id.Content), "Lab 1 released");
        AppDriver.tap(main.findViewById(R.id.Content), "Lab1.pdf");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation()); // locked while it downloads
        ShadowDialog.getLatestDialog().cancel(); // "Preparing Download..."
        // Polled rather than asserted at once, because the orientation is unlocked only once the
        // cancelled download has wound down.
        AppDriver.waitFor("the screen to be free", () -> main.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Test
    public void failedDownloadOffersRetry() throws Exception {
        Main main = csc();
        AppDriver.tap(main.findViewById(R.id.Content), "Assignment 1: Python basics");
        // With the servers down the download must fail; the finally block restarts them even if
        // the wait times out.
        AppDriver.stopServers();
        try {
            AppDriver.tap(main.findViewById(R.id.Content), "Assignment1.pdf");
            AppDriver.waitFor("the retry prompt", () -> AppDriver.dialogTexts().contains("Failed To Download \nAssignment1.pdf"));
        } finally {
            AppDriver.startServers();
        }
        // A failed download leaves no partial file at the target path.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Vula/UCT/STU001/CSC1015F 2026/Assignment1.pdf").exists());
        // The positive button is the retry; with the servers back it downloads and opens the PDF.
        AppDriver.button(AlertDialog.BUTTON_POSITIVE);
        AppDriver.opensPdf(main, "Assignment1.pdf");
    }
}
