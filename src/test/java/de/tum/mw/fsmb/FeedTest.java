/*
 * Base class of the Robolectric tests. Before each test, a FeedServer proxy serves files from a
 * new temporary folder and the Database singleton is cleared; after each test, the server stops.
 * Tests write feed bodies with feed, drive the app with open, fragment, longPressRowAndPickFirst,
 * article and nextStarted, and build RSS and JSON bodies with rss, c2Item and event. Times are
 * passed in seconds and turned into milliseconds only when formatted.
 */
package de.tum.mw.fsmb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.tum.mw.fsmb.news.ArticleDisplayActivity;
import de.tum.mw.fsmb.util.DateUtil;
import stubs.FeedServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: a fresh database, and a feed server whose files each test writes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class FeedTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so feeds written by one
     * test never reach the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FeedServer mServer;

    @Before
    public void serveFeeds() throws Exception {
        // Rules wrap @Before methods, so the folder already exists when the server starts on it.
        mServer = FeedServer.serveAsProxy(folder.getRoot());
        AppStart.forgetDatabase();
    }

    @After
    public void stopFeeds() {
        mServer.stop();
    }

    /** Serves body at url. */
    protected void feed(String url, String body) throws Exception {
        // Writes the body as UTF-8 under the file name FeedServer.fileName gives the URL,
        // replacing any body written earlier for that URL.
        Files.write(new File(folder.getRoot(), FeedServer.fileName(url)).toPath(),
                body.getBytes(StandardCharsets.UTF_8));
    }

    /** The URL of an API path string under fsmbWebsiteUri. */
    protected static String api(int pathResId) {
        // The two strings are joined with no separator added, so the path resource must fit
        // directly onto the base URI.
        return AppStart.app().getString(R.string.fsmbWebsiteUri) + AppStart.app().getString(pathResId);
    }

    protected static long nowSeconds() {
        // Integer division drops the milliseconds, so the result is in whole seconds.
        return System.currentTimeMillis() / 1000;
    }

    protected static String text(int resId) {
        return AppStart.app().getString(resId);
    }

    /** Launches the app and taps a drawer position. */
    protected static FsmbDrawerActivity open(int position) throws Exception {
        FsmbDrawerActivity activity = (FsmbDrawerActivity) AppStart.launch().get();
        AppStart.tapDrawerItem(activity, position);
        return activity;
    }

    /** The added fragment of a class. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        // Returns the first added fragment of the class; instances that are not added are skipped,
        // and an AssertionError is thrown when none is found.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment) && fragment.isAdded()) {
                return (T) fragment;
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** Long-presses a row and picks the first item of its context menu. */
    protected static void longPressRowAndPickFirst(ListView list, int position) throws Exception {
        // showContextMenuForChild returns false when no menu was shown. The menu then appears as
        // an AlertDialog, and row 0 of its list is clicked.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        AppStart.settle();
    }

    /** Starts the activity of an intent that the app started, as Android would. */
    protected static ArticleDisplayActivity article(Intent intent) throws Exception {
        // Checks that the intent targets ArticleDisplayActivity, then sets the activity up to
        // resumed; settle lets its loaders finish.
        assertEquals(ArticleDisplayActivity.class.getName(), intent.getComponent().getClassName());
        ArticleDisplayActivity activity = Robolectric.buildActivity(ArticleDisplayActivity.class, intent).setup().get();
        AppStart.settle();
        return activity;
    }

    protected static Intent nextStarted() {
        // Each call removes the next recorded intent and returns it, or returns null when none is
        // left.
        return shadowOf(AppStart.app()).getNextStartedActivity();
    }

    protected static String rss(String items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" "
                + "xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>t</title>"
                + items + "</channel></rss>";
    }

    /** An item of a C2 feed. */
    protected static String c2Item(String title, int id, String description, String category, long seconds) {
        // &amp; escapes the ampersand inside the XML; the id is placed in the guid, and pubDate is
        // formatted as an RFC 822 time.
        return "<item><title>" + title + "</title><guid>http://www.c2.tum.de/index.php?option=com_content&amp;id="
                + id + ":x</guid><description>" + description + "</description><category>" + category
                + "</category><pubDate>" + rfc822(seconds) + "</pubDate></item>";
    }

    /** An entry of the events and Skripten APIs. */
    protected static String event(String title, String description, long start, long end) {
        // Title and description are inserted without escaping, so they must not contain quotes or
        // backslashes. Every entry has empty tags, fullDay false and the location "MW 0001".
        return "{\"tags\":[],\"title\":\"" + title + "\",\"description\":\"" + description + "\",\"eventStart\":"
                + start + ",\"eventEnd\":" + end + ",\"fullDay\":false,\"location\":\"MW 0001\"}";
    }

    protected static String rfc822(long seconds) {
        // Seconds times 1000 gives the milliseconds DateUtil expects.
        return DateUtil.serializeToRSSTimestamp(seconds * 1000);
    }

    protected static CharSequence title(Activity activity) {
        // The activity must be an ActionBarActivity, or the cast throws.
        return ((android.support.v7.app.ActionBarActivity) activity).getSupportActionBar().getTitle();
    }
}
