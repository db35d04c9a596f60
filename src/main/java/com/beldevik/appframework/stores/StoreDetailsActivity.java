/*
 * Shows one store, picked by the "storeId" intent extra, with its title, address, image, a
 * segmented control that switches between stacked prices, hours and amenities panels, and a map
 * with a single pin. Store data comes from the in-memory list in StoresHelper, which has to be
 * loaded before this screen opens. Prices are filled in during onCreate and again on each
 * PricesLoadedEvent received while the activity is started. Favorite store and fuel choices are
 * kept by FavoriteManager, and updateFavoriteButton redraws the star and glow markers after every
 * change to them.
 */
package com.beldevik.appframework.stores;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseFile;
import com.beldevik.appframework.R;
import com.beldevik.appframework.abstracted.LocationAwareActivity;
import com.beldevik.appframework.events.PricesLoadedEvent;
import com.beldevik.appframework.helpers.FavoriteManager;
import com.beldevik.appframework.helpers.ImageViewAsyncLoad;
import com.beldevik.appframework.helpers.MapsHelper;
import com.beldevik.appframework.helpers.PricesHelper;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StoreDetailsActivity extends LocationAwareActivity {
    /**
     * Request codes that tell which screen launched this one; nothing in this class reads them.
     */
    public static final int REQUEST_CODE_STARTED_FROM_HOME = 1;
    public static final int REQUEST_CODE_STARTED_FROM_STORES = 2;
    public static final int REQUEST_CODE_STARTED_FROM_MAP_INFO = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the system is recreating the activity, so it finishes before
        // setContentView and builds no views.
        if(savedInstanceState!=null){
            //destroyed by os, just close this activity
            dismiss(null);
            return;
        }

        setContentView(R.layout.activity_store_details);

        // The hint blinks only while no favorite store is set. The animation runs 17 times (1 plus
        // 16 repeats) at 500 ms each, about 8.5 s, alternating direction. The last run fades out,
        // and fillAfter leaves the hint at alpha 0.
        if(FavoriteManager.favoriteStoreId(this)==null){
            View flashHint = findViewById(R.id.flashHint);

            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(500); //You can manage the time of the blink with this parameter
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(16);
            anim.setFillAfter(true);
            flashHint.startAnimation(anim);
        }else{
            findViewById(R.id.flashHint).setVisibility(View.INVISIBLE);
        }
        final String storeId=getIntent().getStringExtra("storeId");
        // Without an id the layout stays empty, and the tabs, prices, favorite button and map are
        // never set up.
        if(storeId==null){
            return;
        }
        // storeDataforId throws IllegalStateException if the stores list was never loaded, and
        // returns null for an unknown id. A null store leaves the header blank and turns the hours
        // and amenities tabs into no-ops.
        final StoreData store=StoresHelper.storeDataforId(storeId);
        if(store!=null){
            ((TextView)findViewById(R.id.tvTitle)).setText(store.title());
            ((TextView)findViewById(R.id.tvAddress)).setText(store.shortAddress());

            ParseFile file=store.getImage();
            if(file!=null && file.getUrl()!=null)
                ImageViewAsyncLoad.loadImageAsync(findViewById(R.id.imageView), file.getUrl(), null);
        }
        SegmentedGroup segmented2 = findViewById(R.id.segmented2);
        segmented2.setTintColor(getResources().getColor(R.color.color_2));
        // The panels sit on top of each other, so bringToFront decides which one is visible, and
        // each switch fades the chosen panel in over the default 200 ms.
        segmented2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int checkedButton = group.getCheckedRadioButtonId();
                if (checkedButton == R.id.butPrices) {
                    animateSubviewAlpha(R.id.pricesView, 0, 1);
                    findViewById(R.id.pricesView).bringToFront();
                } else if (checkedButton == R.id.butHours) {
                    if (store != null) {
                        String hours = store.storeHoursFormatted();
                        if (hours != null) {
                            // The hours text is turned into HTML: each newline becomes <br>, under
                            // a bold heading. If the hours are null, the earlier text is kept but
                            // the panel is still shown.
                            String str = "<b>Business Hours:</b><br>" + hours.replace("\n", "<br>");
                            Spanned s = Html.fromHtml(str);
                            TextView tvHours = findViewById(R.id.tvHours);
                            tvHours.setText(s);

                            tvHours.setVerticalScrollBarEnabled(true);
                            tvHours.setMovementMethod(new ScrollingMovementMethod());
                        }
                        findViewById(R.id.hoursView).bringToFront();
                        animateSubviewAlpha(R.id.hoursView, 0, 1);
                        findViewById(R.id.hoursView).setVisibility(View.VISIBLE);
                    }
                } else if (checkedButton == R.id.butAmenities) {
                    if (store != null) {
                        ((ListView) findViewById(R.id.amenitiesList)).setAdapter(new ArrayAdapter(StoreDetailsActivity.this, android.R.layout.simple_list_item_1, store.getAmenities()));
                        findViewById(R.id.amenitiesView).bringToFront();
                        animateSubviewAlpha(R.id.amenitiesView, 0, 1);
                        findViewById(R.id.amenitiesView).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        updatePrices();
        updateFavoriteButton();

        // The map helper takes a list, so the one store (which may be null) is wrapped in a list
        // of one.
        final List<StoreData> stores = new LinkedList<>();
        stores.add(store);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentByTag("map");
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                MapsHelper.setPins(StoreDetailsActivity.this, googleMap, stores, PricesHelper.defaultFuelGrade(StoreDetailsActivity.this), false);
                // The camera centers on the store at zoom level 11 only after the map reports that
                // it is ready.
                if(googleMap!=null && store!=null){
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(store.getLat(), store.getLon()), 11));
                }
            }
        });
    }

    private void updatePrices(){
        String storeId=getIntent().getStringExtra("storeId");
        if(storeId==null){return;}
        // This also runs from the event callback, so a screen that is closing skips the view
        // updates.
        if(isFinishing()){return;}
        // Only the first four entries of the fuel_grades array are read, one for each price field.
        String[] fuel_grades=getResources().getStringArray(R.array.fuel_grades);
        String p1= PricesHelper.regularPriceAsString(storeId, fuel_grades[0], this);
        String p2= PricesHelper.regularPriceAsString(storeId, fuel_grades[1], this);
        String p3= PricesHelper.regularPriceAsString(storeId, fuel_grades[2], this);
        String p4= PricesHelper.regularPriceAsString(storeId, fuel_grades[3], this);
        ((TextView)findViewById(R.id.tvPrice1)).setText(p1);
        ((TextView)findViewById(R.id.tvPrice2)).setText(p2);
        ((TextView)findViewById(R.id.tvPrice3)).setText(p3);
        ((TextView)findViewById(R.id.tvPrice4)).setText(p4);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The subscription lasts only from onStart to onStop, so price events posted while the
        // activity is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPricesLoaded(PricesLoadedEvent event){
        updatePrices();
    }

    /**
     * FavoriteManager holds a single favorite store id. Tapping replaces any other favorite with
     * this store, or clears the favorite (sets it to null) if this store already was the favorite.
     */
    public void toggleFavorite(View view) {
        String storeId=getIntent().getStringExtra("storeId");
        if(FavoriteManager.isFavorite(this, storeId)){
            FavoriteManager.setFavoriteId(this, null);
        }else{
            FavoriteManager.setFavoriteId(this, storeId);
        }
        updateFavoriteButton();
    }

    private void updateFavoriteButton() {
        String storeId=getIntent().getStringExtra("storeId");
        if(FavoriteManager.isFavorite(this, storeId)){
            findViewById(R.id.butToggleFavorite).setBackgroundResource(R.drawable.fav_active);
        }else{
            findViewById(R.id.butToggleFavorite).setBackgroundResource(R.drawable.fav_inactive);
        }
        // favoriteFuelType must not be null here, because equals is called on it. Each glow shows
        // only when the favorite grade matches the grade at that position, and the fifth compares
        // against the literal "Marine".
        String favFuel=FavoriteManager.favoriteFuelType(this);
        String[] fuel_grades=getResources().getStringArray(R.array.fuel_grades);
        if(favFuel.equals(fuel_grades[0])){
            findViewById(R.id.glowPrice1).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.glowPrice1).setVisibility(View.INVISIBLE);
        }
        if(favFuel.equals(fuel_grades[1])){
            findViewById(R.id.glowPrice2).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.glowPrice2).setVisibility(View.INVISIBLE);
        }
        if(favFuel.equals(fuel_grades[2])){
            findViewById(R.id.glowPrice3).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.glowPrice3).setVisibility(View.INVISIBLE);
        }
        if(favFuel.equals(fuel_grades[3])){
            findViewById(R.id.glowPrice4).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.glowPrice4).setVisibility(View.INVISIBLE);
        }
        if(favFuel.equals("Marine")){
            findViewById(R.id.glowPrice5).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.glowPrice5).setVisibility(View.INVISIBLE);
        }
    }

    private void animateSubviewAlpha(int id, float fromAlpha, float toAlpha, int durationInMilliseconds){
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(durationInMilliseconds);
        // fillAfter keeps the view at toAlpha once the animation ends, instead of snapping back.
        animation.setFillAfter(true);
        findViewById(id).startAnimation(animation);
    }

    private void animateSubviewAlpha(int id, float fromAlpha, float toAlpha){
        animateSubviewAlpha(id, fromAlpha, toAlpha, 200);
    }

    /**
     * The View parameter lets this be wired as a layout onClick handler, and onCreate calls it
     * with null.
     */
    public void dismiss(View view) {
        finish();
    }

    public void directions(View view) {
        String storeId=getIntent().getStringExtra("storeId");
        final StoreData store=StoresHelper.storeDataforId(storeId);
        // If the store isn't in the loaded list, nothing happens.
        if(store==null){return;}
        MapsHelper.directions(this, store.title(), store.getLat(), store.getLon());
    }

    public void callStore(View view) {
        String storeId=getIntent().getStringExtra("storeId");
        final StoreData store=StoresHelper.storeDataforId(storeId);
        if(store==null){return;}
        String phone=store.getPhone();
        if(phone==null){return;}
        try {
            // The number is percent-encoded (a space as %20, not form encoding's +) before it
            // becomes a tel: URI; ACTION_DIAL only opens the dialer and places no call.
            String encodedNumber= URLEncoder.encode(phone,"UTF-8").replace("+", "%20");
            // Example: "+1 555" encodes to "%2B1+555" and then becomes "%2B1%20555". A literal
            // plus is already escaped as %2B, so the replace only affects spaces.
            String uri = "tel:" + encodedNumber;
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(uri));
            startActivity(intent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void fuelGradeTapped(View view) {
        String storeId=getIntent().getStringExtra("storeId");
        // Tapping a grade also makes this store the favorite, even if reading the grade below
        // fails.
        FavoriteManager.setFavoriteId(this, storeId);
        try{
            String[] fuel_grades=getResources().getStringArray(R.array.fuel_grades);
            // The view tag is a 1-based string index: the tag "3" selects fuel_grades[2]. A
            // missing, non-numeric or out-of-range tag is caught and logged to Crashlytics, and
            // the favorite fuel type is left unchanged.
            String fuelType=fuel_grades[Integer.parseInt((String) view.getTag())-1];
            FavoriteManager.setFavoriteFuelType(this, fuelType);
        }catch (Exception e){
            Crashlytics.logException(new RuntimeException("Unable to set favorite fuel grade", e));
        }
        // The star and glows are redrawn in both cases, so the screen matches the stored state.
        updateFavoriteButton();
    }

    @Override
    public void onBackPressed() {
        // The caller receives RESULT_CANCELED when the user leaves with the back button.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
