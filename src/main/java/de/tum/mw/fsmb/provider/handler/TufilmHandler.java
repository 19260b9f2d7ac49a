/*
 * Serves the film listing as content provider data: list and item URIs are answered from one
 * SQLite table filled from a JSON feed, and image URIs are answered from PNG files in the cache
 * directory. When an image is requested but not yet cached, openFile looks up the row's image URL
 * and starts SyncService for it. The download comes back through parseAndApply, which writes a PNG
 * for every row using that URL. mSyncingImages is shared by these paths so a URL already being
 * fetched is not requested again, and a finished image sync notifies the list URI so readers query
 * again.
 */
package de.tum.mw.fsmb.provider.handler;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.provider.Database;
import de.tum.mw.fsmb.provider.SyncService;
import de.tum.mw.fsmb.provider.handler.model.Tufilm;
import de.tum.mw.fsmb.util.DateUtil;
import de.tum.mw.fsmb.util.SelectionBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class TufilmHandler extends AbstractJsonDbHandler {
    /**
     * Single shared instance; the constructor is private, so all provider calls and the image
     * bookkeeping in mSyncingImages go through this object.
     */
    public static final TufilmHandler Handler = new TufilmHandler();

    /**
     * Column names of the tufilm table; _ID comes from BaseColumns and holds the feed's uid.
     */
    public interface Column extends BaseColumns {
        String LINK = "link";
        String TITLE = "title";
        String DESCRIPTION = "description";
        String LOCATION = "location";
        String YOUTUBE = "youtube";
        String IMAGE = "image";
        String DATE = "date";
    }

    private static final String TABLE = "tufilm";

    /**
     * Match codes returned by the UriMatcher below and compared in getType, select and
     * getURLsToSync.
     */
    private static final int TUFILM = 801;
    private static final int TUFILM_IMAGE = 803;
    private static final int TUFILM_ID = 802;

    /**
     * Image URLs with a download in flight: added in openFile or onSyncStart, removed after the
     * file is written or when the sync succeeds or fails, so a URL that failed is retried on the
     * next openFile.
     */
    private final HashSet<String> mSyncingImages = new HashSet<>();

    private TufilmHandler() {
        super(TABLE);
    }

    @Override
    protected void initUriMatcher(UriMatcher matcher) {
        // Item URIs are tufilm/<id> and image URIs are tufilm/image/<id>.png, the form built by
        // getImageUri.
        matcher.addURI("de.tum.mw.fsmb.data", TABLE, TUFILM);
        matcher.addURI("de.tum.mw.fsmb.data", TABLE + "/image/*", TUFILM_IMAGE);
        matcher.addURI("de.tum.mw.fsmb.data", TABLE + "/*", TUFILM_ID);
    }

    @Override
    public String getType(final Uri uri, final int match) {
        // Anything not matched as list or item is an image URI, served as PNG by openFile.
        if(match==TUFILM)
            return mCursorListType;
        if(match==TUFILM_ID)
            return mCursorItemType;
        return "image/png";
    }

    @Override
    public void onCreateDb(final SQLiteDatabase db) {
        // The primary key is the feed's uid, so each film has a stable row id that image URIs and
        // cache file names reuse.
        db.execSQL(String.format("CREATE TABLE %s " +
                "(%s INTEGER PRIMARY KEY," +
                "%s VARCHAR(255)," +
                "%s VARCHAR(255)," +
                "%s TEXT," +
                "%s VARCHAR(255)," +
                "%s VARCHAR(32)," +
                "%s VARCHAR(255)," +
                "%s DATETIME)",
                TABLE, Column._ID, Column.LINK, Column.TITLE, Column.DESCRIPTION,
                Column.LOCATION, Column.YOUTUBE, Column.IMAGE, Column.DATE));
    }

    @Override
    public SelectionBuilder select(final Uri uri,
            final int match, final SelectionBuilder builder) {
        builder.table(TABLE);
        // A list URI selects the whole table; an item URI adds a filter on the id taken from the
        // URI.
        if(match==TUFILM_ID)
            builder.where(Column._ID+"=?", getItemId(uri));
        return builder;
    }

    @Override
    protected ContentValues parseJsonEntry(JsonReader reader, Gson gson) {
        Tufilm e = gson.fromJson(reader, Tufilm.class);
        ContentValues val = new ContentValues(8);
        val.put(Column._ID, e.uid);
        val.put(Column.TITLE, e.title);
        val.put(Column.DESCRIPTION, e.description);
        // The feed gives seconds; multiplying by 1000L works in long, so a value of 1,700,000
        // seconds becomes 1,700,000,000 ms without the int overflow that plain 1000 would cause.
        val.put(Column.DATE, DateUtil.serializeToSQLTimestamp(e.date*1000L));
        val.put(Column.LINK, e.link);
        val.put(Column.LOCATION, e.location);
        val.put(Column.YOUTUBE, e.youtubeId);
        // Spaces are encoded, so "a b.png" is stored as "a%20b.png"; this stored form is the URL
        // openFile sends to SyncService and the origin that parseAndApply later matches against
        // this column.
        val.put(Column.IMAGE, e.imageUrl.replaceAll(" ", "%20"));
        return val;
    }

    @Override
    public void parseAndApply(final Context ctx,
            final InputStream is, final String origin) throws Exception {
        // Image downloads and the JSON feed share this entry point; the origin's file suffix
        // decides which path runs.
        if(isImageUrl(origin)) {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();

            // Several films may share one image URL, so every row with that URL gets its own cache
            // file from the single decoded bitmap.
            Cursor curs = getDb(ctx).query(TABLE, new String[] { Column._ID },
                        Column.IMAGE+"=?", new String[] { origin }, null, null, null);

            try {
                // An image with no matching row is reported as a failure, which reaches onSyncFail
                // and clears the URL.
                if(curs.getCount()<=0)
                    throw new Exception("no elements found to insert image for");
                for(curs.moveToFirst(); !curs.isAfterLast(); curs.moveToNext()) {
                    String id = curs.getString(0);
                    File img = getImageCacheFile(ctx, id);

                    // A stream that could not be decoded fails here, before any file is created.
                    if(bitmap==null)
                        throw new IOException("failed to read image from stream");
                    FileOutputStream fos = new FileOutputStream(img);
                    // PNG is lossless, so the quality argument of 0 has no effect; the file name
                    // ends in .png to match the URI served by openFile.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
                    fos.close();
                    mSyncingImages.remove(origin);
                }
            } finally {
                curs.close();
            }
        } else
            super.parseAndApply(ctx, is, origin);
    }

    @Override
    public void onSyncStart(final Context ctx, final String origin) {
        // Image syncs are only tracked here; list syncs go through the base handler's bookkeeping.
        if(isImageUrl(origin))
            mSyncingImages.add(origin);
        else
            super.onSyncStart(ctx, origin);
    }

    @Override
    public void onSyncSuccess(final Context ctx, final String origin) {
        if(isImageUrl(origin)) {
            mSyncingImages.remove(origin);
            // Notifying the list URI makes observers reload, and their new openFile calls now find
            // the cached file.
            ctx.getContentResolver().notifyChange(mContentUri, null);
        } else
            super.onSyncSuccess(ctx, origin);
    }

    @Override
    public void onSyncFail(final Context ctx, final String origin, final Throwable err) {
        // Removing the URL lets a later openFile start a fresh download.
        if(isImageUrl(origin))
            mSyncingImages.remove(origin);
        else
            super.onSyncFail(ctx, origin, err);
    }

    @Override
    public ParcelFileDescriptor openFile(final Context ctx,
            final Uri uri, final int match, final String mode) throws FileNotFoundException {
        // The mode argument is ignored: a cached image is always opened read-only.
        String id = getIdFromImageUri(uri);
        File img = getImageCacheFile(ctx, id);
        if(!img.exists()) {
            // Reached only while the PNG is not cached; the caller gets null now and a change
            // notification once the download finishes.
            Cursor curs = getDb(ctx).query(TABLE, new String[] { Column.IMAGE },
                    Column._ID+"=?", new String[] { id }, null, null, null);
            // No row, e.g. a film removed by a later sync: no image.
            if(!curs.moveToFirst()) {
                curs.close();
                return null;
            }
            String url = curs.getString(0);
            curs.close();
            // not cached yet: start a download unless one is already running
            if(!mSyncingImages.contains(url)) {
                // SyncService receives this handler's class name and a one-element URL array, so
                // the result returns to this class's parseAndApply.
                Bundle b = new Bundle();
                b.putString("handler", getClass().getName());
                b.putStringArray("urls", new String[] { url });
                mSyncingImages.add(url);
                ctx.startService(new Intent(ctx, SyncService.class).putExtras(b));
            }
            return null;
        } else
            return ParcelFileDescriptor.open(img, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Builds tufilm/image/<id>.png under BASE_URI, e.g. id 42 gives .../tufilm/image/42.png.
     */
    public static Uri getImageUri(final String id) {
        return BASE_URI.buildUpon().appendPath(TABLE).appendPath("image")
                .appendPath(id+".png").build();
    }

    private String getIdFromImageUri(Uri uri) {
        // Drops the last four characters, so "42.png" becomes "42".
        String path = getUriSegment(uri, 2);
        // strip the ".png" extension
        return path.substring(0, path.length()-4);
    }

    /**
     * Only .png and .jpg origins count as images; the feed URL must end otherwise or it would be
     * treated as an image.
     */
    private boolean isImageUrl(String url) {
        return url.endsWith(".png") || url.endsWith(".jpg");
    }

    private File getImageCacheFile(Context ctx, String id) {
        // One file per row id in the app cache directory, e.g. id 42 becomes tufilm42.png.
        return new File(ctx.getCacheDir(), TABLE+id+".png");
    }

    @Override
    protected Set<String> getURLsToSync(Context ctx, Uri uri, int match) {
        String url = ctx.getString(R.string.fsmbWebsiteUri) +
                ctx.getString(R.string.apiTufilm);
        Set<String> urls = null;
        // Only a list query can trigger a feed sync, and only once the last sync of that URL is
        // older than SYNC_OFFSET; otherwise null is returned and nothing is fetched.
        if(match==TUFILM && Database.getInstance(ctx)
                .wasLastSyncBefore(url, AbstractHandler.SYNC_OFFSET)) {
            urls = new HashSet<>();
            urls.add(url);
        }
        return urls;
    }

}
