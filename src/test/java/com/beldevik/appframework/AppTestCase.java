/*
 * Base for the app's Robolectric tests. Before each test it grants the app's permissions. After
 * each test it clears the device location, Parse's state, the cache and SharedPrefsHelper's
 * secPrefs, so nothing carries over between tests. Time moves on only through settle and waitFor,
 * which call turn again and again: it feeds the device location, if one is set, and then runs the
 * main looper's pending work. Private fields such as MainActivity's drawer are reached by
 * reflection. Other helpers read the visible texts of a view tree or render a window to a PNG
 * under target.
 */
package com.beldevik.appframework;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.beldevik.appframework.helpers.Cache;
import com.beldevik.appframework.helpers.SharedPrefsHelper;
import com.mikepenz.materialdrawer.Drawer;
import com.parse.ParseTestReset;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app under Robolectric against the stand-in servers of stubs/server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {

    protected Context app() {
        // The application object Robolectric built for this test, which MainActivityTest checks is
        // a BeldevikApp.
        return RuntimeEnvironment.getApplication();
    }

    /** As on a device: normal permissions come with the install, and the user allows the location. */
    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Where the device is: while set, it gives a location fix on every turn of the looper, as a phone does. */
    private static double[] deviceLocation;

    protected static void deviceAt(double lat, double lon) {
        // Stays set until resetStatics clears it, so every later turn gives this fix again.
        deviceLocation = new double[]{lat, lon};
    }

    @After
    public void resetStatics() throws Exception {
        // Static fields outlive the test instance, so they are reset here; setting secPrefs to
        // null drops whatever SharedPrefsHelper held in it.
        deviceLocation = null;
        ParseTestReset.reset();
        Cache.clear();
        setStatic(SharedPrefsHelper.class, "secPrefs", null);
    }

    protected static MainActivity startMain() throws Exception {
        // setup takes the activity through create, start, resume and visible; settle then lets the
        // main looper run posted work for 300 ms of wall time.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(300);
        return main;
    }

    protected static Drawer drawer(MainActivity main) throws Exception {
        // Reads the private field named drawer, so renaming it in MainActivity breaks every test
        // that uses this helper.
        Field field = MainActivity.class.getDeclaredField("drawer");
        field.setAccessible(true);
        return (Drawer) field.get(main);
    }

    protected static Fragment content(FragmentActivity activity) {
        // Fragment commits run later, so pending ones are run first; otherwise a screen just
        // chosen would not yet be found under the "content" tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag("content");
    }

    /** Taps the positive button of the dialog on top. */
    protected static void confirm() throws Exception {
        // button1 is the dialog's positive button; the settle lets the click's effects run.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle(50);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper (and the clock) until the condition holds; background calls reach the servers meanwhile. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds of wall time and then asserts once more, so a condition that
        // turned true at the last moment still passes and a false one fails with the given name.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            turn();
            if (Boolean.TRUE.equals(condition.call())) return;
            // The short sleeps let background threads make progress between looper runs.
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.call());
    }

    protected static void settle(long millis) throws Exception {
        // Unlike waitFor it never exits early and always spends the whole time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            turn();
            Thread.sleep(20);
        }
    }

    private static void turn() {
        // The location is fed before idling, so location listeners run in the same turn.
        if (deviceLocation != null) giveLocation(deviceLocation[0], deviceLocation[1]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void giveLocation(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // Setting both the wall time and the elapsed realtime makes the fix look current to code
        // that checks its age.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // The idle delivers the simulated location to the main looper's listeners right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts of a view tree, one per line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only a view that is laid out and attached can be judged by its visible rect, and one
        // outside the screen is dropped; views not yet laid out are still collected.
        if (view.isLaidOut() && view.isAttachedToWindow() && !view.getGlobalVisibleRect(new android.graphics.Rect())) return; // off screen
        // Empty TextViews add no line, so the result has one line per non-empty text, in tree
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Lays out the activity's window at the device's size and writes it as a PNG. */
    protected static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Exact measure specs force the decor view to the screen size, so the picture is laid out
        // as on the device whatever the earlier layout was.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a file of the same name is
        // overwritten.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
