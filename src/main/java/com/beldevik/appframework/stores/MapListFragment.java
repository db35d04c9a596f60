/*
 * Shows stores both as map pins and as a slide-up list, and lets the user search by place name or
 * by their own location. Stores arrive from StoresHelper in the background and go to setStores,
 * which keeps the full list in stores, binds the list rows and redraws pins. filteredStores is the
 * subset kept by setFuelGradeFilter, and onMapFragmentLoaded hands it to MapsHelper. A geocoded
 * place or the app's stored user location reorders stores by distance and runs setStores again.
 * toggleList moves the panel between a collapsed and a full height and reads view heights measured
 * after the first layout pass.
 */
package com.beldevik.appframework.stores;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.beldevik.appframework.R;
import com.beldevik.appframework.abstracted.FragmentThatContainsAMapFragment;
import com.beldevik.appframework.abstracted.GoogleMapFragment;
import com.beldevik.appframework.helpers.LayoutUtils;
import com.beldevik.appframework.helpers.MapsHelper;
import com.beldevik.appframework.helpers.PricesHelper;
import com.beldevik.appframework.helpers.BeldevikApp;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class MapListFragment extends FragmentThatContainsAMapFragment {

    private static final boolean showFilter = false;

    /**
     * Full store list, set only when setStores runs with a view attached; while it is null, the
     * filter and sort methods return early.
     */
    private List<StoreData> stores;
    /**
     * Stores drawn as map pins: the same list object as stores when no grade filter is set,
     * otherwise a new list holding only stores that have a price for the grade.
     */
    private List<StoreData> filteredStores;
    /**
     * True while the list panel is expanded; toggleList flips it before it applies the new
     * heights.
     */
    private boolean listVisible = false;
    /**
     * Grade whose priced stores are shown, or null for all stores; it is also passed to
     * MapsHelper.setPins.
     */
    private String fuelGradeFilter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The store loader and the helpers below all need the activity as their context.
        if (getActivity() == null) return;

        //load stores to populate list
        StoresHelper.loadStoresInBackground(getActivity(), new StoresCallback() {
            // Hands the loaded list to setStores, which fills the list and pins; a failure is only
            // logged, so the list stays empty.
            @Override
            public void storesLoaded(List<StoreData> stores) {
                setStores(stores);
            }

            @Override
            public void storesLoadError(Exception e) {
                Log.e(null, "loading stores failed!", e);
            }
        });

        //hide fuel grade UI
        view.findViewById(R.id.fuelGradeFilter).setVisibility(View.GONE);
        // If the stores have not loaded yet, this returns at once because stores is null; it takes
        // effect only when they already have.
        setFuelGradeFilter(null);

    }

    /**
     * Shows the fuel_grades string array in a dialog; tapping one filters the stores to that grade
     * and redraws pins through setFuelGradeFilter.
     */
    private void showGradeFilterSelector() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final String[] items = getActivity().getResources().getStringArray(R.array.fuel_grades);
        builder.setTitle("Select your fuel grade:")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                String grade = items[item];
                                setFuelGradeFilter(grade);
                            }
                        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setFuelGradeFilter(String fuelGrade) {
        // With no loaded list there is nothing to filter, and fuelGradeFilter keeps its old value.
        if(stores == null) return;//bail if not setup

        fuelGradeFilter = fuelGrade;

        filteredStores = new LinkedList<>();
        String fuelGradeLabel = "all";
        if(fuelGradeFilter == null) {
            filteredStores = stores;
        } else {
            fuelGradeLabel = fuelGradeFilter;

            //run thru stores and pick out the ones fulfilling our fuel grade criteria
            for(StoreData store : stores) {
                // A store is kept only if PricesHelper reports a price for its id and this grade;
                // e.g. of three stores where one lacks that price, filteredStores ends with two.
                if(PricesHelper.hasPrice(store.getId(), fuelGradeFilter, getActivity())) filteredStores.add(store);
            }
        }

        // The label reads "Fuel Grade: all" when the filter is null, otherwise it shows the grade
        // name.
        if(getView() != null) ((TextView)getView().findViewById(R.id.fuelGradeFilter)).setText(String.format("Fuel Grade: %s",
                fuelGradeLabel));

        onMapFragmentLoaded();//re-add pins
    }

    private void setStores(List<StoreData> stores) {
        // filteredStores is set even when the view is gone, but stores and the list adapter only
        // when a view exists.
        filteredStores = stores;
        if(getView() == null) return; //bail, return if not setup

        this.stores = stores;

        ListView list = getView().findViewById(R.id.listView);
        list.setAdapter(new ArrayAdapter<StoreData>(getActivity(),
                R.layout.stores_list_item, stores) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled: a given convertView is reused, and a row is inflated only
                // when it is null.
                if (convertView == null) convertView =
                        LayoutInflater.from(MapListFragment.this.getActivity()).
                                inflate(R.layout.stores_list_item, list, false);
                StoreData store = getItem(position);
                ((TextView) convertView.findViewById(R.id.lbl_title)).setText(store.title());
                ((TextView) convertView.findViewById(R.id.lbl_address)).setText(store.getAddress());
                ((TextView) convertView.findViewById(R.id.lbl_distance)).setText("...");//until we figure out the distance

                final View finalV = convertView;
                finalV.setTag(store); // the row's store now, checked when the distance comes
                //generate distance in background
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        // Gives "n/a" when there is no activity or user location, otherwise a
                        // miles string such as "2.3 mi".
                        return store.getDistanceFromCurrentFormatted(getActivity());
                    }

                    @Override
                    protected void onPostExecute(String distance) {
                        // If the row was rebound to another store before this finished, the tag
                        // differs and the result is dropped, so no row shows another store's
                        // distance.
                        if (finalV.getTag() == store) ((TextView)finalV.findViewById(R.id.lbl_distance)).setText(distance);
                    }
                }.execute();

                return convertView;
            }
        });

        // Tapping a row opens StoreDetailsActivity with the store's id under "storeId"; the store
        // is read from the adapter at that position, so it follows the current sort order.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), StoreDetailsActivity.class);
                intent.putExtra("storeId", ((StoreData) list.getAdapter().
                        getItem(position)).getId());
                // The request code identifies this launch in any onActivityResult handling.
                startActivityForResult(intent, StoreDetailsActivity.REQUEST_CODE_STARTED_FROM_STORES);
            }
        });

        onMapFragmentLoaded(); // add pins
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_list, container, false);

        // The listener waits for the first layout pass, after which view heights are measured;
        // toggleList reads those heights, and before layout they would be zero.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        onMapFragmentLoaded();

                        //show list instantly when arg is supplied
                        if(getArguments() != null &&
                                getArguments().getBoolean("showList", false)) {
                            // Opening without animation sets the expanded heights in one step.
                            toggleList(false);
                        }

                        // Ensure you call it only once
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
        );

        // Tapping the panel toggles it with animation; butSubmit geocodes the typed text and
        // butLocate sorts by the stored user location.
        view.findViewById(R.id.listPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleList(true);
            }
        });
        view.findViewById(R.id.butSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locationSearch();
            }
        });
        view.findViewById(R.id.butLocate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locateUser();
            }
        });

        return view;
    }

    /**
     * Does nothing if the app has no user location yet; otherwise it puts the placeholder that
     * locationSearch recognizes into the search field and sorts by that location.
     */
    private void locateUser() {
        LatLng userLocation = ((BeldevikApp)getActivity().getApplication()).getUserLocation();
        if(userLocation != null && getView() != null) {
            ((TextView)getView().findViewById(R.id.tfLocationSearch)).setText("<My Location>");
            sortStoresFromLocation(userLocation.latitude, userLocation.longitude);
        }
    }

    private void sortStoresFromLocation(double latitude, double longitude) {
        // Sorts stores in place, then setStores rebinds the list and redraws pins, which also sets
        // filteredStores to the full sorted list.
        if(stores == null) return;

        StoreData.sortByDistanceFromLocation(stores, latitude, longitude);
        setStores(stores);
    }

    private void locationSearch() {
        if(getView() == null) return;

        //get location address
        EditText field = getView().findViewById(R.id.tfLocationSearch);

        //dismiss keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);

        //find coordinates of location
        final String locationName = field.getText().toString();
        if(locationName.equals("<My Location>")) { locateUser(); return; }//hit button instead of doing duplicate

        final Geocoder geo = new Geocoder(getActivity());
        // Geocoding runs in the background, so this click handler returns at once.
        new AsyncTask<Void, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Void... params) {
                List<Address> addresses = null;
                // Asks for at most three matches inside the box whose lower-left corner is the
                // first latitude/longitude pair and whose upper-right corner is the second; an
                // IOException is logged and leaves addresses null.
                try {
                    //locate within a "bounding box"
                    addresses = geo.getFromLocationName(locationName, 3,
                            37.892348, -92.338078, 38.978766, -89.841428);
                } catch (IOException e) {
                    Log.e(getClass().getName(), "geocoding error", e);
                }
                return addresses;
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                if (getActivity() == null) return; // the screen was left meanwhile
                // Only the first match is used; a null or empty result shows a toast instead.
                if(addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);

                    sortStoresFromLocation(address.getLatitude(), address.getLongitude());
                } else {
                    LayoutUtils.toastL(getActivity(), "No locations found");
                }
            }
        }.execute();
    }

    public boolean isListVisible() { return listVisible; }

    public void toggleList(boolean animate) {
        if(getView() == null) return;

        // The full panel height is imageView8's height plus rootView's; the collapsed height is
        // 122 dp.
        int yCoordinateStarting = getView().findViewById(R.id.imageView8).getHeight();
        int yCoordinateOfList = yCoordinateStarting +
                getView().findViewById(R.id.rootView).getHeight();//view height
        int yCoordinateHidden = LayoutUtils.
                dp2px(122, getActivity());

        // When opening, the two heights are swapped, so the animation always runs from the old
        // height to the new one. E.g. with imageView8 at 100 px, rootView at 800 px and 122 dp as
        // 366 px, opening grows the panel from 366 to 900 px and closing shrinks it from 900 to
        // 366 px.
        if(!isListVisible()) {
            int tempY = yCoordinateHidden;
            yCoordinateHidden =  yCoordinateOfList;
            yCoordinateOfList = tempY;
        }

        //toggle setting
        listVisible = !listVisible;
        // The header names the view the user can switch to: "MAP" while the list is open.
        String abString = listVisible ? "MAP" : "LIST ALL LOCATIONS";
        ((TextView)getView().findViewById(R.id.textView5)).setText(abString);

        //setup animation
        if(animate) {

            final int yCoordinateHiddenFinal = yCoordinateHidden;
            final int yCoordinateOfListFinal = yCoordinateOfList;
            // Each animation frame passes the interpolated time, from 0 to 1 over 400 ms, to
            // applyToggleListLayoutChanges, so the panel height changes every frame.
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    applyToggleListLayoutChanges(yCoordinateHiddenFinal, yCoordinateOfListFinal,
                            interpolatedTime);
                }
            };

            a.setInterpolator(new FastOutSlowInInterpolator()); //smooth animation
            a.setDuration(400L);//animation speed
            getView().startAnimation(a);
        } else {
            //just apply final result normally
            applyToggleListLayoutChanges(yCoordinateHidden, yCoordinateOfList, 1);
        }

        //dismiss keyboard
        EditText field = getView().findViewById(R.id.tfLocationSearch);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The keyboard is dismissed on every toggle, whether opening or closing.
        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    /**
     * The first argument is the end height, reached at time 1, and the second is the start height,
     * used at time 0.
     */
    private void applyToggleListLayoutChanges(int yCoordinateHidden, int yCoordinateOfList,
                                              float interpolatedTime) {
        if(getView() == null) return;//bail, not attached

        View list = getView().findViewById(R.id.listPanel);
        View listView = getView().findViewById(R.id.listView);

        ViewGroup.LayoutParams listPanelParams = list.getLayoutParams();
        // E.g. from 366 to 900 px at time 0.5: 366 + (900 - 366) * 0.5 = 633 px.
        listPanelParams.height = yCoordinateOfList + (int)((yCoordinateHidden - yCoordinateOfList) * interpolatedTime);
        list.setLayoutParams(listPanelParams);

        LinearLayout.LayoutParams listViewParams = (LinearLayout.LayoutParams)listView.getLayoutParams();
        // toggleList has already flipped listVisible, so the margin moves toward the new state: 0
        // when open, -30 dp when closed.
        listViewParams.topMargin = (int)((listVisible ? 0 : LayoutUtils.dp2px(-30, getActivity())) * interpolatedTime);
        listView.setLayoutParams(listViewParams);
    }

    /**
     * Redraws pins once the child fragment tagged "map" is ready; it runs after loading,
     * filtering, sorting and the first layout, and does nothing while that fragment is absent.
     */
    private void onMapFragmentLoaded() {
        GoogleMapFragment fragment = (GoogleMapFragment)getChildFragmentManager().findFragmentByTag(
                "map");

        if(fragment == null) return;//bail, not present

        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                //zoom to location and draw stores if location is available
                LatLng userLocation = ((BeldevikApp)getActivity().getApplication()).getUserLocation();
                // With a known user location, the camera centers on it at zoom 9 before pins are
                // set; the last setPins argument is false here and true when no location is known.
                if(userLocation != null) {
                    googleMap.moveCamera(CameraUpdateFactory.
                            newLatLngZoom(userLocation, 9));
                    MapsHelper.setPins(getActivity(), googleMap, filteredStores, fuelGradeFilter,
                            false);
                } else {
                    MapsHelper.setPins(getActivity(), googleMap, filteredStores, fuelGradeFilter,
                            true);
                }
            }
        });
    }

}
