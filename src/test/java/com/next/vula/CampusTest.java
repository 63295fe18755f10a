package com.next.vula;

import static com.next.vula.AppDriver.button;
import static com.next.vula.AppDriver.find;
import static com.next.vula.AppDriver.opensPdf;
import static com.next.vula.AppDriver.tap;
import static com.next.vula.AppDriver.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.rennevio.vulapackage.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CampusTest {

    @Before
    public void phoneStorage() {
        // Runs before every test so that Environment reports mounted storage, the state
        // AppUtils.hasExternalStorage tests for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Thandi, a UCT student, signed in from the launcher. */
    static Main thandi() throws Exception {
        // Starts the servers each time, so every test begins from its own sign-in.
        return AppDriver.signedIn("University of Cape Town", "stu001", "pass1");
    }

    static List<String> content(Main main) {
        return AppDriver.texts(main.findViewById(R.id.Content));
    }

    /** Opens the left menu, taps the feature and waits for the text. */
    static void feature(Main main, String name, String shown) {
        // The feature tiles sit in the left menu, which must be opened before a tile can be
        // tapped. waitFor then polls for up to sixty seconds for the shown text.
        main.findViewById(R.id.LeftMenuButton).performClick();
        tap(main.findViewById(R.id.LeftMenu), name);
        AppDriver.waitFor(shown, () -> content(main).contains(shown));
    }

    static File downloads(String folder) {
        // The user signs in as stu001, but the app's folder for that user is STU001, in upper
        // case.
        return new File(Environment.getExternalStorageDirectory(), "Vula/UCT/STU001/" + folder);
    }

    /** A file downloaded earlier. */
    static void put(String folder, String name, int size) throws Exception {
        downloads(folder).mkdirs();
        // Writes zero bytes, so only the size matters. For example, 1536 gives the "1.5 KB" shown
        // later, because 1536 / 1024 = 1.5.
        Files.write(new File(downloads(folder), name).toPath(), new byte[size]);
    }

    @Test
    public void jammieAndMapsDocumentsDownloadIntoTheirFoldersAndOpen() throws Exception {
        Main main = thandi();
        feature(main, "Jammie Shuttle", "Weekday Timetable");
        assertEquals(List.of("Weekday Timetable", "Monday to Friday", "Weekend Timetable", "Saturday and Sunday"), content(main));
        tap(main.findViewById(R.id.Content), "Weekday Timetable");
        // The PDF must come through the FileProvider with a path ending in the download folder and
        // file name. The file must also exist on disk.
        opensPdf(main, "Jammie Schedule/jammie-weekday.pdf");
        assertTrue(new File(downloads("Jammie Schedule"), "jammie-weekday.pdf").isFile());
        feature(main, "UCT Maps", "Upper Campus");
        assertEquals(List.of("Health Sciences Campus", "Tap To Download", "Middle Campus", "Tap To Download", "Upper Campus", "Tap To Download"), content(main));
        tap(main.findViewById(R.id.Content), "Upper Campus");
        opensPdf(main, "UCT Maps/map-upper-campus.pdf");
        assertTrue(new File(downloads("UCT Maps"), "map-upper-campus.pdf").isFile());
    }

    @Test
    public void downloadsListOpenRenameAndDelete() throws Exception {
        Main main = thandi();
        feature(main, "Downloads", "You Have No Downloads");
        // Index 1 is the greeting line, which holds the user's first name.
        assertEquals("All in due time, Thandi", content(main).get(1));
        put("UCT Maps", "map.pdf", 1536);
        put("UCT Maps", "other.pdf", 12);
        put("jammie notes", "b.txt", 3);
        put("Jammie Schedule", "a.pdf", 3);
        feature(main, "Downloads", "UCT Maps");
        // The order ignores case. A case-sensitive sort would put "Jammie Schedule" and "UCT Maps"
        // before "jammie notes".
        assertEquals(List.of("jammie notes", "Jammie Schedule", "UCT Maps"), content(main));
        tap(main.findViewById(R.id.Content), "UCT Maps");
        // The sizes trace through dataUnits: 12 stays "12 B", while 1536 becomes "1.5 KB".
        // other.pdf, written after map.pdf, is listed first.
        assertEquals(List.of("jammie notes", "Jammie Schedule", "UCT Maps", "Options", "other.pdf", "12 B", "Options", "map.pdf", "1.5 KB"), content(main));
        tap(main.findViewById(R.id.Content), "map.pdf");
        opensPdf(main, "UCT Maps/map.pdf");
        // findViewById returns the first Options button in the tree, which belongs to other.pdf.
        // The rename and delete below both act on that file, which is why map.pdf is the one left.
        main.findViewById(R.id.FileSubMenu).performClick();
        // The positive button of the options dialog chooses rename; the negative button, used
        // further down, deletes.
        button(AlertDialog.BUTTON_POSITIVE);
        rename("Map");
        // "Map" is refused even though the file on disk is map.pdf, so the clash check treats
        // names that differ only in case as the same.
        assertEquals("File name exists already.", AppDriver.dialogTexts().get(0));
        rename("campus");
        // The new name keeps the original ".pdf" extension.
        assertTrue(content(main).contains("campus.pdf"));
        assertTrue(new File(downloads("UCT Maps"), "campus.pdf").isFile());
        main.findViewById(R.id.FileSubMenu).performClick();
        button(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(content(main).contains("campus.pdf"));
        assertEquals(List.of("map.pdf"), List.of(downloads("UCT Maps").list()));
        main.findViewById(R.id.TrashFolder).performClick();
        // The first trash button belongs to "jammie notes", the first folder in the list.
        assertEquals("Are you sure you wish to delete 'jammie notes' and all of its contents?", AppDriver.dialogTexts().get(0));
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Jammie Schedule", "UCT Maps", "Options", "map.pdf", "1.5 KB"), content(main));
        // The directory must still exist, or list() would return null. It holds nothing, and an
        // empty folder is no longer listed.
        assertEquals(0, downloads("jammie notes").list().length);
    }

    private static void rename(String name) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(d.getWindow().getDecorView(), "")).setText(name); // the name field starts empty
        button(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void deletingTheLastFileOfAFolderRemovesTheFolder() throws Exception {
        // Files placed before sign-in are found when Downloads first opens.
        put("UCT Maps", "a.pdf", 1);
        put("UCT Maps", "b.pdf", 1);
        Main main = thandi();
        feature(main, "Downloads", "UCT Maps");
        tap(main.findViewById(R.id.Content), "UCT Maps");
        // Each pass deletes whatever file is first at that moment, so two passes empty the folder.
        for (int i = 0; i < 2; i++) {
            main.findViewById(R.id.FileSubMenu).performClick();
            button(AlertDialog.BUTTON_NEGATIVE);
        }
        // With no files left, the folder disappears and the empty-downloads message returns.
        assertEquals(List.of("You Have No Downloads", "All in due time, Thandi"), content(main));
    }

    @Test
    public void calendarShowsTheCalendarPagesTables() throws Exception {
        Main main = thandi();
        main.findViewById(R.id.LeftMenuButton).performClick();
        tap(main.findViewById(R.id.LeftMenu), "UCT Calendar");
        ViewGroup content = main.findViewById(R.id.Content);
        // The calendar is ready only once a WebView is the last child of the content area.
        AppDriver.waitFor("the calendar", () -> content.getChildAt(content.getChildCount() - 1) instanceof WebView);
        // Reads the HTML the app passed to loadDataWithBaseURL, as the page was built rather than
        // as it would be drawn.
        String page = shadowOf((WebView) content.getChildAt(content.getChildCount() - 1)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<table class=\"table table-bordered table-condensed\" style=\"font-size:14px;\">"));
        assertTrue(page.contains("<td>First quarter</td>") && page.contains("<td>November examinations</td>"));
        assertFalse(page.contains("back to top") || page.contains("Footer"));
        // The stylesheet and script the page links to must be non-empty app assets; read returning
        // -1 would mean an empty file.
        for (String linked : List.of("css/bootstrap.min.css", "jquery.min.js")) assertTrue(linked, main.getApplicationContext().getAssets().open(linked).read() != -1);
        assertEquals("UCT Calendar", title(main));
    }

    @Test
    public void newsShowsTheFirstArticleAndWalksTheOthers() throws Exception {
        Main main = thandi();
        feature(main, "Varsity News", "Jammie Shuttle adds late-night route");
        // The first article shows no Previous button.
        assertEquals(List.of("Jammie Shuttle adds late-night route", "Next"), content(main));
        WebView article = (WebView) ((ViewGroup) main.findViewById(R.id.ArticleWebviewSpace)).getChildAt(0);
        assertTrue(shadowOf(article).getLastLoadDataWithBaseURL().data.contains("Buses leave every 20 minutes until 02:00."));
        main.findViewById(R.id.NextArticleButton).performClick();
        assertEquals(List.of("Library extends exam hours", "Previous", "Next"), content(main));
        main.findViewById(R.id.NextArticleButton).performClick();
        // The third article is the last, so it shows no Next button.
        assertEquals(List.of("Ikey Tigers win the Varsity Cup final", "Previous"), content(main));
        main.findViewById(R.id.PreviousArticleButton).performClick();
        // Two steps back return to the first article.
        main.findViewById(R.id.PreviousArticleButton).performClick();
        assertEquals(List.of("Jammie Shuttle adds late-night route", "Next"), content(main));
    }

    @Test
    public void radioStreamsUntilTappedAgainOrStoppedFromAnotherScreen() throws Exception {
        // Registers the stream address with ShadowMediaPlayer so the shadow player has media info
        // for it when the app loads it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Constants.UCT_RADIO_TARGET), new ShadowMediaPlayer.MediaInfo(-1, 0));
        List<MediaPlayer> players = new java.util.ArrayList<>();
        // Records every player the app creates so each stream's state can be checked on its own.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Main main = thandi();
        feature(main, "UCT Radio", "Tap To Start Streaming");
        assertEquals(List.of("Tap To Start Streaming", "Ready When You Are"), content(main));
        tap(main.findViewById(R.id.Content), "Tap To Start Streaming");
        AppDriver.waitFor("the stream", () -> players.size() == 1 && players.get(0).isPlaying());
        assertEquals("Tap To Stop Streaming", content(main).get(0));
        // A counter line starting "Buffering: " appears under the stop tile while streaming.
        AppDriver.waitFor("the counter", () -> content(main).get(1).startsWith("Buffering: "));
        tap(main.findViewById(R.id.Content), "Tap To Stop Streaming");
        // Stopping ends the player, not just pauses it, so the next start must create a new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals("Tap To Start Streaming", content(main).get(0));
        tap(main.findViewById(R.id.Content), "Tap To Start Streaming");
        AppDriver.waitFor("the stream", () -> players.size() == 2 && players.get(1).isPlaying());
        feature(main, "Jammie Shuttle", "Weekday Timetable");
        // The stop tile stays at the top while another feature's content shows.
        assertEquals("Tap To Stop Streaming", content(main).get(0));
        tap(main.findViewById(R.id.Content), "Tap To Stop Streaming");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        // Once the stream is stopped, the tile goes and the feature's own content is first again.
        assertEquals("Weekday Timetable", content(main).get(0));
    }
}
