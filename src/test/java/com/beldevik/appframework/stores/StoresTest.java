/*
 * Checks the store journeys against the server's stores and prices: HOME's nearest-or-favourite
 * store panel, the stores screen's map and sorted list, and the store-details screen. Each test
 * places the device with deviceAt, starts the main screen, then polls with waitFor until the map
 * has its six pins. The map is read and tapped through MapProbe instead of being drawn.
 * startedDetails takes the next started intent and checks it opens StoreDetailsActivity for the
 * expected store id, so each navigation is checked straight after the action that caused it.
 */
package com.beldevik.appframework.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beldevik.appframework.AppTestCase;
import com.beldevik.appframework.HomeFragment;
import com.beldevik.appframework.MainActivity;
import com.beldevik.appframework.R;
import com.beldevik.appframework.helpers.BeldevikApp;
import com.beldevik.appframework.helpers.FavoriteManager;
import com.beldevik.appframework.helpers.PricesHelper;
import com.beldevik.appframework.midwest.DealsFragment;
import com.beldevik.appframework.midwest.RewardsFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J3 home, J9 stores screen, J10 store details, on the stores and prices of stubs/server. */
public class StoresTest extends AppTestCase {

    /**
     * Store 102's address, expected as HOME's nearest store at the first position and on its
     * details screen.
     */
    private static final String BALLWIN = "300 Example Ave, Ballwin, MO 63011";

