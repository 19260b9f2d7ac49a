/*
 * Robolectric tests for the Skripten sales list, drawer entry 4, fed from a JSON array of sales
 * built with `event(title, description, start, end)`. The tests check that ended sales are hidden
 * and the open sale is highlighted. They also check that an open sale survives a sync that drops
 * it, that a long press builds a calendar intent, and the message shown when there are no sales.
 */
package de.tum.mw.fsmb.skripten;

import android.content.Intent;
import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import de.tum.mw.fsmb.AppStart;
import de.tum.mw.fsmb.FeedTest;
import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.provider.Database;
import de.tum.mw.fsmb.provider.handler.SkriptenHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SkriptenListFragmentTest extends FeedTest {

    /**
     * Captured once per test, so expected texts and intent times match the times written into the
     * feed.
     */
    private final long mNow = nowSeconds();

    /**
     * Serves the sales and opens the list, which syncs them. With no arguments it serves `[]`.
     */
    private ListView sales(String... entries) throws Exception {
        feed(api(R.string.apiSkripten), "[" + String.join(",", entries) + "]");
        return fragment(open(4), SkriptenListFragment.class).getListView();
    }

    /**
     * Formats epoch seconds as `HH:mm` in the default time zone, the same way the expected row
     * text is built.
     */
    private static String hour(long seconds) {
        return new SimpleDateFormat("HH:mm").format(new Date(seconds * 1000));
    }

    @Test
    public void listsSalesNotEndedSoonestFirstAndHighlightsTheOpenOne() throws Exception {
        // One sale two days ahead, one open since an hour ago until an hour from now, and one that
        // ended three days ago.
        ListView list = sales(event("Später", "Nur <i>bar</i>", mNow + 2 * 86400, mNow + 2 * 86400 + 7200),
                event("Jetzt", "", mNow - 3600, mNow + 3600),
                event("Vorbei", "alt", mNow - 3 * 86400, mNow - 3 * 86400 + 3600));

        // The open sale comes first, titled with the "open" label. Its empty description is
        // replaced by the time range, such as `09:00 bis 11:00 Uhr`. The later sale shows its
        // description with the HTML tags removed, and the ended sale is absent.
        assertEquals(Arrays.asList(text(R.string.descOpen), hour(mNow - 3600) + " bis " + hour(mNow + 3600) + " Uhr",
                "Später", "Nur bar"), AppStart.texts(list));
        // Child 0 is the open sale's row.
        TextView open = (TextView) list.getChildAt(0).findViewById(R.id.title);
        assertEquals(list.getResources().getColor(R.color.highlightSkripten), open.getCurrentTextColor());
        assertEquals(Typeface.DEFAULT_BOLD, open.getTypeface());
        TextView later = (TextView) list.getChildAt(1).findViewById(R.id.title);
        assertEquals(Typeface.DEFAULT, later.getTypeface());
    }

    @Test
    public void anOpenSaleStaysWhenTheNextSyncNoLongerListsIt() throws Exception {
        // An open sale whose description is shown in place of a time range.
        ListView list = sales(event("Jetzt", "offen", mNow - 60, mNow + 3600));

        // The next sync lists only a sale one day ahead.
        feed(api(R.string.apiSkripten), "[" + event("Später", "bald", mNow + 86400, mNow + 90000) + "]");
        Database.getInstance(AppStart.app()).storeLastSyncNever(api(R.string.apiSkripten));
        list.getContext().getContentResolver().query(SkriptenHandler.Handler.getBaseUri(), null, null, null, null).close();
        AppStart.settle();

        // The open sale is still listed, ahead of the new one.
        assertEquals(Arrays.asList(text(R.string.descOpen), "offen", "Später", "bald"), AppStart.texts(list));
    }

    @Test
    public void longPressAddsTheSaleToTheCalendar() throws Exception {
        // One sale starting in a day and lasting 7200 seconds.
        ListView list = sales(event("Später", "Nur <i>bar</i>", mNow + 86400, mNow + 86400 + 7200));

        // Long-presses row 0 and picks the first context menu entry.
        longPressRowAndPickFirst(list, 0);

        Intent calendar = nextStarted();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        // The calendar title is a fixed label, not the sale's title. The description has its tags
        // stripped.
        assertEquals(text(R.string.descSkriptenSale), calendar.getStringExtra("title"));
        assertEquals("Nur bar", calendar.getStringExtra("description").trim());
        // Begin and end are the sale's seconds times 1000.
        assertEquals((mNow + 86400) * 1000, calendar.getLongExtra("beginTime", 0));
        assertEquals((mNow + 86400 + 7200) * 1000, calendar.getLongExtra("endTime", 0));
    }

    @Test
    public void noSalesShowsNoOpeningTimes() throws Exception {
        ListView list = sales();

        // The empty-state text sits two levels above the list, so the texts are read from the
        // list's grandparent.
        assertEquals(Arrays.asList(text(R.string.msgNoOpeningTimes)),
                AppStart.texts((android.view.View) list.getParent().getParent()));
    }
}
