/*
 * Shows one mensa's meals for one day, followed by footer rows for the opening times and a link to
 * the daily menu. Day, mensa ID and loader ID arrive as fragment arguments. onCreate starts the
 * loader with that bundle, and onCreateLoader turns day and mensa into the query URI.
 * onLoadFinished swaps the cursor into the adapter, rereads the opening time and reveals the list.
 */
package de.tum.mw.fsmb.mensa;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.provider.handler.MensaHandler;
import de.tum.mw.fsmb.util.StyledListFragment;

public class MensaDetailFragment extends StyledListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The caller must supply all three keys; they are read without checks.
     */
    static final String ARGS_DAY = "day";
    static final String ARGS_MENSA = "mensa";
    static final String ARGS_LOADER_ID = "loaderId";

    /**
     * Created in onCreate before initLoader, so it exists when onLoadFinished swaps in the first
     * cursor.
     */
    private SimpleCursorAdapter mAdapter;
    /**
     * Set only in onViewCreated, which is why onLoadFinished checks getView() before writing to
     * it.
     */
    private TextView mOpeningTimeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize listView Adapter
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_meal, null,
                new String[] { "name", "price" }, new int[] {
                        R.id.title, R.id.info1 }, 0);

        // initialize Loader
        getLoaderManager().initLoader(getArguments().getInt(ARGS_LOADER_ID), getArguments(), this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All footers are added before setListAdapter below; older platform versions of ListView
        // accept footers only before an adapter is set.
        setEmptyText(getActivity().getText(R.string.msgNoMealData));

        // The opening times as footer view
        getListView().addFooterView(
                getLayoutInflater(savedInstanceState).inflate(R.layout.list_separator, null), null,
                true);
        mOpeningTimeView = (TextView) getLayoutInflater(savedInstanceState).inflate(
                R.layout.list_item_link, null);
        mOpeningTimeView.setText(MensaHandler.getMetaValue(getActivity(), getArguments().getString(ARGS_DAY), getArguments().getString(ARGS_MENSA), "opening"));
        getListView().addFooterView(mOpeningTimeView, null, true);

        // Link to the daily menu
        getListView().addFooterView(
                getLayoutInflater(savedInstanceState).inflate(R.layout.list_separator, null), null,
                true);
        TextView textView = (TextView) getLayoutInflater(savedInstanceState).inflate(
                R.layout.list_item_link, null);
        textView.setText(R.string.descViewDailyMenu);
        textView.setTextColor(getResources().getColor(R.color.tum));
        // Added last, so it is the final list position, which onListItemClick tests for.
        getListView().addFooterView(textView, "footer", true);// handled in
                                                              // onListItemClick

        getListView().setFooterDividersEnabled(true);

        setListAdapter(mAdapter);
        // If no rows have arrived yet, the progress state shows until onLoadFinished calls
        // setListShown(true).
        if (mAdapter.isEmpty()) {
            setListShownNoAnimation(false);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int,
     * android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // args is the argument bundle passed to initLoader, so day and mensa use the caller's
        // keys.
        Uri uri = MensaHandler.getDaySelectUri(args.getString(ARGS_DAY), args.getString(ARGS_MENSA));
        String[] projection = { "_id", "name", "price" };
        return new CursorLoader(getActivity(), uri, projection, null, null, null);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(
     * android.support.v4.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // The loader can deliver before the view exists; then only the adapter is updated.
        if (getView() != null) {
            // update opening times
            mOpeningTimeView.setText(MensaHandler.getMetaValue(getActivity(), getArguments()
                    .getString(ARGS_DAY), getArguments().getString(ARGS_MENSA),
                    "opening"));
            setListShown(true);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(
     * android.support.v4.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor so the adapter stops reading from it.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // "Daily menu" footer
        if (position == l.getAdapter().getCount() - 1) {
            String link = MensaHandler.getMetaValue(getActivity(), getArguments().getString(ARGS_DAY), getArguments().getString(ARGS_MENSA), "link");
            // With no stored link the tap does nothing.
            if (link != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
            }
        }
    }
}
