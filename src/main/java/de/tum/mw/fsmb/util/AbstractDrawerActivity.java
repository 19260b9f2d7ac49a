/*
 * Base activity with a navigation drawer whose list selects a section by position. Subclasses
 * decide in willEnterSectionByPosition whether to enter a section. If they accept, they show it
 * through replaceStaticContent or replacePagerContent, which switch which of the two content areas
 * is visible. selectDrawerItem keeps the check mark, mPosition and the drawer state in step, and
 * it is the one path for list taps, dashboard buttons, back presses and state restore.
 */
package de.tum.mw.fsmb.util;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.tum.mw.fsmb.R;

public abstract class AbstractDrawerActivity extends AbstractSyncActivity {

	/**
	 * Rebuilds the options menu on every open and close so onPrepareOptionsMenu can hide or show
	 * the items. Its constructor reads mDrawerLayout, so it must be created after that field is
	 * set.
	 */
	private class FsmbDrawerToggle extends ActionBarDrawerToggle {

		public FsmbDrawerToggle(AbstractDrawerActivity activity) {
			super(activity, activity.mDrawerLayout, R.drawable.ic_drawer,
				R.string.titleDrawerOpen, R.string.titleDrawerClose);
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			super.onDrawerClosed(drawerView);
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			super.onDrawerOpened(drawerView);
			supportInvalidateOptionsMenu();
		}

	}

	private static final String BUNDLE_SAVED_POSITION = "position";

	/**
	 * POS_NONE means no section has been entered yet.
	 */
	protected static final int POS_FIRST = 0;
	protected static final int POS_NONE = -1;

	private ViewPager mPagerContent;
	private FrameLayout mStaticContent;

	private DrawerLayout mDrawerLayout;
	private LinearLayout mDrawer;
	private ListView mDrawerList;

	private ActionBarDrawerToggle mDrawerToggle;

	private int mPosition = POS_NONE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_drawer);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		mPagerContent = (ViewPager) findViewById(R.id.content_pager);
		mStaticContent = (FrameLayout) findViewById(R.id.content_static);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		mDrawer = (LinearLayout) findViewById(R.id.left_drawer);
		findViewById(R.id.versionLink).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VersionDialogFragment dialog = new VersionDialogFragment();
				dialog.show(getSupportFragmentManager(), "version");
			}
		});

		String[] sections = getResources().getStringArray(R.array.drawerItems);
		// Icons are indexed by the same position as the section titles, so both arrays must list
		// entries in the same order.
		final TypedArray icons = getResources().obtainTypedArray(R.array.drawerIcons);

		mDrawerList = (ListView) findViewById(R.id.drawer_list);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_drawer, sections) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final TextView view = (TextView) super.getView(position, convertView, parent);
				view.setCompoundDrawablesWithIntrinsicBounds(icons.getResourceId(position, -1), 0, 0, 0);
				return view;
			}
		});

		mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectDrawerItem(position);
			}
		});

		// Created only here, after mDrawerLayout is assigned, because the toggle's constructor
		// reads that field.
		mDrawerToggle = new FsmbDrawerToggle(this);
		// The toggle reaches only the platform's action bar, so AppCompat's gets the icon here.
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Restore state:
		if (savedInstanceState != null) {
			// The saved position defaults to POS_FIRST. Going through selectDrawerItem lets the
			// subclass rebuild that section's content.
			selectDrawerItem(savedInstanceState.getInt(BUNDLE_SAVED_POSITION, POS_FIRST));
		} else {
			selectDrawerItem(POS_FIRST);
		}
	}

	protected int getPosition() {
		return mPosition;
	}

	protected boolean isAtPosition(int position) {
		// Requires a real selection, so while mPosition is POS_NONE this returns false, even when
		// asked about POS_NONE.
		return mPosition >= POS_FIRST && position == mPosition;
	}

	/**
	 * Hides the pager and commits a replace of the static container's fragment; the commit runs
	 * after this method returns.
	 */
	protected void replaceStaticContent(Fragment fragment) {
		mPagerContent.setVisibility(View.GONE);
		mStaticContent.setVisibility(View.VISIBLE);

		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.content_static, fragment)
				.commit();
	}

	protected void replacePagerContent(PagerAdapter adapter) {
		mPagerContent.setVisibility(View.VISIBLE);
		mStaticContent.setVisibility(View.GONE);
		// Shows the pager with the new adapter; the static container keeps its fragment, only
		// hidden.
		mPagerContent.setAdapter(adapter);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the indicator after state restore so it shows whether the drawer is open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle gets the home item first to open or close the drawer. Anything it does not
		// take goes to AbstractSyncActivity, which finishes the activity on home.
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Every item is hidden while the drawer is open; the toggle's invalidation on open and
		// close reruns this.
		final boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawer);
		for (int index = 0; index < menu.size(); index++) {
			menu.getItem(index).setVisible(!drawerOpen);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves POS_NONE if no section was ever entered.
		outState.putInt(BUNDLE_SAVED_POSITION, mPosition);
	}

	/**
	 * Make sure ListView clicks and programmatic changes result in the same state change.
	 */
	protected void selectDrawerItem(int position) {
		// The subclass decides. On acceptance, the old item is unchecked before mPosition changes,
		// so only the new item stays checked. On refusal, mPosition keeps its value and the drawer
		// stays as it was.
		if (willEnterSectionByPosition(position)) {
			// Selection is okay, set list location
			mDrawerList.setItemChecked(mPosition, false);
			mDrawerList.setItemChecked(mPosition = position, true);

			// Close the drawer
			mDrawerLayout.closeDrawer(mDrawer);
		} else {
			// Selection was not okay, set back to the old position.
			mDrawerList.setItemChecked(position, false);
			mDrawerList.setItemChecked(mPosition, true);
		}
	}

	protected abstract boolean willEnterSectionByPosition(int position);

	public void onDashboardButtonClick(View v) {
		// The button's tag must hold the position as decimal text; anything else throws
		// NumberFormatException.
		final int position = Integer.parseInt(v.getTag().toString());
		selectDrawerItem(position);
	}

	@Override
	public void onBackPressed() {
		// Back is handled in three steps: it first closes the drawer, then returns to the first
		// section, and only from there leaves the activity.
		if (mDrawerLayout.isDrawerOpen(mDrawer)) {
			mDrawerLayout.closeDrawer(mDrawer);
		} else if (!isAtPosition(POS_FIRST)) {
			selectDrawerItem(POS_FIRST);
		} else {
			super.onBackPressed();
		}
	}

}
