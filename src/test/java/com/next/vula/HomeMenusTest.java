/*
 * Robolectric tests of the home screen and the two side menus. They cover the greeting, the
 * weather banner and popups; toggling the menus with their buttons, the Menu key and Back;
 * emergency contacts with copy, call and save; and logout with push-token removal. They also cover
 * restoring the last selection after the process ends, reloading after a failed load, and server
 * flags that pick the feature tiles. Most tests start from the signed-in helper and the
 * content/feature helpers in CampusTest, plus AppDriver for taps, dialogs and started intents.
 * Tests that stop the server or rewrite backend/settings.json put both back in finally blocks,
 * because later tests share the same data directory and servers.
 */
package com.next.vula;

import static com.next.vula.CampusTest.content;
import static com.next.vula.CampusTest.feature;
import static com.next.vula.AppDriver.button;
import static com.next.vula.AppDriver.tap;
import static com.next.vula.AppDriver.title;
import static com.next.vula.CampusTest.thandi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.rennevio.vulapackage.Login;
import com.rennevio.vulapackage.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HomeMenusTest {

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    static boolean shown(Main main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Sends both halves of a key press, down then up, through the decor view, so the activity
     * handles it as a real hardware key.
     */
    static void press(Main main, int key) {
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /** The advert image, last on the home screen. */
    static CustomAdview advert(Main main) {
        // The advert is expected to be the last child of Content; if another view ends up last,
        // the cast throws ClassCastException.
        android.view.ViewGroup content = main.findViewById(R.id.Content);
        return (CustomAdview) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void homeShowsGreetingWeatherBannerAndPopups() throws Exception {
        Main main = thandi();
        // The final home tile text appears only after the large ad slot has given up, and the
        // exact content list below depends on that.
        AppDriver.waitFor("the large ad to fail", () -> content(main).contains("Let's Get Started"));
        assertEquals("Hello Thandi", title(main));
        // A popup with the server's welcome message and a Close button is already open when home
        // loads.
        assertEquals(List.of("Welcome back! The exam timetable is out.", "Close"), AppDriver.dialogTexts());
        assertEquals(List.of("Mostly Sunny, 21°C", "Tap for Campus Weather", "Exam timetable now available", "Let's Get Started", "Swipe right for more"), content(main));
        View weather = main.findViewById(R.id.WeatherMainBanner);
        // The banner toggles between the one-line summary and the detailed weather; a second click
        // puts "Tap for Campus Weather" back as the second entry.
        weather.performClick();
        assertTrue(content(main).containsAll(List.of("Last Update: 10 Minutes Ago", "Max: 25°C", "Wind Dir: SSE")));
        weather.performClick();
        assertEquals("Tap for Campus Weather", content(main).get(1));
        assertFalse(content(main).contains("Max: 25°C"));
        tap(main.findViewById(R.id.Content), "Exam timetable now available");
        // A news tile with a link starts an ACTION_VIEW intent for that URL.
        assertEquals("http://www.uct.ac.za/calendar/", AppDriver.started(main, Intent.ACTION_VIEW).getDataString());
        // On home, the extra right-menu button opens the about dialog, whose first text starts
        // with "App Designed By".
        main.findViewById(R.id.RightMenuButtonExtra).performClick();
        assertTrue(AppDriver.dialogTexts().get(0).startsWith("App Designed By"));
        feature(main, "UCT Maps", "Upper Campus");
        // From a feature, opening the left menu and pressing its settings button returns to home
        // and leaves the menu closed.
        main.findViewById(R.id.LeftMenuButton).performClick();
        main.findViewById(R.id.menuSettingsButton).performClick();
        AppDriver.waitFor("home again", () -> content(main).contains("Tap for Campus Weather"));
        assertEquals("Hello Thandi", title(main));
        assertFalse(shown(main, R.id.LeftMenuScroller));
    }

    @Test
    public void missingWeatherAndAPlainAdvertUrl() throws Exception {
        Main main = AppDriver.signedIn("University of South Africa", "uni001", "pass1");
        assertEquals("Hello Sipho", title(main));
        // With no weather data the banner shows only a placeholder and "No Weather Available", and
        // those are the only texts in the content.
        assertEquals(List.of("...", "No Weather Available"), content(main));
        advert(main).performClick();
        // A plain http advert URL is handed to the system as ACTION_VIEW instead of opening an
        // in-app feature.
        assertEquals("http://localhost/index.html", AppDriver.started(main, Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void menusFollowTheButtonsBackAndTheMenuKey() throws Exception {
        Main main = thandi();
        // The left menu lists Home, the user's name and id, their sites, then the "Other" group of
        // features, and ends with Logout.
        assertEquals(List.of("Home", "Thandi Nkosi", "STU001", "My Workspace", "CSC1015F 2026", "MAM1000W 2026", "Other", "Downloads", "Emergency Contacts",
                "Jammie Shuttle", "UCT Calendar", "UCT Radio", "UCT Maps", "UCT Trade", "Varsity News", "Logout"), AppDriver.texts(main.findViewById(R.id.LeftMenu)));
        main.findViewById(R.id.LeftMenuButton).performClick();
        assertTrue(shown(main, R.id.LeftMenuScroller));
        main.findViewById(R.id.LeftMenuButton).performClick();
        assertFalse(shown(main, R.id.LeftMenuScroller));
        // Home has no site tools, so the right menu button is INVISIBLE (it keeps its space)
        // rather than GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.RightMenuButton).getVisibility());
        main.findViewById(R.id.LeftMenuButton).performClick();
        tap(main.findViewById(R.id.LeftMenu), "CSC1015F 2026");
        // Once a site is selected, the right menu fills with that site's tools under a "Course
        // Tools" heading.
        assertEquals("Course Tools", AppDriver.texts(main.findViewById(R.id.RightMenu)).get(0));
        main.findViewById(R.id.RightMenuButton).performClick();
        assertTrue(shown(main, R.id.RightMenuScroller));
        main.findViewById(R.id.RightMenuButton).performClick();
        assertFalse(shown(main, R.id.RightMenuScroller));
        // The Menu key toggles the left menu the same way its button does.
        press(main, KeyEvent.KEYCODE_MENU);
        assertTrue(shown(main, R.id.LeftMenuScroller));
        press(main, KeyEvent.KEYCODE_MENU);
        assertFalse(shown(main, R.id.LeftMenuScroller));
        main.findViewById(R.id.RightMenuButton).performClick();
        // Back first closes an open menu and does not finish the activity.
        press(main, KeyEvent.KEYCODE_BACK);
        assertFalse(shown(main, R.id.RightMenuScroller));
        assertFalse(main.isFinishing());
        // With no menu open, the first Back only shows a toast and the second finishes Main.
        press(main, KeyEvent.KEYCODE_BACK);
        assertEquals("Press Again To Exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        press(main, KeyEvent.KEYCODE_BACK);
        assertTrue(main.isFinishing());
    }

    @Test
    public void emergencyContactsCopyThenCallOrSave() throws Exception {
        Main main = thandi();
        main.findViewById(R.id.LeftMenuButton).performClick();
        tap(main.findViewById(R.id.LeftMenu), "Emergency Contacts");
        // The contacts replace the left menu's entries; the "Back" entry appearing marks the list
        // as built.
        AppDriver.waitFor("the contacts", () -> AppDriver.texts(main.findViewById(R.id.LeftMenuScroller)).contains("Back"));
        assertEquals(List.of("Emergency Contacts", "Ambulance", "CPT Mountain Rescue", "CPT Sea Rescue", "Cell Phone Emergency", "Fire Department",
                "Police Department", "UCT Campus Protection Services", "Back"), AppDriver.texts(main.findViewById(R.id.LeftMenuScroller)));
        tap(main.findViewById(R.id.LeftMenuScroller), "Police Department");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping a contact copies "name - number" to the clipboard before showing the dialog.
        assertEquals("Police Department - 10111", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(List.of("Police Department (10111) contact details have been copied to your clipboard.", "Save Contact", "Call Contact"), AppDriver.dialogTexts());
        // CALL_PHONE is requested when the dialog opens; the grant that follows lets the Call
        // button start ACTION_CALL directly.
        assertTrue(List.of(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CALL_PHONE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("tel:10111", AppDriver.started(main, Intent.ACTION_CALL).getDataString());
        tap(main.findViewById(R.id.LeftMenuScroller), "Ambulance");
        // The neutral button is Save Contact, which starts the contacts insert intent with the
        // number in the PHONE extra.
        button(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("10177", AppDriver.started(main, ContactsContract.Intents.Insert.ACTION).getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // The Back entry restores the normal left menu, recognised by its Logout entry.
        tap(main.findViewById(R.id.LeftMenuScroller), "Back");
        AppDriver.waitFor("the menu back", () -> AppDriver.texts(main.findViewById(R.id.LeftMenuScroller)).contains("Logout"));
    }

    @Test
    public void logoutAsksThenDeregistersPurgesAndShowsTheForm() throws Exception {
        Main main = thandi();
        // backend/tokens.json in the data directory holds registered push tokens; this device's
        // Firebase token must be in it before logout and gone after.
        File tokens = new File(System.getProperty("standin.data"), "backend/tokens.json");
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(Files.readString(tokens.toPath()).contains(token));
        main.findViewById(R.id.LeftMenuButton).performClick();
        tap(main.findViewById(R.id.LeftMenu), "Logout");
        assertEquals(List.of("Are you sure you want to logout?", "No", "Yes"), AppDriver.dialogTexts());
        // "No" only dismisses the dialog, and Main keeps running.
        button(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        tap(main.findViewById(R.id.LeftMenu), "Logout");
        button(AlertDialog.BUTTON_POSITIVE);
        AppDriver.waitFor("the logout", main::isFinishing);
        // Main finishes after starting Login; building Login from that same intent must show the
        // sign-in form.
        Login login = Robolectric.buildActivity(Login.class, AppDriver.started(main, Login.class.getName())).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.LoginLayout).getVisibility());
        assertFalse(Files.readString(tokens.toPath()).contains(token));
        // Logout clears the in-memory session, and bootStrap finds no saved session to restore.
        assertNull(StateManager.session);
        assertNull(StateManager.bootStrap(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void leavingSavesTheSelectionAndTheNextStartResumesIt() throws Exception {
        // Activities are built by hand here, so the servers are started explicitly first.
        AppDriver.startServers();
        Login login = AppDriver.launch();
        AppDriver.signIn(login, "University of Cape Town", "stu001", "pass1");
        assertTrue(AppDriver.loginEnded(login));
        // The intent Login used to start Main is reused for every restart below.
        Intent start = shadowOf(login).getNextStartedActivity();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, start).setup();
        feature(controller.get(), "UCT Maps", "Upper Campus");
        // Pausing and stopping gives Main the point at which it saves the current selection.
        controller.pause().stop();
        // the system starts Main again after its process was ended
        StateManager.session = null;
        controller = Robolectric.buildActivity(Main.class, start).setup();
        Main resumed = controller.get();
        AppDriver.waitFor("the maps", () -> content(resumed).contains("Upper Campus"));
        assertEquals("UCT Maps", title(resumed));
        // Choosing a site tool changes the selection, so the next restart must restore this newer
        // one.
        tap(resumed.findViewById(R.id.LeftMenu), "MAM1000W 2026");
        tap(resumed.findViewById(R.id.RightMenu), "Resources");
        AppDriver.waitFor("the resources", () -> content(resumed).contains("Tutorials"));
        controller.pause().stop();
        // This time the session is still in memory, and the saved selection is restored just the
        // same.
        Main again = Robolectric.buildActivity(Main.class, start).setup().get();
        AppDriver.waitFor("the resources", () -> content(again).contains("Tutorials"));
        assertEquals("Resources", title(again));
    }

    @Test
    public void titleTapAfterAFailedLoadReloads() throws Exception {
        Main main = thandi();
        // With the server down, the feature shows its retry text instead of content.
        StandInServer.stop();
        try {
            feature(main, "Jammie Shuttle", "Failed to load – tap to retry");
        } finally {
            AppDriver.startServers();
        }
        // Tapping the title reloads the current feature; with the server back, the documents load
        // and the error text goes away.
        main.findViewById(R.id.Title).performClick();
        AppDriver.waitFor("the documents", () -> content(main).contains("Weekday Timetable"));
        assertFalse(content(main).contains("Failed to load – tap to retry"));
    }

    @Test
    public void serverFlagsChooseTheTilesAndTheAdvertOpensItsFeature() throws Exception {
        // The server reads its feature flags from this file; the original text is kept so the
        // finally block can put it back.
        File settings = new File(System.getProperty("standin.data"), "backend/settings.json");
        String saved = Files.readString(settings.toPath());
        // The server is down while the file changes; the finally block stops it again, restores
        // the text and restarts it, so later tests see the original flags.
        StandInServer.stop();
        // UCT's radio and maps off, and no large ad slot, so the advert image (FEATURE:UCT_TRADE) shows
        String changed = saved;
        // replaceFirst takes a regex, but these flag names have no metacharacters, so each flag
        // matches literally; for example "uct_radio_enabled\": true" becomes "uct_radio_enabled\":
        // false". If the file's spacing differs, nothing changes and the checks below fail.
        for (String flag : List.of("uct_radio_enabled", "uct_maps_enabled", "admob_large_enabled")) changed = changed.replaceFirst(flag + "\": true", flag + "\": false");
        Files.writeString(settings.toPath(), changed);
        try {
            Main main = thandi();
            List<String> menu = AppDriver.texts(main.findViewById(R.id.LeftMenu));
            // With two features switched off, their tiles are gone from the "Other" group, and the
            // order of the remaining tiles is checked.
            assertEquals(List.of("Other", "Downloads", "Emergency Contacts", "Jammie Shuttle", "UCT Calendar", "UCT Trade", "Varsity News", "Logout"),
                    menu.subList(menu.indexOf("Other"), menu.size()));
            // With no large ad slot, the advert image shows, and it opens the trade feature inside
            // the app.
            advert(main).performClick();
            AppDriver.waitFor("the trade store", () -> content(main).contains("Mountain bike"));
            assertEquals("UCT Trade", title(main));
        } finally {
            StandInServer.stop();
            Files.writeString(settings.toPath(), saved);
            AppDriver.startServers();
        }
    }

    @Test
    public void uctContactsStayWithUctUsers() throws Exception {
        Main uct = thandi();
        // Logout is tapped without first opening the menu button, as the entry is reachable
        // directly here.
        tap(uct.findViewById(R.id.LeftMenu), "Logout");
        button(AlertDialog.BUTTON_POSITIVE);
        AppDriver.waitFor("the logout", uct::isFinishing);
        Main guest = AppDriver.signedIn("University of Cape Town", "guest", "guest");
        guest.findViewById(R.id.LeftMenuButton).performClick();
        tap(guest.findViewById(R.id.LeftMenu), "Emergency Contacts");
        AppDriver.waitFor("the contacts", () -> AppDriver.texts(guest.findViewById(R.id.LeftMenuScroller)).contains("Back"));
        // The campus protection contact is kept for the regular account and is missing from the
        // guest's list.
        assertFalse(AppDriver.texts(guest.findViewById(R.id.LeftMenuScroller)).contains("UCT Campus Protection Services"));
    }
}
