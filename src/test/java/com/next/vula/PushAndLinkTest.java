/*
 * Tests for push notifications and incoming links. push() hands a message with a JSON "parcel" to
 * the GCReceive service and returns every notification posted so far. open() follows a
 * notification's content intent into Login, which must sign in by itself and start Main. linked()
 * starts Login with an ACTION_VIEW URL and signs in through the form, after which Main acts on the
 * link. The filtering test checks that pushes are dropped when nobody is signed in, and when they
 * are expired or aimed at another student, site or tool.
 */
package com.next.vula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.rennevio.vulapackage.Login;
import com.rennevio.vulapackage.R;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushAndLinkTest {

    /**
     * The parcel for an announcement in the signed-in user's site; the same string is pushed and
     * later expected, unchanged, as the intent extra.
     */
    private static final String VENUE = "{\"id\":101,\"title\":\"Venue change\",\"message\":\"Friday's lecture moves to LT3.\",\"siteID\":\"CSC1015F-2026\",\"itemID\":\"ann-3\"}";

    /** Hands the parcel to the push service as the push host does; the notifications shown since. */
    private static List<Notification> push(String parcel) {
        // Creates the service and calls onMessageReceived directly, with a topic message whose
        // only data entry is "parcel".
        Robolectric.buildService(GCReceive.class).create().get().onMessageReceived(new RemoteMessage("/topics/UCT", Collections.singletonMap("parcel", parcel)));
        // getAllNotifications returns every notification posted so far, so when an earlier push in
        // the same test also posted, callers take the last one.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the notification: Login started with its intent, signed in by itself, then Main. */
    private static Main open(Notification n) {
        // getSavedIntent returns the intent wrapped in the PendingIntent, which is what tapping
        // the notification would start.
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        Login login = Robolectric.buildActivity(Login.class, tapped).setup().get();
        // loginEnded must be true here without any form entry, because Login signs in with the
        // saved account.
        assertTrue(AppDriver.loginEnded(login));
        return AppDriver.next(login, Main.class);
    }

    @Test
    public void pushForTheUsersSiteShowsANotificationThatOpensLoginWithTheParcel() throws Exception {
        AppDriver.signedIn("University of Cape Town", "stu001", "pass1");
        List<Notification> shown = push(VENUE);
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("VulaApp", n.getChannelId());
        assertEquals("Venue change", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Friday's lecture moves to LT3.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Login.class.getName(), tapped.getComponent().getClassName());
        // The whole parcel travels to Login as the "parcel" extra, so Login has the item to open
        // once sign-in ends.
        assertEquals(VENUE, tapped.getStringExtra("parcel"));
    }

    @Test
    public void pushesWithNobodySignedInForOthersOrExpiredShowNothing() throws Exception {
        // Nobody is signed in yet, so even a valid parcel posts nothing.
        assertEquals(0, push(VENUE).size());
        AppDriver.signedIn("University of Cape Town", "stu001", "pass1");
        long now = System.currentTimeMillis();
        // "expire" is in epoch milliseconds; a value one minute in the past marks the push as
        // expired.
        assertEquals(0, push("{\"id\":1,\"title\":\"t\",\"message\":\"m\",\"expire\":" + (now - 60000) + "}").size());
        // A push aimed at a different student is dropped.
        assertEquals(0, push("{\"id\":2,\"title\":\"t\",\"message\":\"m\",\"locStudent\":\"UCT-STU002\"}").size());
        // A site the user is not in is dropped.
        assertEquals(0, push("{\"id\":3,\"title\":\"t\",\"message\":\"m\",\"siteID\":\"PHY1004W-2026\"}").size());
        // The site is the user's, but the siteToolID is not one of its tools, so this push is
        // dropped too.
        assertEquals(0, push("{\"id\":4,\"title\":\"t\",\"message\":\"m\",\"siteID\":\"CSC1015F-2026\",\"siteToolID\":\"phy-page-chat\"}").size());
    }

    @Test
    public void tappingTheNotificationSignsInAndOpensTheItemExpandedInItsSite() throws Exception {
        AppDriver.signedIn("University of Cape Town", "stu001", "pass1");
        Main main = open(push(VENUE).get(0));
        // Opening the notification selects the item's site and loads its feed.
        AppDriver.waitFor("the site's feed", () -> AppDriver.texts(main.findViewById(R.id.Content)).contains("Venue change for Friday's lecture"));
        assertEquals("CSC1015F 2026", AppDriver.title(main));
        // The announcement opens expanded, so one entry ends with its author line.
        assertTrue(AppDriver.texts(main.findViewById(R.id.Content)).stream().anyMatch(t -> t.endsWith("\nAnil Naidoo")));
    }

    @Test
    public void tappingToolAndTradeStoreNotificationsOpensThem() throws Exception {
        AppDriver.signedIn("University of Cape Town", "stu001", "pass1");
        // A siteToolID opens that tool inside the site, so the title is the tool's name.
        Main tool = open(push("{\"id\":7,\"title\":\"Files\",\"message\":\"m\",\"siteID\":\"CSC1015F-2026\",\"siteToolID\":\"csc-page-res\"}").get(0));
        assertEquals("Resources", AppDriver.title(tool));
        // The itemID TRADE-STORE opens the trade feature; the earlier notification is still
        // listed, so the new one is the last entry.
        List<Notification> shown = push("{\"id\":8,\"title\":\"Trade\",\"message\":\"m\",\"itemID\":\"TRADE-STORE\"}");
        Main trade = open(shown.get(shown.size() - 1));
        AppDriver.waitFor("the trade store", () -> AppDriver.texts(trade.findViewById(R.id.Content)).contains("My Ads"));
        assertEquals("UCT Trade", AppDriver.title(trade));
    }

    private static Main linked(String url) throws Exception {
        // This path does not use signedIn, so the servers are started here.
        AppDriver.startServers();
        // The link arrives as the data of Login's ACTION_VIEW intent and is acted on only after
        // sign-in.
        Login login = Robolectric.buildActivity(Login.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        AppDriver.signIn(login, "University of Cape Town", "stu001", "pass1");
        assertTrue(AppDriver.loginEnded(login));
        return AppDriver.next(login, Main.class);
    }

    @Test
    public void accessLinkIsDownloadedAfterSignIn() throws Exception {
        // A /access/content/ link points to a file: after sign-in it is downloaded and handed to a
        // viewer as application/pdf.
        Main main = linked("https://vula.uct.ac.za/access/content/group/CSC1015F-2026/CourseOutline.pdf");
        Intent view = AppDriver.started(main, Intent.ACTION_VIEW);
        assertEquals("application/pdf", view.getType());
        // The saved copy keeps the link's file name.
        assertTrue(view.getData().getPath().endsWith("/CourseOutline.pdf"));
    }

    @Test
    public void portalLinkOpensItsSiteAfterSignIn() throws Exception {
        // A /portal/site/ link opens that site, whose title shows the site id with a space in
        // place of the hyphen.
        Main main = linked("https://vula.uct.ac.za/portal/site/MAM1000W-2026");
        AppDriver.waitFor("the site's feed", () -> AppDriver.texts(main.findViewById(R.id.Content)).contains("Tutorial 1 solutions"));
        assertEquals("MAM1000W 2026", AppDriver.title(main));
    }
}
