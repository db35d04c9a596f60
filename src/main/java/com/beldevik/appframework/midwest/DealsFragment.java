/*
 * Lists the logged-in user's earned rewards and opens one in detail when its row is tapped.
 * onCreateView wires the three navigation buttons, starts getDeals and attaches the row click
 * handler. getDeals asks FastBackRewardsHelper.earnedRewards for the rewards; on a non-empty
 * result it copies them into jsonDeals and calls updateList, which binds an adapter. The list
 * stays empty until that callback arrives, and a hidden error label shows text instead when the
 * user is logged out or no rewards come back. Tapping a row turns the reward back into a string
 * for DealDetailsFragment.
 */
package com.beldevik.appframework.midwest;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.beldevik.appframework.MainActivity;
import com.beldevik.appframework.PresentModalActivity;
import com.beldevik.appframework.R;
import com.beldevik.appframework.helpers.ImageViewAsyncLoad;
import com.beldevik.appframework.helpers.LayoutUtils;
import com.beldevik.appframework.helpers.BeldevikApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealsFragment extends Fragment implements View.OnClickListener {

    /**
     * Filled only by a non-empty success in getDeals; the ArrayAdapter made in updateList holds
     * this same list rather than a copy.
     */
    private List<JSONObject> jsonDeals;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View vCont = inflater.inflate(R.layout.fastback_frag_deals, container, false);

        vCont.findViewById(R.id.butClubs).setOnClickListener(this);
        vCont.findViewById(R.id.butMyRewards).setOnClickListener(this);
        vCont.findViewById(R.id.butMyPoints).setOnClickListener(this);

        // Shown later only by getDeals, for the logged-out and empty cases; a failure uses a
        // dialog instead.
        vCont.findViewById(R.id.lbl_Error).setVisibility(View.GONE);    // hide error message to start

        final ListView list = vCont.findViewById(R.id.lvDeals);
        getDeals(list, vCont);

        // Attached after getDeals returns, but the adapter is looked up on each click, so rows
        // bound later by the asynchronous callback still resolve to their reward.
        list.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    listItemClicked((JSONObject)list.getAdapter().getItem(position));
                }
            }
        );

        return vCont;
    }

    public void updateList(final ListView list, final View vCont) {
        // Rows are reused through convertView, so each bind sets the title, the date text and the
        // image visibility afresh; otherwise a reused row would show the previous reward's values.
        ArrayAdapter<JSONObject> arrayAdapter = new ArrayAdapter<JSONObject>(getActivity(), R.layout.fastback_deals_list_item, jsonDeals) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View vCont = convertView;

                if (vCont == null) {
                    vCont = LayoutInflater.from(getActivity()).inflate(R.layout.fastback_deals_list_item, parent, false);
                }
                JSONObject jsonObj = getItem(position);
                String rewardName = jsonObj.optString("RewardName");
                // A missing key gives null and a JSON null gives the text "null"; either one hides
                // the image below.
                String logoURL = jsonObj.optString("PromoImage", null);
                String strExpirationDate = jsonObj.optString("ExpirationDate", null);
                String strClaimedDate = jsonObj.optString("ClaimedDate", null);
                // Both dates may be null; a row with neither date shows no date.
                Date expirationDate = FastBackRewardsHelper.dateFromMicrosoftJSONString(strExpirationDate);
                Date claimedDate = FastBackRewardsHelper.dateFromMicrosoftJSONString(strClaimedDate);
                Date now = Calendar.getInstance().getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

                TextView rewardsTitle = vCont.findViewById(R.id.lbl_RewardsName);
                rewardsTitle.setText(rewardName);

                TextView lblExpirationDate = vCont.findViewById(R.id.lbl_Expiration);
                String strExpiration;
                // Same order as the detail screen: a claimed date first, in green; then no date at
                // all; then an expiry before now, in dark red; otherwise an upcoming expiry, in
                // black.
                if (claimedDate != null) {
                    strExpiration = "CLAIMED ON "+sdf.format(claimedDate);
                    lblExpirationDate.setTextColor(Color.parseColor("#009900"));
                    lblExpirationDate.setText(strExpiration);
                } else if (expirationDate == null) {
                    lblExpirationDate.setText("");
                } else if ( expirationDate.compareTo(now) < 0) { // expiration date is less than now means expiration date is in the past
                    strExpiration = "EXPIRED ON "+sdf.format(expirationDate);
                    lblExpirationDate.setTextColor(Color.parseColor("#9A0000"));
                    lblExpirationDate.setText(strExpiration);
                } else {
                    strExpiration = "EXPIRES ON "+sdf.format(expirationDate);
                    lblExpirationDate.setTextColor(Color.parseColor("#000000"));
                    lblExpirationDate.setText(strExpiration);
                }

                ImageView ivPromo = vCont.findViewById(R.id.ivPromo);
                if (logoURL == null || logoURL.equals("null")) {
                    // GONE collapses the image, so the row closes up around the text.
                    ivPromo.setVisibility(View.GONE);
                } else {
                    String url = "https://api.loyalty-app.example/reward_images/" + logoURL;
                    ImageViewAsyncLoad.loadImageAsync(ivPromo, url, null);
                    ivPromo.setVisibility(View.VISIBLE);
                }
                return vCont;
            }
        };
        list.setAdapter(arrayAdapter);
    }

    /**
     * earnedRewards is called only when isLoggedIn is true; otherwise no request is made and the
     * error label tells the user to log in.
     */
    public void getDeals(final ListView list, final View vCont) {

        if (FastBackRewardsHelper.isLoggedIn(getActivity())) {
            FastBackRewardsHelper.earnedRewards(getActivity(), new FastBackRewardsHelper.CallbackA() {
                @Override
                public void failure(@NonNull String errorText, @Nullable Exception e) {
                    // The callback may arrive after the fragment has left its activity; returning
                    // early avoids touching views or showing a dialog without a context.
                    if (getActivity() == null)
                        return;     // if we navigated away already, don't do anything

                    if (e != null)
                        Crashlytics.logException(e);
                    // On failure the list keeps whatever adapter it already had, which is none on
                    // first load, and the error label stays hidden.
                    LayoutUtils.showDialog(getActivity(), errorText);
                }

                @Override
                public void success(@NonNull JSONArray array) {
                    if (getActivity() == null)
                        return;     // if we navigated away already, don't do anything

                    // An empty array leaves jsonDeals untouched and binds no adapter, so only the
                    // message is visible.
                    if (array.length() == 0) {
                        TextView errorMsg = vCont.findViewById(R.id.lbl_Error);
                        errorMsg.setText("There are currently no rewards here. Please check back soon!");
                        errorMsg.setVisibility(View.VISIBLE);
                    } else {
                        jsonDeals = new ArrayList<>();
                        // Entries are copied in array order, so list positions match array
                        // indexes.
                        for (int x = 0; x < array.length(); x++)
                            jsonDeals.add(array.optJSONObject(x));

                        updateList(list, vCont);
                    }
                }
            });
        } else {
            TextView lblError = vCont.findViewById(R.id.lbl_Error);
            lblError.setText("Please log in on the REWARDS page to see your rewards here!");
            lblError.setVisibility(View.VISIBLE);
        }
    }

    private void listItemClicked(JSONObject jsonDeal) {
        // The reward is passed as its JSON text under the key that DealDetailsFragment reads back
        // from its arguments.
        PresentModalActivity.present(getActivity(), DealDetailsFragment.class, "jsonDeal", jsonDeal.toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.butMyRewards:
                // My Rewards is reached through the app's link handler with a screen link, while
                // the other two buttons build a RewardsFragment directly.
                BeldevikApp.handleLink(getActivity(), "zgn-screen:MY REWARDS");
                break;

            case R.id.butClubs:
            {
                RewardsFragment frag = new RewardsFragment();
                // openToTab is set before the fragment is handed to
                // MainActivity.setMainContentFragment; the cast assumes the host activity is
                // MainActivity.
                frag.openToTab = RewardsFragment.TAB_CLUBS;
                ((MainActivity) getActivity()).setMainContentFragment(frag);
            }
            break;

            case R.id.butMyPoints:
            {
                RewardsFragment frag = new RewardsFragment();
                // Same as the clubs case, but opens the points tab.
                frag.openToTab = RewardsFragment.TAB_POINTS;
                ((MainActivity) getActivity()).setMainContentFragment(frag);
            }
            break;
        }
    }
}
