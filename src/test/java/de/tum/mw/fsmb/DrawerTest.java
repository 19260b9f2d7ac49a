/*
 * Robolectric tests of the navigation drawer of FsmbDrawerActivity, run on the fresh database and
 * feed server that FeedTest sets up. Each test launches the app through open or AppStart.launch
 * and then taps drawer rows, the home button, back or dashboard buttons. It then checks the action
 * bar title, the checked drawer position, the fragment in content_static and whether the drawer is
 * open. The helpers step the drawer's slide to its end and read the home indicator's resource, so
 * assertions see the state after the animation.
 */
package de.tum.mw.fsmb;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import de.tum.mw.fsmb.news.FsmbListFragment;
import de.tum.mw.fsmb.overview.OverviewFragment;
import de.tum.mw.fsmb.provider.handler.MensaHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends FeedTest {

    private static ListView drawerList(FsmbDrawerActivity activity) {
        return (ListView) activity.findViewById(R.id.drawer_list);
    }

    /** Lets the drawer's slide run to its end (frames are not drawn here, so they are stepped). */
    private static boolean drawerOpen(FsmbDrawerActivity activity) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // 60 steps of 20 ms advance the clock by 1.2 s, and computeScroll after each step moves
        // the drawer on; the slide has to finish within that time, or isDrawerOpen sees a drawer
        // only part of the way open.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(activity.findViewById(R.id.left_drawer));
    }

    /** The resource the action bar's home indicator was loaded from. */
    private static int homeIndicator(FsmbDrawerActivity activity) {
        // The action bar here is an appcompat Toolbar, so it is found by the appcompat id.
        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // getCreatedFromResId gives the resource the navigation icon came from, so a test can tell
        // which icon the home button shows.
        return shadowOf(bar.getNavigationIcon()).getCreatedFromResId();
    }

    private static void home(FsmbDrawerActivity activity) {
        // Simulates a press of the home button in the action bar.
        shadowOf(activity).clickMenuItem(android.R.id.home);
    }

    @Test
    public void startShowsOverviewAndTheSevenDrawerItems() throws Exception {
        FsmbDrawerActivity activity = open(0);

        assertEquals(text(R.string.titleDrawer), title(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_static) instanceof OverviewFragment);
        ListView list = drawerList(activity);
        String[] items = activity.getResources().getStringArray(R.array.drawerItems);
        // Seven rows; the last one, "Website", opens a browser rather than a section.
        assertEquals(7, list.getCount());
        for (int i = 0; i < 7; i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            assertEquals(items[i], row.getText().toString());
            // Index 0 of getCompoundDrawables is the left drawable, so every row must carry an
            // icon at its left.
            assertNotNull(row.getCompoundDrawables()[0]);
        }
        assertEquals("Website", items[6]);
        assertEquals(0, list.getCheckedItemPosition());
        assertNotNull(activity.findViewById(R.id.versionLink));
    }

    @Test
    public void versionLinkShowsTheManifestsVersionName() throws Exception {
        FsmbDrawerActivity activity = open(0);
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;

        activity.findViewById(R.id.versionLink).performClick();
        // settle lets the dialog fragment's transaction commit so that the dialog is showing.
        AppStart.settle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The version is read from the package manager, the same source VersionDialogFragment
        // uses.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(version));
    }

    @Test
    public void drawerItemsOpenTheirSectionCheckItAndCloseTheDrawer() throws Exception {
        FsmbDrawerActivity activity = open(0);
        // Pairs of drawer position and expected title. The Mensa title is the location's name
        // rather than a string resource, and the last pair returns to the overview at position 0.
        Object[][] sections = {{1, text(R.string.titleNews)}, {2, text(R.string.titleEvents)},
                {3, MensaHandler.Location.Mensa.mName}, {4, text(R.string.titleSkripten)},
                {5, text(R.string.titleTufilm)}, {0, text(R.string.titleDrawer)}};
        for (Object[] section : sections) {
            int position = (Integer) section[0];
            // The drawer is opened before every tap so each section is reached as from an open
            // drawer.
            home(activity);
            assertTrue(drawerOpen(activity));

            AppStart.tapDrawerItem(activity, position);

            assertEquals(section[1], title(activity).toString());
            assertEquals(position, drawerList(activity).getCheckedItemPosition());
            assertFalse(drawerOpen(activity));
            // After the drawer has closed, the home button must show the drawer icon again.
            assertEquals(R.drawable.ic_drawer, homeIndicator(activity));
        }
    }

    @Test
    public void tappingTheCurrentSectionChangesNothing() throws Exception {
        FsmbDrawerActivity activity = open(1);
        Object news = activity.getSupportFragmentManager().findFragmentById(R.id.content_static);
        assertTrue(news instanceof FsmbListFragment);

        AppStart.tapDrawerItem(activity, 1);

        // assertSame proves that the News fragment instance was kept and not replaced by a new
        // one.
        assertSame(news, activity.getSupportFragmentManager().findFragmentById(R.id.content_static));
        assertEquals(1, drawerList(activity).getCheckedItemPosition());
    }

    @Test
    public void websiteOpensTheBrowserAndKeepsTheSection() throws Exception {
        // Starts in the events section at position 2, so the test can check that the section stays
        // after the Website row is tapped.
        FsmbDrawerActivity activity = open(2);

        AppStart.tapDrawerItem(activity, 6);

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(text(R.string.fsmbWebsiteUri), browser.getDataString());
        assertEquals(2, drawerList(activity).getCheckedItemPosition());
        assertEquals(text(R.string.titleEvents), title(activity));
    }

    @Test
    public void homeTogglesTheDrawerAndAnOpenDrawerHidesTheMenu() throws Exception {
        FsmbDrawerActivity activity = open(3);
        // The menu is built by hand and passed through create and then prepare, as the system
        // would do.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.getItem(0).isVisible());

        home(activity);
        assertTrue(drawerOpen(activity));
        // Prepared again after the drawer opened; the first item must now be hidden.
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.getItem(0).isVisible());

        home(activity);
        assertFalse(drawerOpen(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backClosesTheDrawerThenReturnsToOverviewThenLeaves() throws Exception {
        // Back is pressed three times: first it closes the drawer, then it returns from Skripten
        // to the overview, then it finishes the activity.
        FsmbDrawerActivity activity = open(4);
        home(activity);
        assertTrue(drawerOpen(activity));

        activity.onBackPressed();
        assertFalse(drawerOpen(activity));
        assertEquals(text(R.string.titleSkripten), title(activity));

        activity.onBackPressed();
        // settle lets the switch back to the overview finish before the title is read.
        AppStart.settle();
        assertEquals(text(R.string.titleDrawer), title(activity));
        assertEquals(0, drawerList(activity).getCheckedItemPosition());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theOpenSectionSurvivesRecreation() throws Exception {
        // launch is called directly rather than open, so the controller is kept for recreate.
        ActivityController<? extends android.app.Activity> controller = AppStart.launch();
        AppStart.tapDrawerItem(controller.get(), 5);

        // recreate destroys the activity and builds a new one from its saved state.
        controller.recreate();
        AppStart.settle();

        FsmbDrawerActivity activity = (FsmbDrawerActivity) controller.get();
        assertEquals(text(R.string.titleTufilm), title(activity));
        assertEquals(5, drawerList(activity).getCheckedItemPosition());
        // The Tufilm section at position 5 uses content_pager, which must be visible again after
        // recreation.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_pager).getVisibility());
    }

    @Test
    public void dashboardButtonsOpenTheSectionOfTheirTag() throws Exception {
        FsmbDrawerActivity activity = open(0);
        View overview = activity.getSupportFragmentManager().findFragmentById(R.id.content_static).getView();
        for (int position = 1; position <= 6; position++) {
            // Dashboard buttons are tagged with their drawer position as a string, from "1" to
            // "6".
            assertNotNull(overview.findViewWithTag(String.valueOf(position)));
        }

        overview.findViewWithTag("4").performClick();
        AppStart.settle();

        assertEquals(text(R.string.titleSkripten), title(activity));
        assertEquals(4, drawerList(activity).getCheckedItemPosition());
        // A dashboard button switches the section in place and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
