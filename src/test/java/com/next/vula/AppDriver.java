package com.next.vula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.rennevio.vulapackage.Login;
import com.rennevio.vulapackage.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Drives the app under Robolectric against the stand-in servers, as a user would; shared by the tests and StartApp. */
public class AppDriver {

    public static void startServers() throws Exception {
        // Both paths come from system properties that the test run must set. A missing one makes
        // new File throw.
        StandInServer.start(new File(System.getProperty("standin.data")), new File(System.getProperty("standin.keystore")), "changeit");
    }

    /** An outage: the stand-in servers stop answering (they keep their sessions for the restart). */
    public static void stopServers() {
        StandInServer.stop();
    }

    /** Login as the launcher starts it. */
    public static Login launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup takes Login through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(Login.class, launcher).setup().get();
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Each wait gives up after 60 seconds, checking every 20 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Runs what background tasks posted. The sleep gives those tasks time to get on.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // A last pass runs whatever the final check left queued, so callers see a settled screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the institution in the picker, types the user and password and taps Login. */
    public static void signIn(Login login, String institution, String user, String password) {
        login.findViewById(R.id.InstitutionButton).performClick();
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView list = picker.getListView();
        // There is no break, so every row with this exact name is clicked. A name not listed
        // clicks none.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(institution)) {
                shadowOf(list).performItemClick(i);
            }
        }
        ((TextView) login.findViewById(R.id.StudentNumberText)).setText(user);
        ((TextView) login.findViewById(R.id.StudentPasswordText)).setText(password);
        login.findViewById(R.id.LoginButton).performClick();
    }

    /** Waits until Login's sign-in has ended: true when it went on to Main. */
    public static boolean loginEnded(Login login) {
        // Finishing means Login moved on. The button enabled again with the form showing means it
        // fell back after a failure.
        waitFor("the sign-in to end", () -> login.isFinishing() || (login.findViewById(R.id.LoginButton).isEnabled() && login.findViewById(R.id.LoginLayout).getVisibility() == View.VISIBLE));
        return login.isFinishing();
    }

    /** Signs in from the launcher and returns the home screen once its content is in. */
    public static Main signedIn(String institution, String user, String password) throws Exception {
        // The servers start on every call, so each test signs in afresh.
        startServers();
        Login login = launch();
        signIn(login, institution, user, password);
        if (!loginEnded(login)) throw new AssertionError("sign-in failed: " + describe(login));
        Main main = next(login, Main.class);
        // The home content counts as in only when Content shows more than one text.
        waitFor("the home screen", () -> texts(main.findViewById(R.id.Content)).size() > 1);
        return main;
    }

    /** The activity of this type that the given one started next (passing over other intents), built and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type.getName())).setup().get();
    }

    /** Waits for the activity to start an intent with this action or class name, passing over others (Main's permission request). */
    public static Intent started(Activity from, String what) {
        // A one-slot array, because the lambda cannot assign a local.
        Intent[] found = new Intent[1];
        waitFor(what, () -> {
            // Each poll takes an intent off the queue. One that does not match is dropped, and no
            // later call sees it.
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName()))) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** Asserts that the app opened this PDF (the end of its path) through its FileProvider, with read access granted. */
    public static void opensPdf(Activity main, String path) {
        Intent view = started(main, Intent.ACTION_VIEW);
        assertEquals("vula.app.provider", view.getData().getAuthority());
        // The path is the failure message, so a mismatch shows it.
        assertTrue(view.getData().getPath(), view.getData().getPath().endsWith("/" + path));
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** The title bar's text. */
    public static String title(Main main) {
        return ((TextView) main.findViewById(R.id.Title)).getText().toString();
    }

    /** The texts of the visible text views under a view, in tree order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // GONE and INVISIBLE both hide a view and its whole subtree, whatever the children's own
        // visibility.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts, e.g. blank fields, are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Waits until Main's content has loaded (its "Loading…" banner has gone) and returns the content's texts. */
    public static List<String> loaded(Main main) {
        waitFor("the content to load", () -> !texts(main.findViewById(R.id.Content)).contains("Loading…"));
        return texts(main.findViewById(R.id.Content));
    }

    /** Asserts that the texts appear in this order in the list. */
    public static void inOrder(List<String> list, String... texts) {
        int at = -1;
        for (String t : texts) {
            // The search starts after the last match, so a repeated text must occur again. For [a,
            // b, a], the texts a, a pass, with at ending at 2.
            int i = list.subList(at + 1, list.size()).indexOf(t);
            if (i < 0) throw new AssertionError("\"" + t + "\" not after index " + at + " in " + list);
            at += i + 1;
        }
    }

    /** Taps the tile (the nearest clickable view) that shows the given text under root. */
    public static View tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return v;
    }

    /** The first visible text view under root showing exactly the given text. */
    public static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        // The match is exact and case-sensitive. An empty text finds an empty EditText, since it
        // is a TextView.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = find(((ViewGroup) root).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** The latest dialog's texts, or an empty list when none is showing. */
    public static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog stays known after it is dismissed, hence the isShowing check.
        return d == null || !d.isShowing() ? new ArrayList<>() : texts(d.getWindow().getDecorView());
    }

    /** Taps a button of the latest dialog. */
    public static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs what the tap posted before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints what the screen shows: its title, the left menu's tiles, the content and any dialog. */
    public static String describe(Activity a) {
        StringBuilder s = new StringBuilder("== " + a.getClass().getSimpleName() + "\n");
        if (a instanceof Main) {
            s.append("title: ").append(((TextView) a.findViewById(R.id.Title)).getText()).append('\n');
            s.append("left menu: ").append(texts(a.findViewById(R.id.LeftMenu))).append('\n');
            s.append("content: ").append(texts(a.findViewById(R.id.Content))).append('\n');
        } else {
            s.append("screen: ").append(texts(a.getWindow().getDecorView())).append('\n');
        }
        s.append("dialog: ").append(dialogTexts()).append('\n');
        return s.toString();
    }

    /** Saves a PNG of the screen where native graphics work; false where they don't. */
    public static boolean screenshot(Activity a, File png) {
        try {
            View decor = a.getWindow().getDecorView();
            // createBitmap throws on a zero side, which a view not yet laid out has.
            Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream(png)) {
                return bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Throwable e) {
            return false;
        }
    }
}
