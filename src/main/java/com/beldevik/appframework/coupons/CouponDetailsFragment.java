/*
 * Shows one coupon and lets the user redeem it once. The coupon comes from setCoupon or is fetched
 * by the couponId argument, then updateUIFromCoupon fills the view or sends the user home when
 * none was found. Redeeming goes from the button through a local already-redeemed check and a
 * confirmation to the redeemCoupon cloud function; on success the barcode panel slides up, the
 * redemption is stored on the user and in shared preferences, and a three-minute countdown hides
 * the panel again.
 */
package com.beldevik.appframework.coupons;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.beldevik.appframework.MainActivity;
import com.beldevik.appframework.R;
import com.beldevik.appframework.helpers.BarcodeHelper;
import com.beldevik.appframework.helpers.ImageViewAsyncLoad;
import com.beldevik.appframework.helpers.JSONHelper;
import com.beldevik.appframework.helpers.LayoutUtils;
import com.beldevik.appframework.helpers.SharedPrefsHelper;
import com.beldevik.appframework.helpers.BeldevikApp;

import org.json.JSONArray;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CouponDetailsFragment extends Fragment {

    /**
     * How long the redeemed barcode panel stays on screen before onFinish hides it.
     */
    private static final int TIMER_DURATION_MINUTES = 3;
    /**
     * Null until setCoupon or the lookup supplies it; redeemClicked ignores taps while it is null.
     */
    private ParseObject coupon = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_coupon_details, container, false);
        // A coupon already set through setCoupon is used as it is; otherwise it is looked up from
        // the "couponId" argument, and the view is filled when it arrives.
        if (this.getCoupon() == null && getArguments() != null) {
            String couponId = getArguments().getString("couponId");
            loadCoupon(couponId, view);
        } else {
            updateUIFromCoupon(view);
        }
        view.findViewById(R.id.butRedeem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                redeemClicked();
            }
        });

        return view;
    }

    private void redeemClicked() {
        if (this.coupon == null) return; // still loading
        // The user's redemptions array holds coupon object ids and is appended to by doRedeem
        // after each successful redemption.
        JSONArray redemptions = ParseUser.getCurrentUser().getJSONArray("redemptions");
        // each coupon can be redeemed only once per user
        if (JSONHelper.contains(redemptions, this.coupon.getObjectId())) {
            LayoutUtils.showDialog(getActivity(), "You have already redeemed this coupon! Please use another one, or wait until new coupons are available.");
            return;
        }
        LayoutUtils.askYesNo(getActivity(), "Are you sure you want to redeem this coupon now? You can only redeem it once!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doRedeem();
            }
        });
    }

    private void doRedeem() {
        // The confirmation can be answered after the view is gone; then no request is sent.
        if (this.getView() == null) return;
        Map<String, Object> params = new HashMap<>();
        params.put("couponId", this.coupon.getObjectId());

        // The server decides whether the redemption succeeds; the local redemptions list is
        // updated only after it returns without error.
        ParseCloud.callFunctionInBackground("redeemCoupon", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                if (e != null) {
                    Crashlytics.logException(e);
                    Log.e("COUPON", "redeemCoupon failed", e);
                    e.printStackTrace();
                    // A failure leaves the panel hidden and the user's redemptions unchanged, so
                    // the user can try again.
                    LayoutUtils.showDialog(getActivity(), "Sorry, the coupon cannot be redeemed at this time. Please check your internet connection and try again later.");
                    return;
                }

                if (getView() == null) return; // the screen was left before the reply came
                final View redeemPanel = getView().findViewById(R.id.redeemPanel);
                // Read once here so the animation listener and the barcode label below show the
                // same value.
                final String barcode = coupon.getString("barcode");

                Animation animUp = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
                animUp.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                        ImageView ivImage = getView().findViewById(R.id.ivBarcode);
                        int width = ivImage.getWidth();
                        int height = ivImage.getHeight();
                        // The bitmap is drawn at the image view's pixel size as read when the
                        // animation starts, not when it is queued.
                        Bitmap bitmap = BarcodeHelper.barcodeImageUPCA(barcode, width, height);
                        ivImage.setImageBitmap(bitmap);

                        Answers.getInstance().logContentView(new ContentViewEvent()
                            .putContentType("CouponRedemption")
                            .putContentId(coupon.getObjectId()));
                    }
                });

                redeemPanel.startAnimation(animUp);
                redeemPanel.setVisibility(View.VISIBLE);

                // The redemption time and the id added to the user's redemptions are what the
                // check in redeemClicked reads on the next tap; the user is saved in the
                // background without waiting.
                SharedPrefsHelper.put("couponRedeemed", System.currentTimeMillis(), getActivity());
                ParseUser.getCurrentUser().add("redemptions", coupon.getObjectId());
                ParseUser.getCurrentUser().saveInBackground();
                ((TextView) getView().findViewById(R.id.tvBarcode)).setText(barcode);
                BeldevikApp.trackFeatureUsed(getActivity(), "couponRedeemed");

                // Runs 3 * 60 * 1000 = 180000 ms, ticking each second.
                new CountDownTimer(TIMER_DURATION_MINUTES * 60 * 1000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        if (getView() == null) {
                            this.cancel(); // stop timer if fragment has been unloaded
                            return;
                        }
                        TextView label = getView().findViewById(R.id.lblCountdown);
                        // Splits the remaining milliseconds into minutes and seconds; e.g. 125000
                        // ms gives 125 % 60 = 5 seconds and 125000 / 60000 = 2 minutes, shown as
                        // Remaining time: 2:05.
                        long seconds = millisUntilFinished / 1000 % 60;
                        long minutes = millisUntilFinished / (60 * 1000) % 60;
                        label.setText(String.format(Locale.US, "Remaining time: %d:%02d", minutes, seconds));
                    }

                    public void onFinish() {
                        // The panel reference was captured at redemption, so hiding it is
                        // attempted even if the view has since been torn down; any exception is
                        // ignored.
                        try {
                            redeemPanel.setVisibility(View.GONE);
                        } catch (Exception ignored) {
                        }
                    }
                }.start();

            }
        });

    }

    private void updateUIFromCoupon(View view) {
        // A null coupon means either nothing was supplied or the lookup failed; the user is taken
        // home instead of seeing an empty screen.
        if (this.coupon == null) {
            ((MainActivity) getActivity()).goHome(view);
            return;
        }
        Date expires = this.coupon.getDate("expires");
        String url = this.coupon.getParseFile("image").getUrl();
        String title = this.coupon.getString("title");
        String desc = this.coupon.getString("description");

        ((TextView) view.findViewById(R.id.lbl_title)).setText(title);
        ImageView imageView = view.findViewById(R.id.imageView);
        // The image loads asynchronously into the image view while the text fields are set right
        // away.
        ImageViewAsyncLoad.loadImageAsync(imageView, url, null);
        ((TextView) view.findViewById(R.id.lbl_description)).setText(desc);
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        ((TextView) view.findViewById(R.id.lbl_expires)).setText("Expires: " + df.format(expires));

        // coupons without a barcode cannot be redeemed, so hide the redemption buttons
        if (!this.coupon.has("barcode")) {
            view.findViewById(R.id.redemptionButtonPanel).setVisibility(View.GONE);
        }
    }

    /**
     * The lookup runs in the background and then fills the view. Failures are only printed, which
     * leaves coupon null.
     */
    private void loadCoupon(String couponId, final View view) {
        ParseQuery<ParseObject> couponQuery = ParseQuery.getQuery("Coupon");
        // Fetches the first Coupon whose objectId matches; Parse reports no match as an error with
        // a null object.
        couponQuery.whereEqualTo("objectId", couponId);
        couponQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject found, ParseException e) {
                if (e != null) e.printStackTrace();
                if (getActivity() == null) return; // the screen was left before the reply came
                // Storing the result first, null on failure, lets updateUIFromCoupon take its
                // go-home branch.
                setCoupon(found);
                updateUIFromCoupon(view);
            }
        });
    }

    private ParseObject getCoupon() {
        return coupon;
    }

    /**
     * Setting the coupon before the view is created skips the lookup in onCreateView.
     */
    public void setCoupon(ParseObject coupon) {
        this.coupon = coupon;
    }

}
