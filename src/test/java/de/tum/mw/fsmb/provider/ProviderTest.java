package de.tum.mw.fsmb.provider;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.tum.mw.fsmb.AppStart;
import de.tum.mw.fsmb.FeedTest;
import de.tum.mw.fsmb.FsmbApplication;
import de.tum.mw.fsmb.FsmbDrawerActivity;
import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.provider.handler.C2Handler;
import de.tum.mw.fsmb.provider.handler.EventHandler;
import de.tum.mw.fsmb.provider.handler.IkomHandler;
import de.tum.mw.fsmb.provider.handler.MensaHandler;
import de.tum.mw.fsmb.provider.handler.SkriptenHandler;
import de.tum.mw.fsmb.provider.handler.TufilmHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProviderTest extends FeedTest {

    private static final String BASE = "content://de.tum.mw.fsmb.data/";
    /**
     * Resolver of the test application; all queries here go through the registered provider.
     */
    private final ContentResolver mResolver = AppStart.app().getContentResolver();

    /**
     * An event one day ahead that lasts 90000 - 86400 = 3600 seconds.
     */
    private static String event(String title) {
        return event(title, "d", nowSeconds() + 86400, nowSeconds() + 90000);
    }

    /**
     * Reads only the title column sorted by title, so results can be compared as ordered lists.
     * Because any query can start a sync, the helper also serves to kick one off. The cursor is
     * closed by try-with-resources.
     */
    private List<String> titles(Uri uri) {
        List<String> titles = new ArrayList<>();
        try (Cursor rows = mResolver.query(uri, new String[] {"title"}, null, null, "title")) {
            while (rows.moveToNext()) {
                titles.add(rows.getString(0));
            }
        }
        return titles;
    }

    /**
     * Returns null when no further service start was recorded.
     */
    private static Intent nextService() {
        return shadowOf(AppStart.app()).getNextStartedService();
    }

    @Test
    public void aListQueryStartsTheSyncServiceForItsStaleUrlsOnly() throws Exception {
        // The first event list query finds the events URL unsynced and requests SyncService with
        // the handler class name and exactly that one URL.
        mResolver.query(EventHandler.Handler.getBaseUri(), null, null, null, null).close();

        Intent sync = nextService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals(EventHandler.class.getName(), sync.getStringExtra("handler"));
        assertEquals(Arrays.asList(api(R.string.apiEvents)), Arrays.asList(sync.getStringArrayExtra("urls")));

        // The immediate repeat list query and an item query both start no further service.
        mResolver.query(EventHandler.Handler.getBaseUri(), null, null, null, null).close();
        mResolver.query(EventHandler.Handler.getItemUri(1), null, null, null, null).close();
        assertNull(nextService());

        // Offline, even the never-synced Skripten list starts no sync.
        shadowOf((ConnectivityManager) AppStart.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        mResolver.query(SkriptenHandler.Handler.getBaseUri(), null, null, null, null).close();
        assertNull(nextService());
    }

    @Test
    public void theServiceReplacesTheRowsAndAFailedFetchIsTriedAgain() throws Exception {
        feed(api(R.string.apiEvents), "[" + event("Alt") + "]");
        titles(EventHandler.Handler.getBaseUri());
        AppStart.settle();
        assertEquals(Arrays.asList("Alt"), titles(EventHandler.Handler.getBaseUri()));

        // Deleting the served file makes the next fetch fail. Clearing the sync time makes the URL
        // stale again so a fetch is attempted.
        new File(folder.getRoot(), stubs.FeedServer.fileName(api(R.string.apiEvents))).delete();
        Database.getInstance(AppStart.app()).storeLastSyncNever(api(R.string.apiEvents));
        titles(EventHandler.Handler.getBaseUri());
        AppStart.settle();
        // The failed fetch keeps the old row and queues a new service start for the same URL.
        assertEquals(Arrays.asList("Alt"), titles(EventHandler.Handler.getBaseUri()));
        Intent retry = nextService();
        assertEquals(Arrays.asList(api(R.string.apiEvents)), Arrays.asList(retry.getStringArrayExtra("urls")));

        feed(api(R.string.apiEvents), "[" + event("Neu B") + "," + event("Neu A") + "]");
        // Runs the queued retry intent itself, after a working feed is served again.
        AppStart.app().startService(retry);
        AppStart.settle();
        // Only the two new rows remain, in title order, so the sync replaced the old rows rather
        // than adding to them.
        assertEquals(Arrays.asList("Neu A", "Neu B"), titles(EventHandler.Handler.getBaseUri()));
    }

    @Test
    public void theWindowsSyncSpinnerIsOnWhileTheServiceRuns() throws Exception {
        // The spinner is the framework view `progress_circular` in the window's decor view, looked
        // up by name.
        ActivityController<? extends Activity> controller = AppStart.launch();
        FsmbDrawerActivity activity = (FsmbDrawerActivity) controller.get();
        View spinner = activity.getWindow().getDecorView().findViewById(
                activity.getResources().getIdentifier("progress_circular", "id", "android"));

        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
        // IntentService keeps its worker looper in the private field `mServiceLooper`. Reading it
        // by reflection gives the worker thread, so the test can check that the thread ends.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        Thread worker = ((Looper) looper.get(service.get())).getThread();
        // Creating the service reports "running". The report reaches the activity only after the
        // main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isSyncRunning());
        assertEquals(View.VISIBLE, spinner.getVisibility());

        // Destroying the service reports "stopped", which clears the flag and hides the spinner.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isSyncRunning());
        assertFalse(spinner.getVisibility() == View.VISIBLE);
        // Waits at most five seconds for the worker thread to end.
        worker.join(5000);
        assertFalse(worker.isAlive());

        // A report from the service's thread, with the activity pausing before it reaches the UI.
        Thread report = new Thread(() -> ((FsmbApplication) AppStart.app()).onSyncServiceStateUpdate(true));
        report.start();
        report.join();
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // The report made on the background thread before the pause still reaches the activity.
        assertTrue(activity.isSyncRunning());
    }

    @Test
    public void eachUriHasItsType() {
        // List URIs map to `cursor.dir` and numeric item URIs to `cursor.item`, each with a
        // per-feed subtype.
        String dir = "vnd.android.cursor.dir/vnd.fsmb.";
        String item = "vnd.android.cursor.item/vnd.fsmb.";
        // Both `c2/feed` and `c2/event` give the c2 dir type, and the tufilm image gives
        // `image/png`. Plain `mensa` and an unknown path give null.
        String[][] types = {{"fsmb", dir + "fsmb"}, {"fsmb/3", item + "fsmb"}, {"event", dir + "event"},
                {"event/3", item + "event"}, {"c2/feed", dir + "c2"}, {"c2/event", dir + "c2"}, {"c2/3", item + "c2"},
                {"ikom/blog", dir + "ikom"}, {"ikom/news", dir + "ikom"}, {"ikom/3", item + "ikom"},
                {"skripten", dir + "skripten"}, {"skripten/3", item + "skripten"}, {"tufilm", dir + "tufilm"},
                {"tufilm/3", item + "tufilm"}, {"tufilm/image/3.png", "image/png"},
                {"mensa/days/422", dir + "mensa"}, {"mensa/day/422/2026-12-16", dir + "mensa.singleDay"},
                {"mensa", null}, {"unknown", null}};
        for (String[] type : types) {
            // The path is the assertion message, so a failure names the URI.
            assertEquals(type[0], type[1], mResolver.getType(Uri.parse(BASE + type[0])));
        }
    }

    @Test
    public void itemsAreInsertedQueriedUpdatedAndDeletedThroughTheirUris() {
        ContentValues values = new ContentValues();
        values.put("title", "Eins");
        values.put("date", "2030-01-01 10:00:00");
        values.put("end", "2030-01-01 12:00:00");
        // Insert returns the base URI with the new row id appended. The regex strips that trailing
        // number so the rest can be compared with the base URI.
        Uri uri = mResolver.insert(EventHandler.Handler.getBaseUri(), values);
        assertEquals(EventHandler.Handler.getBaseUri(), Uri.parse(uri.toString().replaceFirst("/\\d+$", "")));
        assertEquals(Arrays.asList("Eins"), titles(uri));

        values.put("title", "Zwei");
        assertEquals(1, mResolver.update(uri, values, null, null));
        // The row's title is already "Zwei", so an update also restricted to `title=?` with "Eins"
        // matches nothing and returns 0.
        assertEquals(0, mResolver.update(uri, values, "title=?", new String[] {"Eins"}));
        assertEquals(Arrays.asList("Zwei"), titles(uri));

        assertEquals(1, mResolver.delete(uri, null, null));
        // After the delete, the item URI built from the same id returns no rows.
        assertEquals(Arrays.asList(), titles(EventHandler.Handler.getItemUri(Long.parseLong(uri.getLastPathSegment()))));
    }

    @Test
    public void ikomBlogAndNewsQueriesSyncAndStoreTheirFeeds() throws Exception {
        // Template for one IKOM item. The guid ends in the given number, and the category differs
        // between blog and news.
        String item = "<item><title>%s</title><link>http://l</link><guid>http://www.ikom.tum.de/node/x/%d</guid>"
                + "<description>d</description><category>%s</category><pubDate>%s</pubDate></item>";
        feed("http://www.ikom.tum.de/blog/rss", rss(String.format(item, "Blog", 1, "IKOM Blog", rfc822(nowSeconds()))));
        feed("http://www.ikom.tum.de/rss_students", rss(String.format(item, "News", 2, "IKOM - Studentennews",
                rfc822(nowSeconds()))));

        // Each feed is synced by its own query followed by `settle`, news first and then blog.
        titles(IkomHandler.NEWS_URI);
        AppStart.settle();
        titles(IkomHandler.BLOG_URI);
        AppStart.settle();

        assertEquals(Arrays.asList("Blog"), titles(IkomHandler.BLOG_URI));
        assertEquals(Arrays.asList("News"), titles(IkomHandler.NEWS_URI));
        // Item URI `ikom/2` returns the news item, whose guid ends in 2.
        assertEquals(Arrays.asList("News"), titles(Uri.parse(BASE + "ikom/2")));
    }

    @Test
    public void anOlderDatabaseIsUpgradedStepByStepAndSyncsAgain() throws Exception {
        // Builds `fsmb.db` by hand as version 6: older table shapes, a `_sync` row marking events
        // as just synced, the other handler tables made by their own `onCreateDb`, and one
        // Skripten row.
        File path = AppStart.app().getDatabasePath("fsmb.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE fsmb (_id INTEGER PRIMARY KEY, title VARCHAR(255))");
        old.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY, title VARCHAR(255), date DATETIME)");
        old.execSQL("CREATE TABLE mensa (_id INTEGER PRIMARY KEY, name VARCHAR(255))");
        old.execSQL("CREATE TABLE _sync (url VARCHAR(255) NOT NULL PRIMARY KEY, time INTEGER NOT NULL)");
        old.execSQL("INSERT INTO _sync VALUES (?, ?)", new Object[] {api(R.string.apiEvents), System.currentTimeMillis()});
        C2Handler.Handler.onCreateDb(old);
        IkomHandler.Handler.onCreateDb(old);
        TufilmHandler.Handler.onCreateDb(old);
        SkriptenHandler.Handler.onCreateDb(old);
        old.execSQL("INSERT INTO skripten (title, date, end) VALUES ('Bleibt', '2030-01-01 10:00:00', '2030-01-01 12:00:00')");
        old.setVersion(6);
        old.close();

        // A helper that is never reused opens the file afresh, so the upgrade runs on the database
        // written above.
        SQLiteDatabase db = Database.getNeverReusedInstance(AppStart.app()).getReadableDatabase();

        assertEquals(7, db.getVersion());
        try (Cursor event = db.rawQuery("SELECT * FROM event", null);
             Cursor fsmb = db.rawQuery("SELECT * FROM fsmb", null);
             Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name LIKE 'mensa%'", null)) {
            // The upgrade added `end` and `location` to `event`, and `teaser` and `guid` to
            // `fsmb`.
            assertTrue(event.getColumnIndex("end") >= 0 && event.getColumnIndex("location") >= 0);
            assertTrue(fsmb.getColumnIndex("teaser") >= 0 && fsmb.getColumnIndex("guid") >= 0);
            // Two tables with names beginning with `mensa` exist after the upgrade.
            assertEquals(2, tables.getCount());
        }
        // The Skripten row made before the upgrade is still there with id 1.
        assertEquals(Arrays.asList("Bleibt"), titles(SkriptenHandler.Handler.getItemUri(1)));
        titles(EventHandler.Handler.getBaseUri());
        // Although `_sync` held a fresh time for events, the event query starts a sync after the
        // upgrade.
        assertEquals(EventHandler.class.getName(), nextService().getStringExtra("handler"));
        // The upgraded Mensa tables give no meta value for this day and location.
        assertTrue(MensaHandler.getMetaValue(AppStart.app(), "2030-01-01 00:00:00", "422", "link") == null);
    }
}
