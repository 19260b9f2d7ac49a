/*
 * Tests of the events section at drawer position 2. Its pager has an events tab fed by the JSON
 * events API and a C2 tab fed by an RSS feed. Each test serves entries, opens the section and
 * checks the rows shown. It then opens a row in ArticleDisplayActivity or long-presses it, and
 * checks the calendar intent that the article menu or the context menu starts.
 */
package de.tum.mw.fsmb.events;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Window;
import android.widget.ListView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import de.tum.mw.fsmb.AppStart;
import de.tum.mw.fsmb.FeedTest;
import de.tum.mw.fsmb.FsmbDrawerActivity;
import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.news.ArticleDisplayActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventListFragmentTest extends FeedTest {

    private static final String C2_EVENTS = "http://www.c2.tum.de/index.php?option=com_content&view=category&id=2&format=feed&type=rss";

    /**
     * Three days ahead in seconds, so an event starting at mStart is upcoming; the other times in
     * the tests are offsets from it.
     */
    private final long mStart = nowSeconds() + 3 * 86400;

    private ListView events(String... entries) throws Exception {
        // The entries are joined into one JSON array served at the events API.
        feed(api(R.string.apiEvents), "[" + String.join(",", entries) + "]");
        return fragment(open(2), EventListFragment.class).getListView();
    }

    @Test
    public void listsUpcomingEventsSoonestFirstAndOpensOneAsEvent() throws Exception {
        // Vortrag starts at mStart - 86400, two days ahead, so it comes before Sommerfest at three
        // days. Vorbei ended at mStart - 9 days, six days ago, and is left out. Each row shows its
        // title and then its description without HTML.
        ListView list = events(event("Sommerfest", "<b>Grillen</b> am See", mStart, mStart + 7200),
                event("Vortrag", "Gast", mStart - 86400, mStart - 82800),
                event("Vorbei", "alt", mStart - 9 * 86400, mStart - 9 * 86400 + 60));
        ViewPager pager = (ViewPager) list.getRootView().findViewById(R.id.content_pager);
        assertEquals(text(R.string.titleEvents), pager.getAdapter().getPageTitle(0));
        assertEquals(text(R.string.titleC2Events), pager.getAdapter().getPageTitle(1));

        assertEquals(Arrays.asList("Vortrag", "Gast", "Sommerfest", "Grillen am See"), AppStart.texts(list));

        // Position 1 is the second row, Sommerfest.
        AppStart.tapRow(list, 1);
        Intent intent = nextStarted();
        assertTrue(intent.getBooleanExtra("event", false));
        ArticleDisplayActivity article = article(intent);
        assertEquals(text(R.string.titleEvent), title(article));
        // The date line is the descEventOn text followed by the start date in the pattern "dd. MMM
        // yyyy" of the default locale.
        assertEquals(text(R.string.descEventOn) + new SimpleDateFormat("dd. MMM yyyy").format(new Date(mStart * 1000)),
                AppStart.texts(article.findViewById(R.id.date)).get(0));
        MenuBuilder menu = new MenuBuilder(article);
        article.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertNotNull(menu.findItem(R.id.addEvent));

        shadowOf(article).clickMenuItem(R.id.addEvent);

        Intent calendar = nextStarted();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        assertEquals("Sommerfest", calendar.getStringExtra("title"));
        assertEquals("Grillen am See", calendar.getStringExtra("description").trim());
        assertEquals(mStart * 1000, calendar.getLongExtra("beginTime", 0));
        // From the article menu, the end is expected one hour (3600000 ms) after the start, not at
        // the event's own end of mStart + 7200 s.
        assertEquals(mStart * 1000 + 3600000, calendar.getLongExtra("endTime", 0));
    }

    @Test
    public void longPressAddsTheEventToTheCalendar() throws Exception {
        ListView list = events(event("Sommerfest", "<b>Grillen</b> am See", mStart, mStart + 7200));

        longPressRowAndPickFirst(list, 0);

        Intent calendar = nextStarted();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        assertEquals("Sommerfest", calendar.getStringExtra("title"));
        assertEquals("Grillen am See", calendar.getStringExtra("description").trim());
        assertEquals("MW 0001", calendar.getStringExtra("location"));
        assertEquals(mStart * 1000, calendar.getLongExtra("beginTime", 0));
        // From the long-press menu, the end is the event's own end, two hours after the start, and
        // the location is passed as well.
        assertEquals((mStart + 7200) * 1000, calendar.getLongExtra("endTime", 0));
    }

    @Test
    public void noUpcomingEventsShowsNoEvents() throws Exception {
        // Only a past event is served, so the list is empty and only msgNoEvents is shown.
        ListView list = events(event("Vorbei", "alt", nowSeconds() - 9 * 86400, nowSeconds() - 9 * 86400 + 60));

        assertEquals(Arrays.asList(text(R.string.msgNoEvents)),
                AppStart.texts(fragment((FsmbDrawerActivity) list.getContext(), EventListFragment.class).getView()));
    }

    @Test
    public void theC2TabListsC2EventsNewestFirstAndOpensOne() throws Exception {
        // Two items in the Events category and one in Feed; only the Events items are listed,
        // Party neu (mStart) before Party alt (a day earlier).
        feed(C2_EVENTS, rss(c2Item("Party alt", 21, "Erste", "Events", mStart - 86400)
                + c2Item("Party neu", 22, "Zweite", "Events", mStart)
                + c2Item("Essen", 23, "Kein Event", "Feed", mStart)));

        ListView list = fragment(open(2), C2ListFragment.class).getListView();

        assertEquals(Arrays.asList("Party neu", "Party alt"), AppStart.texts(list));
        // Row 1 is Party alt, whose description "Erste" must be loaded into the article's WebView.
        AppStart.tapRow(list, 1);
        ArticleDisplayActivity article = article(nextStarted());
        assertEquals("Party alt", title(article));
        assertTrue(shadowOf((android.webkit.WebView) article.findViewById(R.id.content))
                .getLastLoadDataWithBaseURL().data.contains("Erste"));
    }
}
