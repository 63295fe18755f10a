/*
 * Robolectric tests of the trade store screen, run against the StandInServer. Each test runs on a
 * fresh copy of the data: TradeDriver's @Before starts the server and its @After stops it. A test
 * signs in, opens the store, and calls loaded() after every action that reloads. Loads finish
 * asynchronously and turn the store's buttons back on only at the end, so titles() and advert()
 * are read only after that wait. Some tests force load failures by stopping the server partway
 * through, or by swapping trade.json through freshServers before signing in.
 */
package com.next.vula;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.next.vula.templates.SaleItem;
import com.rennevio.vulapackage.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TradeStoreTest extends TradeDriver {
    /**
     * The four published adverts in the store's default order, newest first. It is the expected
     * list after every return to the store's default view, and the last row of the sort table.
     */
    static final List<String> NEWEST = List.of("CSC1015F textbook", "Scientific calculator", "Lecture notes MAM1000W", "Mountain bike");

    @Test
    public void storeListsPublishedAdvertsNewestFirstAndMyAdsListsTheUsersOwn() throws Exception {
        Main main = store("stu001", "pass1");
        loaded(main);
        assertEquals("UCT Trade", AppDriver.title(main));
        assertEquals(NEWEST, titles(main));
        // A collapsed row shows exactly four texts, in order: price, title, date and description.
        assertEquals(List.of("R2500", "Mountain bike", "18/11/2026", "21-speed mountain bike, new tyres."), AppDriver.texts(advert(main, "Mountain bike")));
        main.findViewById(R.id.SaleMyAdsButton).performClick();
        loaded(main);
        assertEquals("My Ads", AppDriver.title(main));
        // My Ads lists only the signed-in user's adverts. It includes a draft that never appears
        // in NEWEST, so unpublished adverts show here and not in the store.
        assertEquals(List.of("Maths tutoring", "CSC1015F textbook"), titles(main));
        assertTrue(AppDriver.texts(advert(main, "Maths tutoring")).contains("Draft"));
        assertFalse(AppDriver.texts(advert(main, "CSC1015F textbook")).contains("Draft"));
        assertEquals(View.GONE, main.findViewById(R.id.SaleMinor).getVisibility());
        assertEquals("Go Back", ((TextView) main.findViewById(R.id.SaleMyAdsButton)).getText().toString());
        // The same button that opened My Ads now reads "Go Back", and a second click returns to
        // the full store.
        main.findViewById(R.id.SaleMyAdsButton).performClick();
        loaded(main);
        assertEquals("UCT Trade", AppDriver.title(main));
        assertEquals(NEWEST, titles(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.SaleMinor).getVisibility());
    }

    @Test
    public void sortOptionsOrderTheStore() throws Exception {
        Main main = store("stu002", "pass2");
        loaded(main);
        // Clicking the dropdown adds the panel holding the sort and category buttons. A second
        // click at the end removes it again, which is why findViewById then gives null.
        main.findViewById(R.id.SaleSortDropdown).performClick();
        assertNotNull(main.findViewById(R.id.SaleSortButton));
        // Each row holds a sort option's label followed by the four titles it should give. The
        // last row is "Newest", so the loop leaves the store in its default order.
        String[][] expected = {
                {"Oldest", "Mountain bike", "Lecture notes MAM1000W", "Scientific calculator", "CSC1015F textbook"},
                {"Most Expensive", "Mountain bike", "CSC1015F textbook", "Scientific calculator", "Lecture notes MAM1000W"},
                {"Least Expensive", "Lecture notes MAM1000W", "Scientific calculator", "CSC1015F textbook", "Mountain bike"},
                {"Newest", NEWEST.get(0), NEWEST.get(1), NEWEST.get(2), NEWEST.get(3)}};
        for (String[] e : expected) {
            sortButton(main).performClick();
            // The dialog offers the same four options every time, whichever one is currently
            // chosen.
            assertEquals(List.of("Newest", "Oldest", "Most Expensive", "Least Expensive"), choices());
            choose(e[0]);
            loaded(main);
            assertEquals(e[0], ((TextView) sortButton(main)).getText().toString());
            // subList(1, 5) drops the label and keeps the four expected titles.
            assertEquals(List.of(e).subList(1, 5), titles(main));
        }
        main.findViewById(R.id.SaleSortDropdown).performClick();
        assertNull(main.findViewById(R.id.SaleSortButton));
    }

    @Test
    public void categoryDialogFiltersAndSearchCancelsBackToTheFullList() throws Exception {
        Main main = store("stu001", "pass1");
        loaded(main);
        categoryButton(main).performClick();
        assertEquals(List.of("All", "Course Notes", "Electronics", "Equipment", "Text Books"), choices());
        choose("Electronics");
        loaded(main);
        // Only one published advert is in Electronics, so filtering leaves a single row.
        assertEquals(List.of("Scientific calculator"), titles(main));
        categoryButton(main).performClick();
        choose("All");
        loaded(main);
        assertEquals(NEWEST, titles(main));
        ((EditText) main.findViewById(R.id.SaleSearch)).setText("notes");
        // Searching "notes" matches just the lecture-notes title among the four published adverts.
        main.findViewById(R.id.SaleSearchButton).performClick();
        loaded(main);
        assertEquals(List.of("Lecture notes MAM1000W"), titles(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.SaleCancelSearch).getVisibility());
        // The cancel control shows only while a search is active. Clicking it clears the field,
        // hides itself and reloads the full list.
        main.findViewById(R.id.SaleCancelSearch).performClick();
        loaded(main);
        assertEquals(NEWEST, titles(main));
        assertEquals("", ((EditText) main.findViewById(R.id.SaleSearch)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.SaleCancelSearch).getVisibility());
    }

    @Test
    public void emptyStoreNoResultsAndNoAdvertsMessages() throws Exception {
        // The server is already running from @Before, so freshServers stops it and restarts it on
        // a new copy whose trade.json holds no items.
        freshServers("{\"items\": []}");
        Main main = store("stu001", "pass1");
        loaded(main);
        View content = main.findViewById(R.id.Content);
        assertTrue(AppDriver.texts(content).containsAll(List.of("Empty Trade Store", "Be the first to post an advert!")));
        ((EditText) main.findViewById(R.id.SaleSearch)).setText("bike");
        main.findViewById(R.id.SaleSearchButton).performClick();
        loaded(main);
        // A search that finds nothing shows "No Results" rather than the empty-store message, and
        // cancelling switches back.
        assertTrue(AppDriver.texts(content).containsAll(List.of("No Results", "Looks like this item isn't sold")));
        main.findViewById(R.id.SaleCancelSearch).performClick();
        loaded(main);
        assertTrue(AppDriver.texts(content).contains("Empty Trade Store"));
        assertFalse(AppDriver.texts(content).contains("No Results"));
        main.findViewById(R.id.SaleMyAdsButton).performClick();
        loaded(main);
        assertTrue(AppDriver.texts(content).containsAll(List.of("You Have No Adverts", "Go ahead, create one.")));
    }

    @Test
    public void aFailedFirstPageShowsOhNo() throws Exception {
        // Signing in needs the server, so the server is stopped only afterwards. That way only the
        // store's first page fails.
        Main main = AppDriver.signedIn("University of Cape Town", "stu001", "pass1");
        StandInServer.stop();
        open(main);
        AppDriver.waitFor("the error", () -> AppDriver.texts(main.findViewById(R.id.Content)).containsAll(List.of("Oh no!", "failed to load")));
        assertEquals(List.of(), titles(main));
    }

    @Test
    public void pagesOf45TapForMoreAndAFailedPageOffersRetry() throws Exception {
        Main main = AppDriver.signedIn("University of Cape Town", "stu001", "pass1");
        // The token comes from the stub FirebaseInstanceId, which keeps one token per install in
        // SharedPreferences.
        String token = FirebaseInstanceId.getInstance().getToken();
        // The test adds 42 published adverts (sale status 0) for stu001, with epochs that rise
        // with i. Together with the four published ones that makes 46. Newest first, the first
        // page of 45 is the four NEWEST titles plus Old item 41 down to Old item 1, and the second
        // page holds only Old item 0.
        for (int i = 0; i < 42; i++) {
            SaleItem s = new SaleItem();
            s.setSaleID("page-" + i);
            s.setOwnerLocID("UCT-STU001");
            s.setTitle("Old item " + i);
            s.setDescription("old");
            s.setCategory("Miscellaneous");
            s.setPrice(i);
            s.setCreateEpoch(1700000000L + i);
            s.setSaleStatus(0);
            assertTrue(StateManager.session.syncSaleItem(s, token, main, StateManager.bootStrap(main).getUniversity()));
        }
        // The store is opened only after the sync, so its first load already sees all 46 adverts.
        open(main);
        loaded(main);
        List<String> first = titles(main);
        assertEquals(45, first.size());
        assertEquals(NEWEST, first.subList(0, 4));
        assertEquals("Old item 1", first.get(44));
        // Stopping the server makes the "Tap for More" request fail. The bar is then replaced by
        // the retry bar while the first 45 rows stay.
        StandInServer.stop();
        bar(main, "Tap for More").performClick();
        AppDriver.waitFor("the retry bar", () -> bar(main, "Failed to load. Tap to Retry.") != null);
        assertEquals(first, titles(main));
        // The server restarts on the same data directory. freshServers would start from a new copy
        // of the original data instead.
        StandInServer.start(data, new File(System.getProperty("standin.keystore")), "changeit");
        bar(main, "Failed to load. Tap to Retry.").performClick();
        AppDriver.waitFor("the second page", () -> titles(main).size() == 46);
        assertEquals("Old item 0", titles(main).get(45));
        // After the last page neither bar remains, because no further page is offered.
        assertNull(bar(main, "Tap for More"));
        assertNull(bar(main, "Failed to load. Tap to Retry."));
    }

    @Test
    public void anotherOwnersAdvertExpandsCountsAViewAndCollapses() throws Exception {
        Main main = store("stu001", "pass1");
        loaded(main);
        // Clicking a collapsed row expands it. The row is looked up again afterwards so that the
        // expanded row is the one read.
        advert(main, "Scientific calculator").performClick();
        View open = advert(main, "Scientific calculator");
        List<String> texts = AppDriver.texts(open);
        assertEquals("Scientific calculator", texts.get(0));
        // The second text is the date and time, a newline, then the owner's name. Only its start
        // and end are checked, leaving the time of day free.
        assertTrue(texts.get(1), texts.get(1).startsWith("05 Dec 2026 at ") && texts.get(1).endsWith("\nPieter van Wyk"));
        // The expanded row shows 3 views, the count from before this view. Opening the row raises
        // the server's count to 4, which the wait below checks.
        assertEquals(List.of("Price: R180 | Ad Views: 3", "Loading Image: 0%", "Casio fx-991, works perfectly.",
                "Email: pieter.vanwyk@example.com", "Contact: 0821234567"), texts.subList(2, 7));
        // The email link opens a mail to the owner with the subject "UCT Trade: " followed by the
        // title.
        assertEquals("mailto:pieter.vanwyk@example.com?subject=UCT Trade: Scientific calculator", link(open, R.id.SaleEmail));
        assertEquals("tel:0821234567", link(open, R.id.SalePhoneNumber));
        WebView picture = open.findViewById(R.id.GeneralExpandContentWebview);
        assertTrue(shadowOf(picture).getWebViewClient() instanceof WebViewSale);
        assertTrue(shadowOf(picture).getLastLoadData().data.contains("src='https://server.example/files/trade-calculator.png'"));
        // onServer queries owner UCT-STU002's status-"0" adverts through the app's session. The
        // count is updated asynchronously, hence the wait.
        AppDriver.waitFor("the view to count", () -> onServer("UCT-STU002", "0", "Scientific calculator").getViewCount() == 4);
        open.performClick();
        // Only the collapsed row has an itemHeading, so finding one shows the row has collapsed
        // again.
        assertNotNull(advert(main, "Scientific calculator").findViewById(R.id.itemHeading));
        assertEquals(NEWEST, titles(main));
    }
}
