/*
 * Checks the coupons screen against three coupons from the test server: listing them, opening one,
 * and redeeming it with a barcode and a countdown. It also checks that a second redemption is
 * refused, both on the device and by the server. The helpers chain: showCoupons puts the list on
 * screen, coupons waits for its adapter, and open finds a coupon by title, clicks its row and
 * waits for its details. The first test turns on real view animations because the barcode is drawn
 * only when the panel's animation starts; the After method turns them off again.
 */
package com.beldevik.appframework.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldevik.appframework.AppTestCase;
import com.beldevik.appframework.HomeFragment;
import com.beldevik.appframework.MainActivity;
import com.beldevik.appframework.R;
import com.beldevik.appframework.helpers.BeldevikApp;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.UPCAReader;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

/** J13 coupons: the list, details through the zgn-coupon link, redeeming once per user. */
public class CouponsTest extends AppTestCase {

    /**
     * The adapter is set once the coupons arrive, so waiting on it marks the end of the load; the
     * list view itself exists as soon as the fragment's view does.
     */
    private static ListView coupons(MainActivity main) throws Exception {
        final ListView list = (ListView) content(main).getView().findViewById(R.id.listView);
        waitFor("the coupons", () -> list.getAdapter() != null);
        return list;
    }

    private static ListView showCoupons(MainActivity main) throws Exception {
        // Sets the fragment directly rather than going through the menu.
        main.setMainContentFragment(new CouponsFragment());
        return coupons(main);
    }

