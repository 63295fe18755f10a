/*
 * Tests for reminders on feed items. Main's Remind Me button starts the Reminder activity; a
 * preset button or the custom date-time picker finishes it with an "epoch" result. deliver()
 * forwards that result to Main by hand, and synced() waits for the button to leave "Syncing". The
 * tests cover a reminder surviving a fresh login, refusal of a custom time too close to now,
 * cancelling (epoch -1), and rollback plus retry when posting fails. The last test checks
 * SessionManager.sendJsonToServer against a server that answers in chunks.
 */
package com.next.vula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.rennevio.vulapackage.Login;
import com.rennevio.vulapackage.R;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Reminders for feed items, through the Reminder activity and the notifications stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /** Taps Remind Me on the expanded item and returns the Reminder activity that Main starts. */
    static Reminder openReminder(Main main) {
        main.findViewById(R.id.RemindMeButton).performClick();
        return AppDriver.next(main, Reminder.class);
    }

    /** Hands the Reminder's result back to Main, as the platform does when it finishes; returns the epoch. */
    static long deliver(Main main, Reminder reminder) {
        // The Reminder must already have finished with RESULT_OK before its result is forwarded.
        assertTrue(reminder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reminder).getResultCode());
        // Activities built separately do not pass results automatically; receiveResult matches the
        // Reminder's own intent against the one Main started for a result and calls Main's
        // onActivityResult.
        shadowOf(main).receiveResult(reminder.getIntent(), Activity.RESULT_OK, shadowOf(reminder).getResultIntent());
        // Missing epochs read as 0; a cancelled reminder returns -1.
        return shadowOf(reminder).getResultIntent().getLongExtra("epoch", 0);
    }

    static String button(Main main) {
        return ((TextView) main.findViewById(R.id.RemindMeButton)).getText().toString();
    }

    /** Waits until the reminder has synced (the button no longer says "Syncing") and returns the button's text. */
    static String synced(Main main) {
        // "Syncing" shows while the reminder is being posted; any other text means the post
        // finished, whether it succeeded or was rolled back.
        AppDriver.waitFor("the reminder to sync", () -> !button(main).equals("Syncing"));
        return button(main);
    }

    /** Whether the collapsed item with this title shows its bell. */
    static boolean bell(Main main, String title) {
        // Climbs from the title's view to the nearest ancestor with a click listener, which is the
        // item's tile, and looks for the bell inside it.
        View tile = AppDriver.find(main.findViewById(R.id.Content), title);
        while (!tile.hasOnClickListeners()) tile = (View) tile.getParent();
        return tile.findViewById(R.id.reminderBell).getVisibility() == View.VISIBLE;
    }

    @Test
    public void reminderIsPostedShownAndComesBackAtTheNextLogin() throws Exception {
        Main main = FeedItemTest.csc();
        String item = "Venue change for Friday's lecture";
        // The item has no reminder yet, so its bell is hidden.
        assertFalse(bell(main, item));
        AppDriver.tap(main.findViewById(R.id.Content), item);
        assertEquals("Remind Me", button(main));
        Reminder reminder = openReminder(main);
        // Eight presets plus Custom are offered.
        assertTrue(AppDriver.texts(reminder.getWindow().getDecorView()).containsAll(Arrays.asList(
                "1 Hour", "4 Hours", "8 Hours", "1 Day", "2 Days", "3 Days", "1 Week", "2 Weeks", "Custom")));
        // Cancel stays GONE while the item has no reminder.
        assertEquals(View.GONE, reminder.findViewById(R.id.cancelReminderButton).getVisibility());
        long before = System.currentTimeMillis();
        reminder.findViewById(R.id.B5).performClick();
        long epoch = deliver(main, reminder);
        // The epoch must lie 48 hours after a moment between the click and now; for example, with
        // before = T and now = T+200, it must fall in [T+172800000, T+172800200].
        assertTrue(epoch >= before + 48 * 3600000L && epoch <= System.currentTimeMillis() + 48 * 3600000L);
        assertEquals("Remind in 2 days", synced(main));
        // A second tap collapses the item so the tile's bell can be checked.
        AppDriver.tap(main.findViewById(R.id.Content), item);
        assertTrue(bell(main, item));

        // A new launch signs in with the saved account, and the reminder must come back on the new
        // Main.
        Login again = AppDriver.launch();
        assertTrue(AppDriver.loginEnded(again));
        Main next = AppDriver.next(again, Main.class);
        AppDriver.tap(next.findViewById(R.id.LeftMenu), "CSC1015F 2026");
        AppDriver.loaded(next);
        assertTrue(bell(next, item));
        AppDriver.tap(next.findViewById(R.id.Content), item);
        assertEquals("Remind in 2 days", button(next));
    }

    @Test
    public void customTimeUnderTenSecondsAheadIsRefused() throws Exception {
        Main main = FeedItemTest.csc();
        AppDriver.tap(main.findViewById(R.id.Content), "Lecture: Loops");
        Reminder reminder = openReminder(main);
        // Custom opens a dialog with a date picker and a time picker.
        reminder.findViewById(R.id.B9).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar at = Calendar.getInstance();
        // The same Calendar moves by 0 then 2 hours. The first pass picks the current minute,
        // which is under ten seconds ahead and so refused; the second pass is two hours ahead and
        // accepted.
        for (int hours : new int[]{0, 2}) {
            at.add(Calendar.HOUR_OF_DAY, hours);
            ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
            ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(at.get(Calendar.HOUR_OF_DAY));
            ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(at.get(Calendar.MINUTE));
            picker.findViewById(R.id.date_time_set).performClick();
            if (hours == 0) {
                // A refused time changes the heading and leaves the Reminder open for another
                // choice.
                assertEquals("Require Larger Period", ((TextView) reminder.findViewById(R.id.reminderHeading)).getText().toString());
                assertFalse(reminder.isFinishing());
            }
        }
        // The pickers have no seconds field, so the accepted epoch falls on a whole minute.
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        assertEquals(at.getTimeInMillis(), deliver(main, reminder));
        assertTrue(synced(main).startsWith("Remind at "));
    }

    @Test
    public void existingReminderCanBeCancelled() throws Exception {
        Main main = FeedItemTest.csc();
        String item = "Lab 1 released";
        AppDriver.tap(main.findViewById(R.id.Content), item);
        Reminder reminder = openReminder(main);
        reminder.findViewById(R.id.B1).performClick();
        deliver(main, reminder);
        // A preset further out than the day presets shows as a date and time instead of a relative
        // delay.
        assertTrue(synced(main).startsWith("Remind at "));

        // Opening the Reminder again for the same item now shows Cancel, because a reminder
        // exists.
        reminder = openReminder(main);
        assertEquals(View.VISIBLE, reminder.findViewById(R.id.cancelReminderButton).getVisibility());
        reminder.findViewById(R.id.cancelReminderButton).performClick();
        // Cancelling returns -1, and the button goes back to "Remind Me".
        assertEquals(-1, deliver(main, reminder));
        assertEquals("Remind Me", synced(main));
    }

    @Test
    public void refusedPostRollsBackAndOffersRetry() throws Exception {
        Main main = FeedItemTest.csc();
        String item = "Welcome to CSC1015F";
        AppDriver.tap(main.findViewById(R.id.Content), item);
        Reminder reminder = openReminder(main);
        reminder.findViewById(R.id.B4).performClick();
        deliver(main, reminder);
        // The synced text of the first reminder is the baseline that the failed change must roll
        // back to.
        String before = synced(main);

        reminder = openReminder(main);
        reminder.findViewById(R.id.B7).performClick();
        AppDriver.stopServers();
        try {
            deliver(main, reminder);
            // The failed post restores the earlier button text and shows a retry prompt naming the
            // item.
            assertEquals(before, synced(main));
            assertTrue(AppDriver.dialogTexts().contains("Failed to sync your reminder for '" + item + "'"));
        } finally {
            AppDriver.startServers();
        }
        // The positive button retries; with the servers back, the 7-day reminder posts and the
        // bell shows.
        AppDriver.button(AlertDialog.BUTTON_POSITIVE);
        AppDriver.waitFor("the retried reminder", () -> button(main).equals("Remind in 7 days"));
        AppDriver.tap(main.findViewById(R.id.Content), item);
        assertTrue(bell(main, item));
    }

    @Test
    public void remindersSentToAServerAnsweringInChunksEndAndARefusalIsNoSuccess() throws Exception {
        String server = SiteFeedTest.chunkedServer();
        SessionManager session = SiteFeedTest.session(server);
        SiteFeedTest.within30s(() -> {
            // Three successive posts must each return true, so a chunked response is read to its
            // end; within30s fails the test if a read hangs instead.
            for (int i = 0; i < 3; i++) assertTrue(session.sendJsonToServer(server + "/api/v2/notifications/create", "{}"));
            // An error status counts as failure, so the call returns false.
            assertFalse(session.sendJsonToServer(server + "/status/500", "{}"));
        });
    }
}
