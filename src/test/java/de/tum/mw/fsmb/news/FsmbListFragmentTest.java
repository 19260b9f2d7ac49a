/*
 * Robolectric tests for the news list reached through drawer entry 1. Each test first serves an
 * RSS body for the news URL, then opens the list and checks what it shows or starts. The helpers
 * `news` and `list` set up a two-item feed and return the list view. The tests cover ordering and
 * article display, the browser fallback for an item without content, the message for an empty
 * feed, and that a forced second sync of the same feed leaves the row count unchanged.
 */
package de.tum.mw.fsmb.news;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import de.tum.mw.fsmb.AppStart;
import de.tum.mw.fsmb.FeedTest;
import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.provider.Database;
import de.tum.mw.fsmb.provider.handler.FsmbHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FsmbListFragmentTest extends FeedTest {

    /**
     * Three days before now, in epoch seconds. The second item is dated one day later, so it is
     * the newer of the two.
     */
    private final long mOlder = nowSeconds() - 3 * 86400;

    /**
     * Two items. The first has an entity-escaped title and full `content:encoded` HTML. The second
     * has only a teaser, so tapping it must use its link.
     */
    private void news() throws Exception {
        // The XML parser turns `&amp;quot;` into `&quot;`, and the app shows a plain quote, so the
        // title is entity-decoded once more after parsing.
        feed(api(R.string.rssNews), rss(
                "<item><title>Alt &amp;quot;eins&amp;quot;</title><link>http://n/1</link><guid>g1</guid>"
                        + "<description>Teaser eins</description>"
                        + "<content:encoded><![CDATA[<p>Inhalt <b>eins</b> zu 100% #1</p>]]></content:encoded>"
                        + "<pubDate>" + rfc822(mOlder) + "</pubDate></item>"
                        + "<item><title>Neu</title><link>http://n/2</link><guid>g2</guid>"
                        + "<description>Teaser zwei</description><pubDate>" + rfc822(mOlder + 86400)
                        + "</pubDate></item>"));
    }

    /**
     * Opening the drawer entry also issues the provider query that syncs the feed served just
     * before.
     */
    private static ListView list() throws Exception {
        return fragment(open(1), FsmbListFragment.class).getListView();
    }

    @Test
    public void listsTheFeedNewestFirstAndOpensAnArticle() throws Exception {
        news();
        ListView list = list();

        // Each row yields its title and then its teaser. "Neu" is listed first because its pubDate
        // is one day after "Alt".
        assertEquals(Arrays.asList("Neu", "Teaser zwei", "Alt \"eins\"", "Teaser eins"), AppStart.texts(list));

        // Row 1 is the older item "Alt", since rows are sorted newest first.
        AppStart.tapRow(list, 1);
        ArticleDisplayActivity article = article(nextStarted());

        assertEquals("Alt \"eins\"", title(article));
        assertEquals("Alt \"eins\"", AppStart.texts(article.findViewById(R.id.title)).get(0));
        // The date line is the prefix string followed by the pubDate in `dd. MMM yyyy` format. The
        // pubDate is stored in seconds, so it is multiplied by 1000 for `Date`.
        assertEquals(text(R.string.descArticleWritten) + new SimpleDateFormat("dd. MMM yyyy").format(new Date(mOlder * 1000)),
                AppStart.texts(article.findViewById(R.id.date)).get(0));
        // The `%` and `#` in the expected HTML check that the body reaches `loadDataWithBaseURL`
        // unaltered.
        assertTrue(shadowOf((android.webkit.WebView) article.findViewById(R.id.content))
                .getLastLoadDataWithBaseURL().data.contains("Inhalt <b>eins</b> zu 100% #1"));

        shadowOf(article).clickMenuItem(android.R.id.home);
        assertTrue(article.isFinishing());
    }

    @Test
    public void anItemWithoutContentOpensItsLinkInTheBrowser() throws Exception {
        news();

        // Row 0 is "Neu", which has no `content:encoded`, so the tap starts a VIEW intent for its
        // link instead of the article screen.
        AppStart.tapRow(list(), 0);

        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://n/2", browser.getDataString());
    }

    @Test
    public void anEmptyFeedShowsNoNews() throws Exception {
        // An RSS document with no items.
        feed(api(R.string.rssNews), rss(""));

        assertEquals(Arrays.asList(text(R.string.msgNoFsmbNews)),
                AppStart.texts(fragment(open(1), FsmbListFragment.class).getView()));
    }

    @Test
    public void syncingTheSameItemsAgainAddsNoDuplicates() throws Exception {
        news();
        // The first open stores both items and records the sync time for the URL.
        list();
        // Clearing the stored sync time makes the next list query treat the URL as stale and fetch
        // the same feed again.
        Database.getInstance(AppStart.app()).storeLastSyncNever(api(R.string.rssNews));

        AppStart.app().getContentResolver().query(FsmbHandler.Handler.getBaseUri(), null, null, null, null).close();
        // Lets the sync started by the query run to completion before the rows are counted.
        AppStart.settle();

        Cursor rows = AppStart.app().getContentResolver().query(FsmbHandler.Handler.getBaseUri(), null, null, null, null);
        // Still two rows after the same two items are stored a second time.
        assertEquals(2, rows.getCount());
        rows.close();
    }
}