    static GoogleMap mapOf(Fragment screen) {
        // The map fragment is found by the tag "map" among the screen's child fragments, not in
        // the activity's fragment manager.
        return MapProbe.map((SupportMapFragment) screen.getChildFragmentManager().findFragmentByTag("map"));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent startedDetails(Activity activity, String storeId) {
        // Consumes the recorded intent, so back-to-back calls check successive activity starts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(storeId, intent.getStringExtra("storeId"));
        return intent;
    }

    @Test
    public void homeShowsTheNearestStoreOrElseOnlyTheFavouriteAndOpensIt() throws Exception {
        deviceAt(38.60, -90.45);
        final MainActivity main = startMain();
        final GoogleMap map = mapOf(content(main));
        waitFor("every store's pin", () -> MapProbe.markers(map).size() == 6);
        waitFor("the nearest store", () -> BALLWIN.equals(text(main, R.id.tvTitle)));
        // The price ends with a superscript nine.
        assertEquals("$2.89\u2079", text(main, R.id.tvClubPrice));
        main.findViewById(R.id.favoritePanel).performClick(); // no favourite: the stores screen
        assertTrue(content(main) instanceof MapListFragment);
        settle(100);

        // With a favourite set, going home rebuilds HOME so its map shows only that store and its
        // panel names it.
        FavoriteManager.setFavoriteId(main, "103");
        main.goHome(null);
        final GoogleMap favouriteMap = mapOf(content(main));
        waitFor("the favourite's pin alone", () -> MapProbe.titles(favouriteMap).equals(Collections.singletonList("Store 103")));
        waitFor("the favourite", () -> "45 Placeholder Pkwy, Chesterfield, MO 63017".equals(text(main, R.id.tvTitle)));
        assertEquals("$2.91\u2079", text(main, R.id.tvClubPrice));
        main.findViewById(R.id.favoritePanel).performClick();
        startedDetails(main, "103");
        // The panel, a map click and a marker tap must each open the favourite's details.
        main.mapClicked(null);
        startedDetails(main, "103");
        MapProbe.tapMarker(favouriteMap, MapProbe.marker(favouriteMap, "Store 103"));
        startedDetails(main, "103");

        main.findViewById(R.id.butPoints).performClick();
        assertEquals(RewardsFragment.TAB_POINTS, ((RewardsFragment) content(main)).openToTab);
        main.goHome(null);
        // Settling after each return home lets HOME redraw before its next button is clicked.
        settle(100);
        main.findViewById(R.id.butClubs).performClick();
        assertEquals(RewardsFragment.TAB_CLUBS, ((RewardsFragment) content(main)).openToTab);
        main.goHome(null);
        settle(100);
        main.findViewById(R.id.butDeals).performClick();
        assertTrue(content(main) instanceof DealsFragment);
    }

    @Test
    public void storesScreenShowsPricePinsAndASortedListThatOpensDetails() throws Exception {
        deviceAt(38.44, -90.38); // beside the Arnold store
        final MainActivity main = startMain();
        main.openStores(null);
        MapListFragment stores = (MapListFragment) content(main);
        final GoogleMap map = mapOf(stores);
        waitFor("every store's pin", () -> MapProbe.markers(map).size() == 6);
        // Distances need a location fix, so the test waits for one before reading the info window.
        waitFor("a location fix", () -> ((BeldevikApp) main.getApplication()).getUserLocation() != null);

        Marker ballwin = MapProbe.marker(map, "Store 102");
        View info = MapProbe.infoWindow(map, ballwin);
        // The info window lists the title, the address over two lines, the distance and the price.
        assertEquals("Store 102\n300 Example Ave\nBallwin, MO 63011\n14.0 mi\n$2.89\u2079\n", texts(info));
        MapProbe.tapInfoWindow(map, ballwin);
        startedDetails(main, "102");

        View screen = stores.getView();
        // Locating fills the search field with "<My Location>" and sorts the list by distance,
        // nearest first.
        screen.findViewById(R.id.butLocate).performClick();
        assertEquals("<My Location>", ((EditText) screen.findViewById(R.id.tfLocationSearch)).getText().toString());
        final ListView list = (ListView) screen.findViewById(R.id.listView);
        assertEquals("Store 105", ((StoreData) list.getAdapter().getItem(0)).title());
        assertEquals("Store 106", ((StoreData) list.getAdapter().getItem(5)).title());
        stores.toggleList(false);
        screenshot(main, "stores");
        // The distances fill in after the rows are drawn, so the first row is polled for " mi".
        waitFor("the distances", () -> texts(list.getChildAt(0)).contains(" mi"));
        screenshot(main, "stores");
        assertEquals("Store 105\n780 Test St\nArnold, MO 63010\n0.5 mi\n", texts(list.getChildAt(0)));
        list.performItemClick(list.getChildAt(0), 0, 0);
        startedDetails(main, "105");

        ((EditText) screen.findViewById(R.id.tfLocationSearch)).setText("Atlantis");
        screen.findViewById(R.id.butSubmit).performClick();
        // A place the search can't resolve yields a toast instead of moving the map.
        waitFor("the toast", () -> "No locations found".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(stores.isListVisible()); // a first back closes the list, a second goes home
        main.onBackPressed();
        assertFalse(stores.isListVisible());
        assertTrue(content(main) instanceof MapListFragment);
        main.onBackPressed();
        assertTrue(content(main) instanceof HomeFragment);
    }

    @Test
    public void storeDetailsShowTheStoreAndSetTheFavourite() throws Exception {
        final MainActivity main = startMain();
        // Waits for all six stores to load before the details screen looks up store 102.
        waitFor("the stores", () -> MapProbe.markers(mapOf(content(main))).size() == 6);
        Intent intent = new Intent(main, StoreDetailsActivity.class).putExtra("storeId", "102");
        final StoreDetailsActivity details = Robolectric.buildActivity(StoreDetailsActivity.class, intent).setup().get();
        settle(300);
        assertEquals("Store 102", text(details, R.id.tvTitle));
        assertEquals(BALLWIN, text(details, R.id.tvAddress));
        // Four grades, each with a price ending in a superscript nine.
        assertEquals(Arrays.asList("$2.89\u2079", "$3.19\u2079", "$3.49\u2079", "$3.44\u2079"), Arrays.asList(
                text(details, R.id.tvPrice1), text(details, R.id.tvPrice2), text(details, R.id.tvPrice3), text(details, R.id.tvPrice4)));
        SupportMapFragment pin = (SupportMapFragment) details.getSupportFragmentManager().findFragmentByTag("map");
        assertEquals(Collections.singletonList("Store 102"), MapProbe.titles(MapProbe.map(pin)));

        details.findViewById(R.id.butHours).performClick();
        assertTrue(text(details, R.id.tvHours).startsWith("Business Hours:\nMon-Fri: 5am - 11pm\nSat"));
        details.findViewById(R.id.butAmenities).performClick();
        assertEquals(4, ((ListView) details.findViewById(R.id.amenitiesList)).getAdapter().getCount());

        details.findViewById(R.id.butToggleFavorite).performClick();
        assertTrue(FavoriteManager.isFavorite(details, "102"));
        // The favourite button's background is checked by the resource it was created from.
        assertEquals(R.drawable.fav_active, shadowOf(details.findViewById(R.id.butToggleFavorite).getBackground()).getCreatedFromResId());
        details.findViewById(R.id.butToggleFavorite).performClick();
        assertFalse(FavoriteManager.isFavorite(details, "102"));

        details.findViewById(R.id.tvPrice3).performClick(); // a grade: favourite store and fuel
        assertTrue(FavoriteManager.isFavorite(details, "102"));
        assertEquals("Premium", FavoriteManager.favoriteFuelType(details));
        // Only the chosen grade's glow is shown; the others are left invisible.
        assertEquals(View.VISIBLE, details.findViewById(R.id.glowPrice3).getVisibility());
        assertEquals(View.INVISIBLE, details.findViewById(R.id.glowPrice1).getVisibility());
        screenshot(details, "store_details");

        details.directions(null);
        // The navigation URI carries the store's latitude and longitude, with the comma encoded as
        // %2C.
        assertEquals("google.navigation:?q=38.595%2C-90.5462", shadowOf(details).getNextStartedActivity().getDataString());
        details.callStore(null);
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // A dial intent, not a call, carrying the store's number.
        assertEquals("(636) 555-0102", call.getData().getSchemeSpecificPart());

        ((TextView) details.findViewById(R.id.tvPrice1)).setText(""); // a new download refreshes the prices
        // Setting lastDownloaded to -1 makes the next price request download again, and the open
        // details screen picks up the new prices.
        setStatic(PricesHelper.class, "lastDownloaded", -1L);
        PricesHelper.regularPriceAsString("101", null, main);
        waitFor("the refreshed prices", () -> text(details, R.id.tvPrice1).equals("$2.89\u2079"));

        // Created from a saved-state bundle, the details activity finishes itself at once.
        StoreDetailsActivity recreated = Robolectric.buildActivity(StoreDetailsActivity.class, intent).create(new Bundle()).get();
        assertTrue(recreated.isFinishing());
    }
}
