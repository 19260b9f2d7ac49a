/*
 * Gives each list fragment that extends it a shared look once its view exists. The root view gets
 * a striped background, the ListView gets its divider, background and selector, the empty view
 * gets padding, and on Gingerbread or later bordered overscroll headers and footers are added.
 */
package de.tum.mw.fsmb.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import de.tum.mw.fsmb.R;

/**
 * Subclasses don't have to define the style of their list views.
 */
public abstract class StyledListFragment extends ListFragment {

    @SuppressWarnings("deprecation")
    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundDrawable(BackgroundHack.getStripedBackground(getResources(), true));

        ListView list = getListView();
        // A color resource passed to getDrawable yields a solid color drawable for the one-pixel
        // divider.
        list.setDivider(getResources().getDrawable(R.color.mediumGray));
        list.setDividerHeight(1);
        list.setBackgroundResource(android.R.color.white);
        list.setSelector(R.drawable.bg_item_selector);
        // id of the empty view in the default layout of the support ListFragment
        View emptyView = view.findViewById(0x00ff0001);
        if (emptyView != null) {
            // Converts 16 dp to pixels with rounding; at density 1.5 this is 24.5, truncated to
            // 24.
            int padding = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
            emptyView.setPadding(padding, padding, padding, padding);
        }

        // setOverscrollHeader and setOverscrollFooter exist only from API level 9, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            list.setOverscrollHeader(BackgroundHack.getStripedBackgroundWithBorder(getResources(), true, 0, 1));
            list.setOverscrollFooter(BackgroundHack.getStripedBackgroundWithBorder(getResources(), true, 1, 0));
        }
    }
}
