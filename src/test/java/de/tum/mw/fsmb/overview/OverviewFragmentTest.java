/*
 * Robolectric tests for the departures panel of the overview, which is drawer entry 0 and sits in
 * the `content_static` container. Departures are served as a JSON array whose times are offsets
 * from now. Tests check which entries appear with their time left, the no-connection and
 * no-departures messages, and reloading on tap and after two minutes. The last test checks the
 * offline path, where a tap only shows a toast and the shown list stays as it was.
 */
package de.tum.mw.fsmb.overview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import de.tum.mw.fsmb.AppStart;
import de.tum.mw.fsmb.FeedTest;
import de.tum.mw.fsmb.FsmbDrawerActivity;
import de.tum.mw.fsmb.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OverviewFragmentTest extends FeedTest {

    /**
     * Builds one U6 departure whose `time` is now plus the offset in epoch seconds. A negative
     * offset gives a departure that has already left.
     */
    private static String departure(long inSeconds, String destination) {
        return "{\"type\":\"U\",\"time\":" + (nowSeconds() + inSeconds) + ",\"line\":\"U6\",\"destination\":\""
                + destination + "\"}";
    }

    /**
     * Wraps the entries in a JSON array. With no entries it serves `[]`.
     */
    private void departures(String... entries) throws Exception {
        feed(api(R.string.apiDepartures), "[" + String.join(",", entries) + "]");
    }

    private static View overview(FsmbDrawerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_static).getView();
    }

    private static List<String> shown(FsmbDrawerActivity activity) {
        return AppStart.texts(overview(activity));
    }

    @Test
    public void listsAtMostThreeUpcomingDeparturesWithTimeLeft() throws Exception {
        // Offsets of -30, 125, 600 and 1200 seconds. Only the 125 and 600 entries are expected on
        // screen.
        departures(departure(-30, "Abgefahren"), departure(125, "Klinikum"), departure(600, "Garching"),
                departure(1200, "Zu spät"));

        List<String> texts = shown(open(0));

        int klinikum = texts.indexOf("Klinikum");
        assertTrue(texts.toString(), klinikum >= 0);
        // The text after a destination is its time left. For 125 seconds it starts at 2:05 and can
        // drop below 2:00 while the test runs, so `1:xx` or `2:xx` is accepted.
        assertTrue(texts.get(klinikum + 1), texts.get(klinikum + 1).matches("[12]:[0-5]\\d min"));
        // 600 seconds shows as `10:00 min`, or as `9:xx` once a few seconds have passed.
        assertTrue(texts.get(klinikum + 3), texts.get(klinikum + 2).equals("Garching")
                && texts.get(klinikum + 3).matches("9:[0-5]\\d min|10:00 min"));
        assertTrue(!texts.contains("Abgefahren") && !texts.contains("Zu spät"));
    }

    @Test
    public void showsNoDeparturesOrNoConnection() throws Exception {
        // With nothing served yet for departures, the panel shows the no-connection message.
        FsmbDrawerActivity activity = open(0);
        assertTrue(shown(activity).contains(text(R.string.msgNoConnectionForDepartures)));

        // The only departure has already left, so after the reload the no-departures message shows
        // and the entry is hidden.
        departures(departure(-5, "Abgefahren"));
        overview(activity).findViewById(R.id.reloadClickTarget).performClick();
        AppStart.settle();
        assertTrue(shown(activity).contains(text(R.string.msgNoDepartures)));
        assertTrue(!shown(activity).contains("Abgefahren"));
    }

    @Test
    public void reloadsOnTapAndEveryTwoMinutes() throws Exception {
        departures(departure(600, "Klinikum"));
        FsmbDrawerActivity activity = open(0);
        assertTrue(shown(activity).contains("Klinikum"));

        departures(departure(600, "Garching"));
        overview(activity).findViewById(R.id.reloadClickTarget).performClick();
        AppStart.settle();
        assertTrue(shown(activity).contains("Garching"));

        departures(departure(600, "Fröttmaning"));
        // 119 seconds is short of the two-minute interval, so the list must still show "Garching".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        AppStart.settle();
        assertTrue(shown(activity).contains("Garching"));
        // The final second reaches 120 seconds, which triggers the timed reload and shows the
        // newly served destination.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppStart.settle();
        // Index 1 of the shown texts holds the first destination.
        assertEquals(Arrays.asList("Fröttmaning"), shown(activity).subList(1, 2));
    }

    @Test
    public void tapWhileOfflineShowsAToastAndFetchesNothing() throws Exception {
        departures(departure(600, "Klinikum"));
        FsmbDrawerActivity activity = open(0);
        // A null active network makes the app see the device as offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // Served only to prove it is never fetched: "Klinikum" must still be shown afterwards.
        departures(departure(600, "Garching"));

        overview(activity).findViewById(R.id.reloadClickTarget).performClick();
        AppStart.settle();

        assertEquals(text(R.string.msgNoConnectionForDepartures), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity).contains("Klinikum"));
    }
}
