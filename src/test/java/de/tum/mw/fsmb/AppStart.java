/*
 * Robolectric harness that launches the app's launcher activity and drives it until nothing is
 * pending. It serves both as a stand-alone run that prints and screenshots the result and as
 * helpers for the other tests. launch clears the Database singleton, resolves the launcher
 * activity from the manifest and sets it up; tapDrawerItem and tapRow click list rows. After each
 * of these, settle runs the main looper, started services and the loader thread pool until three
 * quiet passes come in a row. texts collects visible text depth-first, so a test can compare a
 * screen with a list of strings.
 */
package de.tum.mw.fsmb;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import de.tum.mw.fsmb.provider.Database;
import stubs.FeedServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would and prints what it shows. Not part of the default test run:
 * mvn -q test -Dtest=AppStart -Dfeeds=DIR -Dsection=N
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The feeds property names a directory for the feed server to serve from; without it, the
        // server is not started here.
        if (System.getProperty("feeds") != null) {
            FeedServer.serveAsProxy(new File(System.getProperty("feeds")));
        }
        Activity activity = launch().get();
        // Integer.getInteger returns the default 0, the first drawer row, when the property is
        // absent or not a number.
        tapDrawerItem(activity, Integer.getInteger("section", 0));
        System.out.println("Title: " + ((FsmbDrawerActivity) activity).getSupportActionBar().getTitle());
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        // Drains the intents the shadow application recorded; each call removes one, and the loop
        // ends at null.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            System.out.println("Started: " + i.getAction() + " " + i.getData() + " " + i.getType()
                    + " " + i.getComponent() + " " + i.getExtras());
        }
        File png = new File("target/start.png");
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the app's database singleton, so that the app opens this test's database. */
    public static void forgetDatabase() throws Exception {
        // sInstance is static, so the receiver passed to set is null.
        Field instance = Database.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Launches the manifest's launcher activity on a fresh database and lets it load. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch() throws Exception {
        // Done first so the launched activity opens the database of the current test and not one
        // left over from an earlier test.
        forgetDatabase();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        // Takes the first match; the manifest must declare a launcher activity or get(0) throws.
        ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setClassName makes the intent explicit for the resolved class; setup takes the activity
        // through create, start, resume and on until visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls,
                main.setClassName(app(), cls.getName())).setup();
        settle();
        return controller;
    }

    /** Taps a row of the drawer list as a user would. */
    public static void tapDrawerItem(Activity activity, int position) throws Exception {
        tapRow(activity.findViewById(R.id.drawer_list), position);
    }

    /** Taps a row of a list as a user would. */
    public static void tapRow(ListView list, int position) throws Exception {
        // getChildAt indexes the visible children, so position matches the adapter position only
        // while the list is scrolled to its top.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        settle();
    }

    /**
     * Runs the main looper, each started service (create, handle each intent, destroy) and the
     * loaders' background tasks until nothing is left.
     */
    public static void settle() throws Exception {
        // Reads by reflection the static executor of the support library's ModernAsyncTask, on
        // which the loaders run their background work.
        Field field = Class.forName("android.support.v4.content.ModernAsyncTask")
                .getDeclaredField("THREAD_POOL_EXECUTOR");
        field.setAccessible(true);
        ThreadPoolExecutor loaders = (ThreadPoolExecutor) field.get(null);
        // quiet counts passes in a row that found nothing to do; a started service or a busy or
        // queued executor resets it to 0. The loop ends only after three idle passes of 5 ms each,
        // so work posted when a task finishes still has a chance to show up.
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each call removes the intent from the shadow's queue, so every started service runs
            // once.
            Intent service = shadowOf(app()).getNextStartedService();
            if (service != null) {
                runService(service);
                quiet = 0;
            } else if (loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty()) {
                Thread.sleep(10);
                quiet = 0;
            } else {
                Thread.sleep(5);
                quiet++;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) throws Exception {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Only create is called, not onStartCommand. For an IntentService, onHandleIntent is
        // called directly on this thread through reflection because it is protected; any other
        // service is only created and destroyed.
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
        if (controller.get() instanceof IntentService) {
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
        }
        controller.destroy();
    }

    /** The texts of the shown TextViews below root, in drawing order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // A view that is not shown hides its whole subtree; empty TextViews are skipped. Parents
        // come before their children, and children come in index order.
        if (root.isShown()) {
            if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
                texts.add(((TextView) root).getText().toString());
            }
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
