/*
 * Robolectric tests for the film pager, drawer entry 5. Films are served as JSON, and each poster
 * is served as a file under the fetched URL's name. The tests check which films become pages, a
 * page's texts and image, and the intents from its YouTube, calendar and web buttons, including
 * the browser fallback for YouTube. The last test checks that at most 20 films are paged.
 */
package de.tum.mw.fsmb.tufilm;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.tum.mw.fsmb.AppStart;
import de.tum.mw.fsmb.FeedTest;
import de.tum.mw.fsmb.FsmbDrawerActivity;
import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.provider.handler.TufilmHandler;
import stubs.FeedServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TufilmPagerAdapterTest extends FeedTest {

    /**
     * Two days ahead, so films dated relative to it count as upcoming unless shifted into the
     * past.
     */
    private final long mDate = nowSeconds() + 2 * 86400;

    /**
     * One film as JSON. The image URL contains a space, which appears as `%20` in the URL that is
     * fetched.
     */
    private static String film(int uid, String title, long date) {
        return "{\"uid\":" + uid + ",\"title\":\"" + title + "\",\"description\":\"Ein <b>Klassiker</b>\",\"date\":"
                + date + ",\"link\":\"http://film/" + uid + "\",\"location\":\"MW 1801\",\"youtubeId\":\"yt" + uid
                + "\",\"imageUrl\":\"http://film/img/plakat " + uid + ".png\"}";
    }

    /**
     * Finds the page fragment whose `ARG_ID` argument equals the film uid. Fails the test if no
     * such page exists.
     */
    private static View page(FsmbDrawerActivity activity, long id) {
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TufilmDisplayFragment
                    && fragment.getArguments().getLong(TufilmDisplayFragment.ARG_ID) == id) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + id);
    }

    /**
     * Clicks the button and returns the activity intent it started.
     */
    private static Intent click(View page, int button) throws Exception {
        page.findViewById(button).performClick();
        return nextStarted();
    }

    @Test
    public void showsUpcomingFilmsWithImageAndButtons() throws Exception {
        // The third film is dated 9 days after `mDate`'s base, which is 7 days in the past, so
        // only two pages are expected.
        feed(api(R.string.apiTufilm), "[" + film(7, "Metropolis", mDate) + "," + film(8, "Alien", mDate + 86400)
                + "," + film(9, "Vorbei", mDate - 9 * 86400) + "]");
        // The served file name is derived from the escaped image URL, matching the space encoded
        // as `%20`.
        File png = new File(folder.getRoot(), FeedServer.fileName("http://film/img/plakat%207.png"));
        // Any PNG from the app's resources serves as the poster content.
        Files.copy(new File("src/main/res/drawable-nodpi/ic_drawer_news.png").toPath(), png.toPath());
        FsmbDrawerActivity activity = open(5);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.content_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Metropolis", pager.getAdapter().getPageTitle(0));
        assertEquals("Alien", pager.getAdapter().getPageTitle(1));
        View page = page(activity, 7);
        assertEquals(Arrays.asList("Metropolis", "Ein Klassiker", "YouTube", "Kalender", "Web"), AppStart.texts(page));
        // The fetched poster is cached as `tufilm<uid>.png` in the cache directory.
        assertTrue(new File(activity.getCacheDir(), "tufilm7.png").isFile());
        assertNotNull(((ImageView) page.findViewById(R.id.image)).getDrawable());
        // The provider serves the cached poster through the image URI.
        assertNotNull(activity.getContentResolver().openFileDescriptor(TufilmHandler.getImageUri("7"), "r"));

        Intent youtube = click(page, R.id.youtube);
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        // The YouTube button first targets the `vnd.youtube` scheme with the film's youtubeId.
        assertEquals("vnd.youtube:yt7", youtube.getDataString());
        Intent calendar = click(page, R.id.calendar);
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        assertEquals(text(R.string.descTufilmCalendarPrefix) + "Metropolis", calendar.getStringExtra("title"));
        assertEquals(mDate * 1000, calendar.getLongExtra("beginTime", 0));
        // The calendar event lasts three hours: 3 * 3600000 ms after the start.
        assertEquals(mDate * 1000 + 3 * 3600000, calendar.getLongExtra("endTime", 0));
        Intent web = click(page, R.id.web);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://film/7", web.getDataString());

        // Without a YouTube app, the video opens in a browser.
        shadowOf(AppStart.app()).checkActivities(true);
        Intent watch = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=yt7"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        shadowOf(AppStart.app().getPackageManager()).addResolveInfoForIntent(watch, browser);
        // The button then falls back to the web watch URL.
        assertEquals(watch.getData(), click(page, R.id.youtube).getData());
    }

    @Test
    public void showsAtMostTwentyFilms() throws Exception {
        List<String> films = new ArrayList<>();
        // 21 films an hour apart, so they sort in uid order.
        for (int i = 1; i <= 21; i++) {
            films.add(film(i, "Film " + i, mDate + i * 3600));
        }
        feed(api(R.string.apiTufilm), "[" + String.join(",", films) + "]");

        ViewPager pager = (ViewPager) open(5).findViewById(R.id.content_pager);

        // Only the first 20 become pages. The last page is "Film 20", and "Film 21" is dropped.
        assertEquals(20, pager.getAdapter().getCount());
        assertEquals("Film 20", pager.getAdapter().getPageTitle(19));
    }
}
