package de.tum.mw.fsmb.mensa;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;

import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.provider.handler.MensaHandler;
import de.tum.mw.fsmb.util.UniqueLoaderIds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows one page per upcoming day, up to MAX_DAYS, for a single location. The list of days comes
 * from this adapter's own loader.
 */
public class MensaPagerAdapter extends FragmentPagerAdapter implements LoaderManager.LoaderCallbacks<Cursor>,
        MensaHandler.Column {

    // Maximum number of locations that can be shown concurrently
    private static final int MAX_LOCATIONS = 3;
    /**
     * This limits the query and also sizes the detail loader ID block, so changing it moves every
     * detail ID.
     */
    private static final int MAX_DAYS = 5;
    // Length of one day in milliseconds
    private static final long ONE_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

    // Parsing format (should match the one from web)
    private static final SimpleDateFormat PARSE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    // Date format to be displayed on tab strip
    private static final SimpleDateFormat DISPLAY_FORMAT = new SimpleDateFormat("d. MMM yyyy");

    /**
     * One day-list loader per location plus MAX_LOCATIONS * MAX_DAYS detail loaders. Location
     * ordinals must therefore stay below MAX_LOCATIONS. Example: ordinal 1, page 2 gives
     * LOADER_DETAIL_BASE_ID + 1*5 + 2 = +7.
     */
    private static final int LOADER_BASE_ID = UniqueLoaderIds.obtain(MAX_LOCATIONS);
    private static final int LOADER_DETAIL_BASE_ID = UniqueLoaderIds.obtain(MAX_LOCATIONS
            * MAX_DAYS);

    private final Context mContext;
    private final MensaHandler.Location mLocation;
    private final Date mToday;

    private Cursor mCursor;

    public MensaPagerAdapter(ActionBarActivity activity, MensaHandler.Location location) {
        super(activity.getSupportFragmentManager());

        mContext = activity;
        mLocation = location;
        // Captured once, so the "today" and "tomorrow" titles are relative to when the adapter was
        // created.
        mToday = new Date();

        // Needed for choosing the correct ID
        activity.getSupportLoaderManager().initLoader(LOADER_BASE_ID + mLocation.ordinal(), null,
                this);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns null while no cursor is loaded or the position is past its rows.
        if (mCursor == null || !mCursor.moveToPosition(position)) {
            return null;
        }

        // Create bundle for arguments (date and location) of MensaDetailFragment
        Bundle args = new Bundle(3);
        // Column 0 is "date", the only column in the projection.
        args.putString(MensaDetailFragment.ARGS_DAY, mCursor.getString(0));
        args.putString(MensaDetailFragment.ARGS_MENSA, mLocation.mId);
        args.putInt(MensaDetailFragment.ARGS_LOADER_ID, LOADER_DETAIL_BASE_ID
                + mLocation.ordinal() * MAX_DAYS + position);

        return Fragment.instantiate(mContext, MensaDetailFragment.class.getName(), args);
    }

    /**
     * FragmentPagerAdapter tags fragments by this ID, so it must differ between locations.
     * Example: ordinal 2, position 3 gives 5*2 + 20 + 3 = 33.
     */
    @Override
    public long getItemId(int position) {
        // Single mensa is displayed up to 5 days, which is why we need to use IDs differently
        // Ids start from 20
        return (MAX_DAYS * mLocation.ordinal() + 20 + position);
    }

    @Override
    public int getCount() {
        // There are no pages until the day list has loaded.
        return (mCursor == null) ? 0 : mCursor.getCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (mCursor == null || !mCursor.moveToPosition(position)) {
            return "-";
        }

        String date = mCursor.getString(mCursor.getColumnIndex("date"));
        try {
            // The parsed date is midnight of that day. A day whose midnight has passed is "today".
            // A day starting within 24 hours of mToday is "tomorrow".
            Date parsed = PARSE_FORMAT.parse(date);

            // Date in the past are not important, so we do not need to
            // handle them extra
            if (parsed.getTime() <= mToday.getTime()) {
                date = mContext.getString(R.string.descToday);
            } else if (parsed.getTime() <= mToday.getTime() + ONE_DAY_IN_MILLISECONDS) {
                date = mContext.getString(R.string.descTomorrow);
            } else {
                date = DISPLAY_FORMAT.format(parsed);
            }
        } catch (ParseException e) {
            // We cannot do much more here
        }
        // If parsing fails, the raw database string is used as the title.
        return date;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Get all MAX_DAYS upcoming dates ("date('now')" means "today at 0:00")
        return new CursorLoader(mContext, MensaHandler.getDaysSelectUri(mLocation), new String[] {
                "date" }, "date>=date('now')", null, "date ASC LIMIT " + MAX_DAYS);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns this cursor, so it is not closed here.
        mCursor = data;
        // Update the content of FragmentPagerAdapter itself
        notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mCursor = null;
        notifyDataSetChanged();
    }
}
