/*
 * Maps drawer positions to sections and sets the action bar title to match. Each section is shown
 * either as a single fragment through replaceStaticContent or as a tabbed pager through
 * replacePagerContent. While the Mensa section is showing, the options menu gains a submenu
 * listing every MensaHandler.Location plus a C2 meals entry. Choices in that submenu are matched
 * back by their title text. The website position opens a view intent instead of changing the
 * content.
 */
package de.tum.mw.fsmb;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import de.tum.mw.fsmb.events.EventsPagerAdapter;
import de.tum.mw.fsmb.mensa.C2MealsListFragment;
import de.tum.mw.fsmb.mensa.MensaPagerAdapter;
import de.tum.mw.fsmb.news.FsmbListFragment;
import de.tum.mw.fsmb.overview.OverviewFragment;
import de.tum.mw.fsmb.provider.handler.MensaHandler;
import de.tum.mw.fsmb.skripten.SkriptenListFragment;
import de.tum.mw.fsmb.tufilm.TufilmPagerAdapter;
import de.tum.mw.fsmb.util.AbstractDrawerActivity;

public class FsmbDrawerActivity extends AbstractDrawerActivity {

    /**
     * These values must follow the order of the drawer entries, because willEnterSectionByPosition
     * switches on them.
     */
    private static final int POS_OVERVIEW = 0;
    private static final int POS_NEWS = 1;
    private static final int POS_EVENTS = 2;
    private static final int POS_MENSA = 3;
    private static final int POS_SKRIPTEN = 4;
    private static final int POS_TUFILM = 5;
    private static final int POS_WEBSITE = 6;

    public boolean onCreateOptionsMenu(Menu menu) {
        // The submenu is built only for the Mensa section; displayMensa invalidates the menu so
        // this method runs again once that section is shown.
        if (isAtPosition(POS_MENSA)) {
            SubMenu menuForMensas = menu.addSubMenu(R.string.descSelectMensa);
            // Items are added by title only, with no ids, so onOptionsItemSelected can identify
            // them only by their text.
            for (MensaHandler.Location location : MensaHandler.Location.values()) {
                menuForMensas.add(location.mName);
            }
            menuForMensas.add(R.string.titleC2Meals);

            // Styles the submenu's own item, the one placed in the action bar, to show with its
            // text when there is room and with an overflow icon.
            MenuItemCompat.setShowAsAction(menuForMensas.getItem(),
                    MenuItemCompat.SHOW_AS_ACTION_IF_ROOM
                            | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
            menuForMensas.getItem().setIcon(R.drawable.abc_ic_menu_moreoverflow_normal_holo_light);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // The home/up button is left out so it still reaches the superclass handling.
        if (isAtPosition(POS_MENSA) && item.getItemId() != android.R.id.home) {
            // A non-null location means a Mensa was picked; otherwise the title is compared with
            // the C2 meals string.
            MensaHandler.Location selectedLocation = MensaHandler.Location.forName(item.getTitle());
            boolean c2MealsSelected = TextUtils.equals(item.getTitle(), getString(R.string.titleC2Meals));
            if (selectedLocation != null) {
                displayMensa(selectedLocation);
                return true;
            } else if (c2MealsSelected) {
                displayC2Meals();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean willEnterSectionByPosition(int position) {
        // Choosing the section that is already showing does nothing and returns false.
        if (!isAtPosition(position)) {
            switch (position) {
                case POS_OVERVIEW:
                    displayOverview();
                    return true;
                case POS_NEWS:
                    displayNews();
                    return true;
                case POS_EVENTS:
                    displayEvents();
                    return true;
                case POS_MENSA:
                    displayMensa(MensaHandler.Location.Mensa);
                    return true;
                case POS_SKRIPTEN:
                    displaySkripten();
                    return true;
                case POS_TUFILM:
                    displayTufilm();
                    return true;
                // Opening the website keeps the current section in place: after starting the
                // intent, this case leaves the switch and returns false.
                case POS_WEBSITE: {
                    Intent websiteAction = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.fsmbWebsiteUri)));
                    startActivity(websiteAction);
                }
            }
        }
        // False also covers the current position and any position not listed in the switch.
        return false;
    }

    private void displayOverview() {
        replaceStaticContent(Fragment.instantiate(this, OverviewFragment.class.getName()));
        getSupportActionBar().setTitle(R.string.titleDrawer);
    }

    private void displayTufilm() {
        replacePagerContent(new TufilmPagerAdapter(this));
        getSupportActionBar().setTitle(R.string.titleTufilm);
    }

    private void displaySkripten() {
        replaceStaticContent(Fragment.instantiate(this, SkriptenListFragment.class.getName()));
        getSupportActionBar().setTitle(R.string.titleSkripten);
    }

    private void displayC2Meals() {
        replaceStaticContent(Fragment.instantiate(this, C2MealsListFragment.class.getName()));
        getSupportActionBar().setTitle(R.string.titleC2Meals);
    }

    /**
     * Called from the drawer with Location.Mensa as the default and from the submenu with the
     * chosen location; the title becomes that location's name.
     */
    private void displayMensa(MensaHandler.Location location) {
        replacePagerContent(new MensaPagerAdapter(this, location));
        getSupportActionBar().setTitle(location.mName);
        supportInvalidateOptionsMenu();
    }

    private void displayEvents() {
        replacePagerContent(new EventsPagerAdapter(this));
        getSupportActionBar().setTitle(R.string.titleEvents);
    }

    private void displayNews() {
        replaceStaticContent(Fragment.instantiate(this, FsmbListFragment.class.getName()));
        getSupportActionBar().setTitle(R.string.titleNews);
    }
}
