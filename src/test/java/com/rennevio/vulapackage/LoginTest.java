/*
 * Robolectric tests of the sign-in screen. Before each test, AppDriver.startServers starts the
 * servers, and each test then drives Login through AppDriver. A test checks either the Main screen
 * it leads to, the form's feedback text, a dialog, or what StateManager saved. The cases cover
 * wrong and missing input, guest sign-in, automatic sign-in from saved state, offline mode, an app
 * disabled by the server, an expired session, and moving old downloads.
 */
package com.rennevio.vulapackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.next.vula.AppDriver;
import com.next.vula.Constants;
import com.next.vula.GlobalManager;
import com.next.vula.Main;
import com.next.vula.StateManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void servers() throws Exception {
        AppDriver.startServers();
    }

    /**
     * FeedBackText is where the form shows validation and failure messages.
     */
    private static String feedback(Login login) {
        return ((TextView) login.findViewById(R.id.FeedBackText)).getText().toString();
    }

    @Test
    public void rightPasswordOpensHomeWithGreetingAndSites() throws Exception {
        Main main = AppDriver.signedIn("University of Cape Town", "stu001", "pass1");
        // The home title greets the user by first name, and the left menu lists the user's site
        // titles.
        assertEquals("Hello Thandi", AppDriver.title(main));
        assertTrue(AppDriver.texts(main.findViewById(R.id.LeftMenu)).containsAll(java.util.Arrays.asList("CSC1015F 2026", "MAM1000W 2026")));
    }

    @Test
    public void userWithOnlyAWorkspaceSignsIn() throws Exception {
        Main main = AppDriver.signedIn("University of Cape Town", "stu003", "pass3");
        assertEquals("Hello Lerato", AppDriver.title(main));
        // A user whose only site is their workspace still signs in, and the menu shows that entry.
        assertTrue(AppDriver.texts(main.findViewById(R.id.LeftMenu)).contains("My Workspace"));
    }

    @Test
    public void wrongPasswordFailsAndGivesTheFormBack() {
        Login login = AppDriver.launch();
        AppDriver.signIn(login, "University of Cape Town", "stu001", "wrong");
        // loginEnded is false because Login did not move on to Main.
        assertFalse(AppDriver.loginEnded(login));
        assertEquals("failed to login, please try again", feedback(login));
        // The form is turned back on, and the button shows "Login" again, so the user can retry.
        assertTrue(login.findViewById(R.id.StudentNumberText).isEnabled());
        assertEquals("Login", ((TextView) login.findViewById(R.id.LoginButton)).getText().toString());
    }

    @Test
    public void guestSignsInAsTheGuestUniversitysStudent() throws Exception {
        // The guest credentials map to Constants.GuestUniversity even though a different
        // institution was picked. The saved user name is "STUDENT".
        AppDriver.signedIn("University of Cape Town", "guest", "guest");
        GlobalManager saved = StateManager.bootStrap(RuntimeEnvironment.getApplication());
        assertEquals(Constants.GuestUniversity, saved.getUniversity());
        assertEquals("STUDENT", saved.getUserCreds().getUserName());
    }

    @Test
    public void savedStateSignsInByItself() throws Exception {
        AppDriver.signedIn("University of Cape Town", "stu001", "pass1");
        // A second launch with saved state shows the logo screen and moves on to Main without any
        // input.
        Login again = AppDriver.launch();
        assertEquals(View.VISIBLE, again.findViewById(R.id.LogoLayout).getVisibility());
        assertTrue(AppDriver.loginEnded(again));
        assertEquals("Hello Thandi", AppDriver.title(AppDriver.next(again, Main.class)));
    }

    @Test
    public void noNetworkWithCachedSitesOffersOfflineMode() throws Exception {
        // Signing in first caches the sites. Clearing the active network then makes the next
        // launch offer offline mode instead of signing in.
        AppDriver.signedIn("University of Cape Town", "stu001", "pass1");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Login offline = AppDriver.launch();
        assertFalse(AppDriver.loginEnded(offline));
        assertTrue(AppDriver.dialogTexts().toString().contains("use the app in offline-mode?"));
        // Accepting the dialog opens Main without a network.
        AppDriver.button(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(AppDriver.next(offline, Main.class));
    }

    @Test
    public void disabledAppShowsTheServersMessageAndTheForm() {
        Login login = AppDriver.launch();
        // This institution's server answers that the app is no longer supported. The message
        // appears in a dialog while the login form stays visible.
        AppDriver.signIn(login, "North-West University", "nwu001", "pass1");
        assertFalse(AppDriver.loginEnded(login));
        assertTrue(AppDriver.dialogTexts().toString().contains("no longer supported"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.LoginLayout).getVisibility());
    }

    @Test
    public void anExpiredSessionSignsInAgain() throws Exception {
        // the UNISA stand-in ends a session after two idle seconds
        Main main = AppDriver.signedIn("University of South Africa", "uni001", "pass1");
        // Three seconds is longer than the server's two idle seconds, so the session has expired
        // before the tap.
        Thread.sleep(3000);
        AppDriver.tap(main.findViewById(R.id.LeftMenu), "ENG1501 English");
        // The feed loads with its empty-feed message rather than the retry error. The expired
        // session was therefore renewed by signing in again.
        List<String> feed = AppDriver.loaded(main);
        assertTrue(feed.contains("Looks Clear For Now"));
        assertFalse(feed.contains("Failed to load – tap to retry"));
    }

    @Test
    public void missingFieldsAreNamedInOrder() {
        Login login = AppDriver.launch();
        // Fields are checked in order: institution, then student number, then password. Each click
        // reports only the first one missing.
        login.findViewById(R.id.LoginButton).performClick();
        assertEquals("please select an institution", feedback(login));
        AppDriver.signIn(login, "University of Cape Town", "", "");
        assertEquals("please provide a student number", feedback(login));
        AppDriver.signIn(login, "University of Cape Town", "stu001", "");
        assertEquals("please provide a password", feedback(login));
        // No attempt with a missing field starts another activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void oldDownloadsMoveToTheNewFolders() throws Exception {
        // Marks external storage as mounted, so the download folders can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File old = new File(Environment.getExternalStorageDirectory(), "Vula File Downloads/STU001");
        assertTrue(new File(old, "CSC1015F 2026").mkdirs());
        Files.write(new File(old, "CSC1015F 2026/Lab1.pdf").toPath(), "lab".getBytes());
        Files.write(new File(old, "Timetable.pdf").toPath(), "timetable".getBytes());
        AppDriver.signedIn("University of Cape Town", "stu001", "pass1");
        // Signing in moves the old per-user folder under Vula/UCT. A subfolder keeps its name and
        // contents, but a file at the top level ends up inside a folder named after itself. The
        // old folder is then removed.
        File now = new File(Environment.getExternalStorageDirectory(), "Vula/UCT/STU001");
        assertTrue(new File(now, "CSC1015F 2026/Lab1.pdf").isFile());
        assertTrue(new File(now, "Timetable.pdf/Timetable.pdf").isFile());
        assertFalse(old.exists());
    }
}
