package com.beldevik.appframework.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.beldevik.appframework.AppTestCase;
import com.beldevik.appframework.stores.StoreData;
import com.beldevik.appframework.stores.StoresCallback;
import com.beldevik.appframework.stores.StoresHelper;
import com.parse.ParseInstallation;
import com.parse.ParseTestReset;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J11 the prices rules on stubs/server's prices.csv and stores, J12 favourites in the installation. */
public class PricesAndFavouritesTest extends AppTestCase {

    /**
     * Loads the stores and waits for them. The adjustments and discounts in the price checks come
     * from these stores.
     */
    private void loadStores() throws Exception {
        final boolean[] loaded = {false};
        StoresHelper.loadStoresInBackground(app(), new StoresCallback() {
            @Override
            public void storesLoaded(List<StoreData> stores) {
                loaded[0] = true;
            }

            @Override
            public void storesLoadError(Exception e) {
            }
        });
        waitFor("the stores", () -> loaded[0]);
    }

    private String price(String storeId, String grade) {
        return PricesHelper.regularPriceAsString(storeId, grade, app());
    }

    @Test
    public void pricesFollowTheFileAndTheStoresAdjustments() throws Exception {
        loadStores();
        assertEquals("$2.84\u2079", price("101", "Regular")); // 2.8490 cut to three places, the 9 raised
        assertEquals("$3.39\u2079", price("101", "Diesel"));
        assertEquals("$2.84\u2079", price("101", null)); // the first of fuel_grades
        assertEquals("n/a", price("101", "E85")); // a grade code outside the map is dropped
        assertEquals("$3.51\u2079", price("103", "Premium")); // the row marked True is skipped
        assertEquals("$2.89\u2079", price("102", "Regular")); // adjustFuelPrice 0.02 added
        assertEquals("n/a", price("106", "Regular")); // no rows for this store
        assertEquals("n/a", price("105", "Diesel"));
        assertEquals("n/a", price("999", "Regular"));

        // 2.849 less 0.10 is 2.749, shown as $2.74 with a raised 9.
        assertEquals("$2.74\u2079", PricesHelper.reducedPriceAsString("101", "Regular", app())); // fuelDiscount -0.10
        assertEquals("$2.79\u2079", PricesHelper.reducedPriceAsString("102", null, app())); // the favourite fuel, else Regular
        assertEquals("n/a", PricesHelper.reducedPriceAsString("104", "Regular", app())); // no fuelDiscount
        assertFalse(PricesHelper.hasPrice("106", "Regular", app()));

        // offline: the prices on hand stay, and the user is told once, not at every lookup
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no network and lastDownloaded reset to -1, lookups still answer from the prices
        // already loaded. Two lookups must give exactly one toast.
        setStatic(PricesHelper.class, "lastDownloaded", -1L);
        assertEquals("$2.84\u2079", price("101", "Regular"));
        assertEquals("$2.89\u2079", price("102", "Regular"));
        settle(50);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void favouritesAreKeptInTheInstallation() throws Exception {
        loadStores();
        // With no favourite set, the store is null and the fuel type falls back to Regular.
        assertNull(FavoriteManager.favoriteStore(app()));
        assertEquals("Regular", FavoriteManager.favoriteFuelType(app()));
        FavoriteManager.setFavoriteId(app(), "104");
        FavoriteManager.setFavoriteFuelType(app(), "Diesel");
        waitFor("the installation saved", () -> !ParseInstallation.getCurrentInstallation().isDirty());
        settle(1000);

        // Clearing Parse's state and running onCreate again acts as a restart. The favourites must
        // come back from the saved installation.
        ParseTestReset.reset(); // as after a restart of the app
        ((BeldevikApp) app()).onCreate();
        assertEquals("Store 104", FavoriteManager.favoriteStore(app()).title());
        assertEquals("Diesel", FavoriteManager.favoriteFuelType(app()));
        ParseInstallation.getCurrentInstallation().fetch(); // what the server holds
        assertEquals("104", FavoriteManager.favoriteStoreId(app()));

        // Setting null clears the favourite rather than storing something that reads back as an
        // id.
        FavoriteManager.setFavoriteId(app(), null);
        assertNull(FavoriteManager.favoriteStoreId(app()));
        assertFalse(FavoriteManager.isFavorite(app(), "104"));
    }
}
