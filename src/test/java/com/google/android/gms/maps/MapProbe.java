/*
 * Gives tests direct access to the map objects: the map held by a SupportMapFragment, the markers
 * added to it and each marker's title. It also calls the click listeners and info-window adapter
 * the app registered, in place of a real tap. Titles are read by reflection from each marker's
 * private options object.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Reads what the app handed to the map stand-in, and taps it the way a user would. */
public class MapProbe {
    public static GoogleMap map(SupportMapFragment fragment) {
        return fragment.map;
    }

    public static List<Marker> markers(GoogleMap map) {
        // Returns a copy, so callers can hold the list while the app adds more markers.
        return new ArrayList<>(map.markers);
    }

    public static String title(Marker marker) throws Exception {
        // Reflection reaches the marker's options and their title field, which are not otherwise
        // readable from here.
        Field options = Marker.class.getDeclaredField("options");
        options.setAccessible(true);
        Object markerOptions = options.get(marker);
        Field title = markerOptions.getClass().getDeclaredField("title");
        title.setAccessible(true);
        return (String) title.get(markerOptions);
    }

    public static List<String> titles(GoogleMap map) throws Exception {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.markers) titles.add(title(marker));
        return titles;
    }

    public static Marker marker(GoogleMap map, String title) throws Exception {
        // Returns the first marker with that title, or null when none matches.
        for (Marker marker : map.markers) if (title.equals(title(marker))) return marker;
        return null;
    }

    public static boolean tapMarker(GoogleMap map, Marker marker) {
        // Passes on the listener's return value, which tells whether it handled the tap.
        return map.onMarkerClickListener.onMarkerClick(marker);
    }

    /** Opens the marker's info window as the map would and returns its view. */
    public static View infoWindow(GoogleMap map, Marker marker) {
        return map.infoWindowAdapter.getInfoWindow(marker);
    }

    public static void tapInfoWindow(GoogleMap map, Marker marker) {
        map.onInfoWindowClickListener.onInfoWindowClick(marker);
    }
}