    /**
     * Searches the adapter's items by title and clicks the matching row, or throws an
     * AssertionError naming the missing title; getChildAt(i) is the row's view only while the rows
     * are laid out from the top, as with three coupons.
     */
    private static ParseObject open(MainActivity main, ListView list, String title) throws Exception {
        for (int i = 0; i < list.getCount(); i++) {
            ParseObject coupon = (ParseObject) list.getItemAtPosition(i);
            if (title.equals(coupon.getString("title"))) {
                list.performItemClick(list.getChildAt(i), i, i);
                assertTrue(content(main) instanceof CouponDetailsFragment);
                // The details fragment replaces the list at once but fills in its title later, so
                // the wait is on the title text.
                waitFor("the coupon", () -> title.equals(text(main, R.id.lbl_title)));
                return coupon;
            }
        }
        throw new AssertionError("no coupon " + title);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void listsCouponsAndRedeemsOneOnce() throws Exception {
        ShadowView.setUseRealViewAnimations(true); // the barcode is drawn when the panel's animation starts: at its first draw, after layout
        MainActivity main = startMain();
        ListView list = showCoupons(main);
        screenshot(main, "coupons");
        String shown = texts(list);
        // The server's data holds exactly three coupons.
        assertEquals(3, list.getCount());
        assertTrue(shown, shown.contains("Free Fountain Drink") && shown.contains("Two Donuts for $1") && shown.contains("Car Wash Week"));

        ParseObject coupon = open(main, list, "Free Fountain Drink");
        assertEquals("Free Fountain Drink", text(main, R.id.lbl_title));
        assertEquals("Any size fountain drink, free with any purchase.", text(main, R.id.lbl_description));
        assertTrue(text(main, R.id.lbl_expires).startsWith("Expires: "));
        main.findViewById(R.id.butRedeem).performClick();
        assertEquals("Are you sure you want to redeem this coupon now? You can only redeem it once!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Redeeming asks for confirmation first, and this accepts that dialog.
        confirm();
        View panel = main.findViewById(R.id.redeemPanel);
        waitFor("the redeem panel", () -> panel.getVisibility() == View.VISIBLE);
        ImageView barcode = (ImageView) main.findViewById(R.id.ivBarcode);
        screenshot(main, "coupon_redeemed"); // a first draw starts the panel's animation, which draws the barcode
        // The barcode appears only after the draw forced by the screenshot above, so the wait
        // follows it.
        waitFor("the barcode", () -> barcode.getDrawable() != null);
        panel.clearAnimation(); // slid up: at rest
        screenshot(main, "coupon_redeemed");
        assertEquals("045123000018", text(main, R.id.tvBarcode));
        // The countdown starts at three minutes; 2:59 is allowed since a second may already have
        // passed.
        assertTrue(text(main, R.id.lblCountdown).matches("Remaining time: (3:00|2:59)"));
        // The drawn bitmap is read back and decoded with ZXing's UPC-A reader, so the test checks
        // that the picture itself carries the shown code, not only the label.
        Bitmap bits = ((BitmapDrawable) barcode.getDrawable()).getBitmap();
        int[] pixels = new int[bits.getWidth() * bits.getHeight()];
        bits.getPixels(pixels, 0, bits.getWidth(), 0, 0, bits.getWidth(), bits.getHeight());
        assertEquals("045123000018", new UPCAReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bits.getWidth(), bits.getHeight(), pixels)))).getText());
        // The redemption is saved to the current user in the background; once the user is no
        // longer dirty, a fetch from the server must list the coupon's id.
        waitFor("the user saved", () -> !ParseUser.getCurrentUser().isDirty());
        assertTrue(ParseUser.getCurrentUser().fetch().getList("redemptions").contains(coupon.getObjectId()));

        main.findViewById(R.id.butRedeem).performClick(); // a second time is refused at once
        assertEquals("You have already redeemed this coupon! Please use another one, or wait until new coupons are available.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // From 3:00, 61 seconds leave 119, shown as 1:59, or 1:58 if a second had already passed;
        // the following 120 seconds pass the three-minute mark, and the panel hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(text(main, R.id.lblCountdown).matches("Remaining time: 1:5[89]"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(View.GONE, main.findViewById(R.id.redeemPanel).getVisibility());

        main.onBackPressed();
        assertTrue(content(main) instanceof CouponsFragment);
        // This coupon has no barcode, so its redemption buttons stay hidden.
        open(main, coupons(main), "Car Wash Week"); // no barcode: nothing to redeem
        screenshot(main, "coupon_no_barcode");
        assertEquals(View.GONE, main.findViewById(R.id.redemptionButtonPanel).getVisibility());
    }

    /**
     * Runs after each test whatever its outcome, so the static real-animation setting does not
     * carry into later tests.
     */
    @After
    public void shadowAnimations() {
        ShadowView.setUseRealViewAnimations(false);
    }

    @Test
    public void theServerRefusesASecondRedemptionAndAnUnknownCouponGoesHome() throws Exception {
        MainActivity main = startMain();
        ParseObject coupon = open(main, showCoupons(main), "Two Donuts for $1");
        // Redeems the coupon on the server through the cloud function, so this device's user data
        // still shows it as unredeemed and only the server's reply can refuse it.
        ParseCloud.callFunction("redeemCoupon", Collections.singletonMap("couponId", coupon.getObjectId()));
        main.findViewById(R.id.butRedeem).performClick(); // redeemed elsewhere: this device does not know
        confirm();
        // The refusal arrives asynchronously, so the wait checks both that a dialog exists and
        // that its message has the expected start.
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Sorry, the coupon cannot be redeemed"));
        // A refused redemption never shows the redeem panel.
        assertEquals(View.GONE, main.findViewById(R.id.redeemPanel).getVisibility());

        main.onBackPressed();
        open(main, coupons(main), "Free Fountain Drink");
        main.findViewById(R.id.butRedeem).performClick();
        // The confirmation is accepted by clicking the dialog's positive button,
        // android.R.id.button1, directly.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the tap's handler sends the redemption
        main.onBackPressed(); // before the reply comes
        assertTrue(content(main) instanceof CouponsFragment);
        // Gives the pending reply time to arrive after its details screen is gone, so a late reply
        // that broke the app would fail the test here.
        settle(2000);

        // A coupon link whose id matches no coupon ends on the home screen.
        BeldevikApp.handleLink(main, "zgn-coupon://noSuchCoupon");
        waitFor("home", () -> content(main) instanceof HomeFragment);
    }
}
