/*
 * Tests of the Mensa section at drawer position 3, which shows a pager of day pages for each
 * location fed by the JSON Mensa API, an options submenu of locations, and a C2 meals list fed by
 * an RSS feed. The helpers build one JSON day per local midnight, serve a location's days, find a
 * day page by its day argument and pick a menu entry by title. The tests then check the page count
 * and titles, the rows of a page, the browser intent of the menu link and the C2 list.
 */
package de.tum.mw.fsmb.mensa;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import de.tum.mw.fsmb.AppStart;
import de.tum.mw.fsmb.FeedTest;
import de.tum.mw.fsmb.FsmbDrawerActivity;
import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.provider.handler.MensaHandler;
import de.tum.mw.fsmb.util.DateUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MensaPagerAdapterTest extends FeedTest {

    private static final String C2_FEED = "http://www.c2.tum.de/index.php?option=com_content&view=category&id=12&format=feed&type=rss";

    /**
     * The time fields are zeroed before the days are added; add on DAY_OF_MONTH keeps those
     * fields, so the result stays at 00:00 local time even across a daylight saving change.
     */
    private static Calendar midnight(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return day;
    }

    private static String day(int daysFromToday, String meals) {
        // day is in seconds since the epoch. The link ends in the day offset, which a test later
        // expects in the browser intent.
        return "{\"day\":" + midnight(daysFromToday).getTimeInMillis() / 1000 + ",\"link\":\"http://menu/"
                + daysFromToday + "\",\"openingTime\":\"11:00 - 14:00\",\"meals\":[" + meals + "]}";
    }

    private static String meal(String name, String price) {
        // Every meal gets the same single addition, "1".
        return "{\"name\":\"" + name + "\",\"price\":\"" + price + "\",\"additions\":[\"1\"]}";
    }

    private void menus(MensaHandler.Location location, String... days) throws Exception {
        // Each location has its own URL: apiMensa, then "mid/", then the location's id and a
        // slash.
        feed(api(R.string.apiMensa) + "mid/" + location.mId + "/", "[" + String.join(",", days) + "]");
    }

    private static ViewPager pager(FsmbDrawerActivity activity) {
        return (ViewPager) activity.findViewById(R.id.content_pager);
    }

    /** The list of the day page, found by its day. */
    private static ListView page(FsmbDrawerActivity activity, int daysFromToday) throws Exception {
        // false switches pages at once without a smooth scroll; settle lets the page's fragment
        // load.
        pager(activity).setCurrentItem(daysFromToday, false);
        AppStart.settle();
        // The page is matched by comparing its ARGS_DAY argument with the day formatted as an SQL
        // timestamp. Fragments without a view are skipped.
        String day = DateUtil.serializeToSQLTimestamp(midnight(daysFromToday).getTime());
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MensaDetailFragment && fragment.getView() != null
                    && day.equals(fragment.getArguments().getString(MensaDetailFragment.ARGS_DAY))) {
                return ((MensaDetailFragment) fragment).getListView();
            }
        }
        throw new AssertionError("no page " + day);
    }

    private static void pick(FsmbDrawerActivity activity, CharSequence title) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // Item 0 of the options menu is the location chooser, and its submenu holds the entries
        // matched by title.
        SubMenu locations = menu.getItem(0).getSubMenu();
        assertEquals(text(R.string.descSelectMensa), menu.getItem(0).getTitle());
        for (int i = 0; i < locations.size(); i++) {
            MenuItem item = locations.getItem(i);
            if (item.getTitle().toString().equals(title.toString())) {
                assertTrue(activity.onOptionsItemSelected(item));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void showsUpToFiveUpcomingDaysWithMealsOpeningTimeAndMenuLink() throws Exception {
        List<String> days = new ArrayList<>();
        // Yesterday's day must be left out. Days 0 to 5 follow, with day 1 having no meals, so six
        // upcoming days are served but only five pages are expected.
        days.add(day(-1, meal("Gestern", "1,00")));
        for (int i = 0; i < 6; i++) {
            days.add(day(i, i == 1 ? "" : meal("Pasta " + i, "2,50") + "," + meal("Eintopf " + i, "1,90")));
        }
        menus(MensaHandler.Location.Mensa, days.toArray(new String[0]));
        FsmbDrawerActivity activity = open(3);

        assertEquals(MensaHandler.Location.Mensa.mName, title(activity));
        ViewPager pager = pager(activity);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(text(R.string.descToday), pager.getAdapter().getPageTitle(0));
        assertEquals(text(R.string.descTomorrow), pager.getAdapter().getPageTitle(1));
        // From the third page on, the title is the date in the pattern "d. MMM yyyy" rather than
        // Today or Tomorrow.
        assertEquals(new SimpleDateFormat("d. MMM yyyy").format(midnight(2).getTime()), pager.getAdapter().getPageTitle(2));

        ListView today = page(activity, 0);
        // Eintopf 0 is expected before Pasta 0 although it was served after it; the meals are
        // followed by the opening time and then the daily menu link row.
        assertEquals(Arrays.asList("Eintopf 0", "1,90", "Pasta 0", "2,50", "11:00 - 14:00",
                text(R.string.descViewDailyMenu)), AppStart.texts(today));
        // The last row is the menu link; clicking it must start a browser on the day's link.
        today.performItemClick(null, today.getAdapter().getCount() - 1, 0);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://menu/0", browser.getDataString());

        // Day 1 has no meals, so the page's container shows only msgNoMealData.
        assertEquals(Arrays.asList(text(R.string.msgNoMealData)),
                AppStart.texts((View) page(activity, 1).getParent()));
    }

    @Test
    public void theMenuSwitchesLocationsAndShowsC2Meals() throws Exception {
        menus(MensaHandler.Location.CafeteriaBoltz, day(0, meal("Brezn", "0,80")));
        // Montag is from yesterday and Dienstag from today; Party is in the Events category and
        // must be left out. The escaped HTML in Montag's description must appear as plain text.
        feed(C2_FEED, rss(c2Item("Montag", 11, "&lt;b&gt;Schnitzel&lt;/b&gt; mit Pommes", "Feed", nowSeconds() - 86400)
                + c2Item("Dienstag", 12, "Salat", "Feed", nowSeconds())
                + c2Item("Party", 13, "Kein Essen", "Events", nowSeconds())));
        FsmbDrawerActivity activity = open(3);

        pick(activity, MensaHandler.Location.CafeteriaBoltz.mName);
        AppStart.settle();
        assertEquals(MensaHandler.Location.CafeteriaBoltz.mName, title(activity));
        // Only one day was served for this location, so there is a single page.
        assertEquals(1, pager(activity).getAdapter().getCount());
        assertEquals(Arrays.asList("Brezn", "0,80", "11:00 - 14:00", text(R.string.descViewDailyMenu)),
                AppStart.texts(page(activity, 0)));

        pick(activity, text(R.string.titleC2Meals));
        AppStart.settle();
        assertEquals(text(R.string.titleC2Meals), title(activity));
        ListView meals = fragment(activity, C2MealsListFragment.class).getListView();
        assertEquals(Arrays.asList("Dienstag", "Salat", "Montag", "Schnitzel mit Pommes"), AppStart.texts(meals));
        // Rows of C2 meals hide their date view.
        assertEquals(View.GONE, meals.getChildAt(0).findViewById(R.id.date).getVisibility());
    }

    @Test
    public void noC2MealsShowsTheirMessage() throws Exception {
        // A channel with no items, so the C2 meals list is empty.
        feed(C2_FEED, rss(""));
        FsmbDrawerActivity activity = open(3);

        pick(activity, text(R.string.titleC2Meals));
        AppStart.settle();

        assertEquals(Arrays.asList(text(R.string.msgNoC2Meals)),
                AppStart.texts(fragment(activity, C2MealsListFragment.class).getView()));
    }
}
