package com.beldevik.appframework.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.parse.Parse;
import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.beldevik.appframework.MainActivity;
import com.beldevik.appframework.R;
import com.beldevik.appframework.WebViewActivity;
import com.beldevik.appframework.coupons.CouponDetailsFragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: sets up Parse from the settings in res/values, keeps the user's latest
 * location and routes the app's links.
 */
public class BeldevikApp extends Application {

    /**
     * The live main screen, set and cleared by MainActivity.
     */
    public static WeakReference<MainActivity> mainActivity;

    private LatLng userLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, so Parse is set up before any screen uses
        // it. All three settings are string resources.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        // This must come before getCurrentUser, so that the call below has an automatic user to
        // save.
        ParseUser.enableAutomaticUser();
        // saved at once, so the user exists on the server for cloud calls such as redeemCoupon
        ParseUser.getCurrentUser().saveInBackground();
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Cache.onLowMemory();
    }

    /**
     * The latest location fix, or null while there is none.
     */
    public LatLng getUserLocation() {
        return userLocation;
    }

    /**
     * Asks for a single fix, not a stream. userLocation changes only when that fix arrives.
     */
    public void requestLocationUpdates(Activity activity) {
        LocationHelper.oneFix(activity, new LocationListener() {
            @Override
            public void fix(Location location) {
                userLocation = new LatLng(location.getLatitude(), location.getLongitude());
            }

            // A failed fix keeps the previous location, which is null if there never was one.
            @Override
            public void error(Throwable e) {
            }
        });
    }

    /**
     * True when the activity was opened from a Parse push; the push's title, message and link are
     * handed on as the push_title, push_message and push_link extras.
     */
    public static boolean handlePushMessageIfAny(Activity activity) {
        Intent intent = activity.getIntent();
        // Parse puts the push payload under com.parse.Data. A missing intent or a missing payload
        // means the activity was not opened by a push.
        String data = intent == null ? null : intent.getStringExtra("com.parse.Data");
        if (data == null) return false;
        try {
            JSONObject push = new JSONObject(data);
            // The null fallback makes a missing field a null extra rather than an empty string.
            intent.putExtra("push_title", push.optString("title", null));
            intent.putExtra("push_message", push.optString("alert", null));
            intent.putExtra("push_link", push.optString("link", null));
        } catch (JSONException e) {
            // An unparsable payload counts as no push and is not tracked as an app open.
            return false;
        }
        ParseAnalytics.trackAppOpenedInBackground(intent);
        return true;
    }

    /**
     * Routes zgn-coupon://ID to the coupon, zgn-screen:NAME to that menu item, web links to
     * WebViewActivity and any other scheme to the app that handles it.
     */
    public static void handleLink(Context context, String link) {
        if (link == null || context == null) return;
        // mainActivity may be unset or already collected. Coupon and screen links then do nothing,
        // while other links still open.
        MainActivity main = mainActivity == null ? null : mainActivity.get();
        if (link.startsWith("zgn-coupon://")) {
            if (main == null) return;
            Bundle args = new Bundle();
            args.putString("couponId", link.substring("zgn-coupon://".length()));
            CouponDetailsFragment fragment = new CouponDetailsFragment();
            fragment.setArguments(args);
            // commitAllowingStateLoss lets a link that arrives after the state was saved still
            // switch screens. The back stack returns to the previous screen.
            main.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, fragment, "content")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } else if (link.startsWith("zgn-screen:")) {
            // The name is passed on as it is. For example, "zgn-screen:Deals" gives "Deals".
            if (main != null) main.selectMenuItemByName(link.substring("zgn-screen:".length()));
        } else {
            Intent intent;
            // Only these exact lowercase prefixes open inside the app. mailto:, tel: and every
            // other scheme go out as ACTION_VIEW.
            if (link.startsWith("http://") || link.startsWith("https://")) {
                intent = new Intent(context, WebViewActivity.class).putExtra("url", link);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            }
            // An activity started from a context that is not an activity needs
            // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app handles this scheme, so the user sees a dialog instead of a
                // crash.
                LayoutUtils.showDialog(context, "No app on your system can open this link.");
            }
        }
    }

    public static void trackContentView(Context context, String name) {
        track("ContentView", "name", name);
    }

    public static void trackEvent(Context context, String category, String action) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("category", category);
        dimensions.put("action", action);
        ParseAnalytics.trackEventInBackground("Event", dimensions);
    }

    public static void trackFeatureUsed(Context context, String feature) {
        track("FeatureUsed", "feature", feature);
    }

    /**
     * Sends a one-dimension event, with a null value put as it is.
     */
    private static void track(String event, String key, String value) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put(key, value);
        ParseAnalytics.trackEventInBackground(event, dimensions);
    }

    /**
     * Puts the value on the current installation, or removes the key for null, and saves it.
     */
    public static void parseInstallationPut(String key, Object value) {
        // Each call saves at once, so several puts in a row make several saves.
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        if (value == null) {
            installation.remove(key);
        } else {
            installation.put(key, value);
        }
        installation.saveInBackground();
    }
}
