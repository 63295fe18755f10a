package com.next.vula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rennevio.vulapackage.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: a site's feed from its tile in the left menu. */
@RunWith(RobolectricTestRunner.class)
public class SiteFeedTest {

    @Test
    public void siteTileShowsItsItemsNewestFirstUnderAgeHeadersAndItsTools() throws Exception {
        Main main = AppDriver.signedIn("University of Cape Town", "stu001", "pass1");
        AppDriver.tap(main.findViewById(R.id.LeftMenu), "CSC1015F 2026");
        List<String> feed = AppDriver.loaded(main);
        AppDriver.inOrder(feed, "Upcoming Events", "Assignment 1: Python basics", "Class Test 1",
                "Recent", "Venue change for Friday's lecture", "Lecture: Loops", "Lab 1 released",
                "Two Weeks Ago", "Welcome to CSC1015F", "Assignment 0: Setting up");
        assertFalse(feed.contains("Assignment 2 (draft)"));
        assertEquals(Arrays.asList("Course Tools", "Announcements", "Resources", "Chat Room", "Assignments", "Gradebook", "Calendar"),
                AppDriver.texts(main.findViewById(R.id.RightMenu)));
    }

    @Test
    public void olderItemsGoUnderMonthAndYearHeadersAndAnEmptySiteLooksClear() throws Exception {
        Main main = AppDriver.signedIn("University of Cape Town", "stu002", "pass2");
        AppDriver.tap(main.findViewById(R.id.LeftMenu), "PHY1004W 2026");
        AppDriver.inOrder(AppDriver.loaded(main), "Upcoming Events", "Practical 1", "Recent", "Practical groups",
                "One Month Ago", "Lab coats", "Six Months Ago", "Test marks", "One Year Ago", "Bridging course");
        AppDriver.tap(main.findViewById(R.id.LeftMenu), "My Workspace");
        assertTrue(AppDriver.loaded(main).contains("Looks Clear For Now"));
    }

    @Test
    public void failedLoadShowsTheErrorBannerAndTappingItReloads() throws Exception {
        Main main = AppDriver.signedIn("University of Cape Town", "stu001", "pass1");
        AppDriver.stopServers();
        try {
            AppDriver.tap(main.findViewById(R.id.LeftMenu), "MAM1000W 2026");
            assertTrue(AppDriver.loaded(main).contains("Failed to load – tap to retry"));
        } finally {
            AppDriver.startServers();
        }
        AppDriver.tap(main.findViewById(R.id.Content), "Failed to load – tap to retry");
        List<String> feed = AppDriver.loaded(main);
        assertFalse(feed.contains("Failed to load – tap to retry"));
        AppDriver.inOrder(feed, "Upcoming Events", "Test preparation exercise", "Tutorial", "Recent", "Tutorial 1 solutions");
    }
}
