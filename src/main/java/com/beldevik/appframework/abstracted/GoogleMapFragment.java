/*
 * A SupportMapFragment that positions the camera once the map is ready. Creation reads the
 * fragment's arguments: when initialLat, initialLon and initialZoom are all usable the camera
 * moves there, and with no arguments at all it uses the app's stored user location at zoom 6, or
 * the class defaults when there is none. A later setArguments call with usable values queues
 * another camera move through getMapAsync.
 */
package com.beldevik.appframework.abstracted;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.beldevik.appframework.helpers.BeldevikApp;

@SuppressWarnings("CanBeFinal")
public class GoogleMapFragment extends SupportMapFragment {

    /**
     * Fallback camera target and zoom, used only when the fragment has no arguments and the app
     * has no user location.
     */
    private static final double defaultLat = 42;
    private static final double defaultLon = -83;
    private static final int defaultZoom = 9;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        try {
            MapsInitializer.initialize(inflater.getContext());
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Arguments that exist but are unusable leave the camera where the map starts;
                    // they do not fall back to the user location.
                    if (getArguments() != null) {
                        double initialLat = getArguments().getDouble("initialLat", 0);
                        double initialLon = getArguments().getDouble("initialLon", 0);
                        int initialZoom = getArguments().getInt("initialZoom", -1);

                        // A missing key reads as 0 or -1, so each value counts as set only when
                        // non-zero, or non-negative for the zoom; e.g. lat 42, lon -83 and zoom -1
                        // move nothing.
                        if (initialZoom > -1 && initialLat != 0 && initialLon != 0) {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(initialLat, initialLon), initialZoom));
                        }
                    } else {
                        
                        LatLng userLoc = ((BeldevikApp)getActivity().getApplication()).getUserLocation();
                        if (userLoc != null) {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userLoc, 6));
                        } else {
                            // default
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(defaultLat, defaultLon), defaultZoom));
                        }
                    }
                }
            });
        } catch (NullPointerException error) {
            // Only a throw from initialize or getMapAsync reaches here, since the callback runs
            // later; the view is still returned, just without a camera callback.
            Log.e(null, "map initialization failed, creating uninitialized map");
        }

        return view;
    }

    @Override
    public void setArguments(Bundle newBundle) {
        super.setArguments(newBundle);
        final double initialLat = getArguments().getDouble("initialLat", 0);
        final double initialLon = getArguments().getDouble("initialLon", 0);
        final int initialZoom = getArguments().getInt("initialZoom", -1);

        // Same usability test as in onCreateView; the values are held in finals so the callback,
        // which runs once the map is ready, can read them.
        if (initialZoom > -1 && initialLat != 0 && initialLon != 0) {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(initialLat, initialLon), initialZoom));
                }
            });
        }
    }
}
