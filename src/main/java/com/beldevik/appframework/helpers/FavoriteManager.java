package com.beldevik.appframework.helpers;

import android.content.Context;

import com.parse.ParseInstallation;
import com.beldevik.appframework.stores.StoreData;
import com.beldevik.appframework.stores.StoresHelper;

public class FavoriteManager {

	/**
	 * Returns the description of the favorite store for this user.
	 */
	public static StoreData favoriteStore(Context c) throws IllegalStateException {
		// A null id means no favorite has been chosen, and the method then returns null.
		String storeId = favoriteStoreId(c);
		if (storeId == null) return null;
		
		return StoresHelper.storeDataforId(storeId);
	}

	/**
	 * Returns the Id of the favorite store for this user.
	 */
	public static String favoriteStoreId(Context c) {
		
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		// Read from the current Parse installation, so the value is per device, not per account.
		// The Context is not used.
		return installation.getString("favoriteStore");

	}

	/**
	 * Returns true if this user has selected this store as his favorite store.
	 */
	public static boolean isFavorite(Context c, String storeId) {
		
		if (storeId == null) return false;
		
		String favId = favoriteStoreId(c);
		// Called on storeId, which is non-null here, so a missing favorite simply gives false.
		return storeId.equals(favId);

	}
	
	
	/**
	 * Sets the favorite store for this user.
	 */
	public static void setFavoriteId(Context c, String storeId) {
		
		// Written under the same "favoriteStore" key that favoriteStoreId reads.
		BeldevikApp.parseInstallationPut("favoriteStore", storeId);
	}

	/**
	 * Returns the fuel grade that this user has chosen to view as his default fuel grade.
	 */
	public static String favoriteFuelType(Context c) {
		
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		String fuelType = installation.getString("favoriteFuel");
		
		if (fuelType != null) {
			return fuelType;
		} else {
			// Only used while the installation has no "favoriteFuel" value, so the default is
			// never stored by this method.
			return PricesHelper.defaultFuelGrade(c);

		}
	}
	
	/**
	 * Sets the default fuel type for this user.
	 */
	public static void setFavoriteFuelType(Context c, String type) {
		
		BeldevikApp.parseInstallationPut("favoriteFuel", type);

	}

}
