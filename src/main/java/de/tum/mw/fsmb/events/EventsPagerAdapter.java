/*
 * Two-tab pager for the events section: tab 0 holds EventListFragment and tab 1 holds
 * C2ListFragment. Each fragment is created by class name, and each tab title comes from a string
 * resource.
 */
package de.tum.mw.fsmb.events;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.ActionBarActivity;

import de.tum.mw.fsmb.R;

public class EventsPagerAdapter extends FragmentPagerAdapter {
    private final Context mContext;

    public EventsPagerAdapter(ActionBarActivity activity) {
        super(activity.getSupportFragmentManager());
        mContext = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 yields the C2 list; getCount keeps positions to 0 and 1.
        String name = position == 0 ? EventListFragment.class.getName() : C2ListFragment.class.getName();
        return Fragment.instantiate(mContext, name);
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter looks up saved fragments by item id. The offset (tab 0 gets 5, tab
        // 1 gets 6) keeps these tabs from picking up a fragment cached under id 0 or 1 in the same
        // fragment manager.
        return position + 5;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(position ==0 ? R.string.titleEvents : R.string.titleC2Events);
    }
}
