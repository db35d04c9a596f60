/*
 * Wraps one store record held in a Parse object, reads its fields by key and adds distance
 * helpers. distanceHaversine gives distances in meters, which are shown in miles with one decimal.
 * They also drive sortByDistanceFromLocation, which orders a list in place, nearest first, from a
 * given point. Distance to the user reads the location held by the app object and falls back to
 * "n/a" or Double.MAX_VALUE when none is known.
 */
package com.beldevik.appframework.stores;

import android.app.Activity;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.beldevik.appframework.helpers.BeldevikApp;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class StoreData {

    private ParseObject data;
    private double distanceFromCurrent;

    public StoreData(ParseObject data) {
        this.data = data;
    }

    /**
     * Builds the title from the storeId field, e.g. "Store 12"; a missing id gives "Store null".
     */
    public String title() {
        return "Store "+data.getString("storeId");
    }

    public double getLon() {
        return data.getDouble("lon");
    }

    public double getLat() {
        return data.getDouble("lat");
    }

    public String shortAddress() {
        return data.getString("address") + ", " + data.getString("city");
    }

    /**
     * Unlike shortAddress, puts the city on its own line for the list rows.
     */
    public String getAddress() {
        return data.getString("address") + "\n" + data.getString("city");
    }

    public String getPhone() {
        return data.getString("phone");
    }

    /**
     * Returns null when the record has no storeId.
     */
    public String getId() {
        String id = data.getString("storeId");
        if(id == null) return null;

        return String.valueOf(id);
    }

    /**
     * A missing activity, application or user location each give "n/a" instead of a distance.
     */
    public String getDistanceFromCurrentFormatted(Activity activity) {
        if(activity == null) return "n/a";
        if(activity.getApplication() == null) return "n/a";
        LatLng userLocation = ((BeldevikApp)activity.getApplication()).getUserLocation();
        if(userLocation == null) return "n/a";

        return getDistanceFormatted(userLocation.latitude, userLocation.longitude);
    }

    /**
     * Returns Double.MAX_VALUE when there is no user location, so that distance compares as larger
     * than any real one.
     */
    public double getDistanceFromCurrent(Activity activity) {
        LatLng userLocation = ((BeldevikApp)activity.getApplication()).getUserLocation();
        if(userLocation == null) return Double.MAX_VALUE;

        return getDistanceFrom(userLocation.latitude, userLocation.longitude);
    }

    public String getDistanceFormatted(double currentLatitude, double currentLongitude) {
        double meters = getDistanceFrom(currentLatitude, currentLongitude);
        // 0.000621371192 is miles per meter: e.g. 5000 m gives 3.107 mi, printed as "3.1 mi";
        // Locale.US keeps a dot as the decimal separator.
        double miles = meters * 0.000621371192;
        return String.format(Locale.US, "%.1f mi", miles);
    }

    public String storeHoursFormatted() {
        return data.getString("hours");
    }

    public List<ParseObject> getAmenities() {
        return data.getList("amenities");
    }

    public double getDistanceFrom(double currentLatitude, double currentLongitude) {
        return distanceHaversine(currentLatitude, currentLongitude, getLat(), getLon());
    }

    public ParseObject getData() {
        return data;
    }

    /**
     * Gives the same kind of distance through the platform's Location.distanceTo, in meters.
     */
    public static double distanceAndroid(double lat1, double lon1, double lat2, double lon2) {
        Location locationA = new Location("point A");

        locationA.setLatitude(lat1);
        locationA.setLongitude(lon1);

        Location locationB = new Location("point B");

        locationB.setLatitude(lat2);
        locationB.setLongitude(lon2);

        return locationA.distanceTo(locationB);
    }

    /** Great-circle distance in meters. */
    public static double distanceHaversine(double lat1, double lng1, double lat2, double lng2) {
        // E.g. for two points one degree of latitude apart: dLat is 0.017453 rad, a is about
        // 7.615e-5 and c is 0.017453, which gives about 111,226 m, or 69.1 mi.
        double earthRadius = 6372797; // meters
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 2 * Math.asin(Math.sqrt(a));

        return (earthRadius * c);
    }

    public int compareDistanceFromLocation(StoreData other, double currentLatitude,
                                    double currentLongitude) {
        // A null other sorts after this store; otherwise the store nearer the given point sorts
        // first.
        if(other == null) return -1; //see null as higher

        return Double.compare(distanceHaversine(getLat(), getLon(),
                        currentLatitude, currentLongitude),
                distanceHaversine(other.getLat(), other.getLon(),
                        currentLatitude, currentLongitude));
    }

    /** @return image associated with location or null if none */
    public ParseFile getImage() {
        return data.getParseFile("image");
    }

    public static void sortByDistanceFromLocation(List<StoreData> stores,
                                                  final double latitude, final double longitude) {
        // Sorts the given list itself, so every holder of that list sees the new order.
        if(stores == null) return;

        Collections.sort(stores, new Comparator<StoreData>() {
            public int compare(StoreData lhs, StoreData rhs) {
                return lhs.compareDistanceFromLocation(rhs, latitude, longitude);
            }
        });
    }

}
