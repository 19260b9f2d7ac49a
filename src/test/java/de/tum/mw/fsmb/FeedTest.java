package de.tum.mw.fsmb;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.tum.mw.fsmb.provider.Database;
import stubs.FeedServer;

/** Base of the tests: a fresh database, and a feed server whose files each test writes. */
@RunWith(RobolectricTestRunner.class)
public abstract class FeedTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FeedServer mServer;

    @Before
    public void serveFeeds() throws Exception {
        mServer = FeedServer.serveAsProxy(folder.getRoot());
        Database.getNeverReusedInstance(AppStart.app());
    }

    @After
    public void stopFeeds() {
        mServer.stop();
    }

    /** Serves body at url. */
    protected void feed(String url, String body) throws Exception {
        Files.write(new File(folder.getRoot(), FeedServer.fileName(url)).toPath(),
                body.getBytes(StandardCharsets.UTF_8));
    }

    /** The URL of an API path string under fsmbWebsiteUri. */
    protected static String api(int pathResId) {
        return AppStart.app().getString(R.string.fsmbWebsiteUri) + AppStart.app().getString(pathResId);
    }

    protected static long nowSeconds() {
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

    protected static CharSequence title(Activity activity) {
        return ((android.support.v7.app.ActionBarActivity) activity).getSupportActionBar().getTitle();
    }
}
