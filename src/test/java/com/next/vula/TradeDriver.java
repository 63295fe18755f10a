package com.next.vula;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.next.vula.templates.SaleItem;
import com.rennevio.vulapackage.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Drives UCT Trade for the trade tests, each of which gets the stand-ins on a fresh copy of the data. */
abstract class TradeDriver {
    static File data;
    static Intent formIntent;

    /**
     * Every test starts on an unchanged copy of the data, so adverts that one test adds or views
     * do not reach the next.
     */
    @Before
    public void servers() throws Exception {
        freshServers(null);
    }

    @After
    public void stopServers() {
        StandInServer.stop();
    }

    /** Restarts the stand-ins on a copy of the data, with the given trade.json content when not null. */
    static void freshServers(String tradeJson) throws Exception {
        // Stops the servers first, so a second call in one test replaces the ones that @Before
        // started.
        StandInServer.stop();
        Path from = new File(System.getProperty("standin.data")).toPath();
        data = Files.createTempDirectory("trade").toFile();
        // Only regular files are copied, and each one's parent folders are made first, so empty
        // folders are left out.
        for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
            if (Files.isRegularFile(p)) {
                Files.createDirectories(data.toPath().resolve(from.relativize(p)).getParent());
                Files.copy(p, data.toPath().resolve(from.relativize(p)));
            }
        }
        // Only the copy's trade.json is overwritten; the data under standin.data stays as it was.
        if (tradeJson != null) Files.writeString(new File(data, "backend/trade.json").toPath(), tradeJson);
        StandInServer.start(data, new File(System.getProperty("standin.keystore")), "changeit");
    }

    /** Signs in and opens UCT Trade from the left menu. */
    static Main store(String user, String password) throws Exception {
        return open(AppDriver.signedIn("University of Cape Town", user, password));
    }

    static Main open(Main main) {
        // The label's own view does not take the click, so this climbs the parents to the view
        // tagged as a menu feature.
        View tile = AppDriver.find(main.findViewById(R.id.LeftMenu), "UCT Trade");
        while (!(tile.getTag() instanceof AppConstants.MENU_FEATURE)) tile = (View) tile.getParent();
        tile.performClick();
        AppDriver.waitFor("the store", () -> main.findViewById(R.id.SaleTopPanel) != null);
        return main;
    }

    /** Waits until the store's last load has ended (it turns its buttons back on). */
    static void loaded(Main main) {
        // A load is over only when all four buttons are enabled again.
        AppDriver.waitFor("the store to load", () -> main.findViewById(R.id.SaleSearchButton).isEnabled()
                && main.findViewById(R.id.SaleMyAdsButton).isEnabled() && sortButton(main).isEnabled() && categoryButton(main).isEnabled());
    }

    /**
     * The sort and category buttons sit in a view kept as the dropdown's tag, so they can be found
     * while the dropdown is closed.
     */
    static View sortButton(Main main) {
        return ((View) main.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleSortButton);
    }

    static View categoryButton(Main main) {
        return ((View) main.findViewById(R.id.SaleSortDropdown).getTag()).findViewById(R.id.SaleCategoryButton);
    }

    /** The titles of the adverts listed, in order. */
    static List<String> titles(Main main) {
        List<String> out = new ArrayList<>();
        ViewGroup content = main.findViewById(R.id.Content);
        // Rows without an itemHeading, such as the top panel, bars and messages, add no title.
        for (int i = 0; i < content.getChildCount(); i++) {
            TextView t = content.getChildAt(i).findViewById(R.id.itemHeading);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    /** The advert's row (collapsed or expanded) in the list. */
    static View advert(Main main, String title) {
        ViewGroup content = main.findViewById(R.id.Content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            // Matches on the SaleItem tag rather than the heading, so the row is found whether
            // collapsed or expanded.
            if (v.getTag() instanceof SaleItem && ((SaleItem) v.getTag()).getTitle().equals(title)) return v;
        }
        return null;
    }

    /** The "Tap for More" / retry bar with the given text, or null. */
    static View bar(Main main, String text) {
        // Climbs from the text to the ancestor tagged with an AsyncTask; text that is not shown
        // gives null.
        View v = AppDriver.find(main.findViewById(R.id.Content), text);
        while (v != null && !(v.getTag() instanceof android.os.AsyncTask)) v = (View) v.getParent();
        return v;
    }

    /** The target of the first link in a text view. */
    static String link(View v, int id) {
        // A view whose text has no link fails here with an index error.
        return ((Spanned) ((TextView) v.findViewById(id)).getText()).getSpans(0, 1000, URLSpan.class)[0].getURL();
    }

    /** The items of the latest list dialog. */
    static List<String> choices() {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getItem(i).toString());
        return out;
    }

    static void choose(String item) {
        // Clicks the position that the item has in choices().
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(choices().indexOf(item));
    }

    /** The TradeCreate form that the store started, built and shown. */
    static TradeCreate form(Main main) {
        // The intent is kept so that closed() can deliver the form's result against it.
        formIntent = AppDriver.started(main, TradeCreate.class.getName());
        return Robolectric.buildActivity(TradeCreate.class, formIntent).setup().get();
    }

    /** Waits for the form to close and hands its result back to the store. */
    static void closed(Main main, TradeCreate form) {
        AppDriver.waitFor("the form to close", form::isFinishing);
        // Delivers the form's result to the store by hand, in place of the framework.
        shadowOf(main).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // Runs the store's result handling before the wait starts.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = main.findViewById(R.id.Content);
        // Waits for a row after the top panel; with the panel at index 0, that means at least two
        // children.
        AppDriver.waitFor("My Ads", () -> content.getChildCount() > content.indexOfChild(content.findViewById(R.id.SaleTopPanel)) + 1);
    }

    /** The owner's advert with a status and title on the server, through the app's own session, or null. */
    static SaleItem onServer(String owner, String status, String title) {
        // One page of newest adverts; an advert that falls beyond that page gives null.
        for (SaleItem s : StateManager.session.getTradeStoreItems("*", "*", owner, status, "createEpoch", "desc", 0, AppConstants.TRADE_N_ITEMS_TO_FETCH).getItems())
            if (s.getTitle().equals(title)) return s;
        return null;
    }
}
