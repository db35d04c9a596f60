/*
 * Shows a signed-in customer's rewards savings, cash-point balance and a tabbed list of clubs or
 * point programs. updateView starts three independent FastBackRewardsHelper requests. The savings
 * request fills its labels directly, while the points and clubs requests store their arrays in
 * fields and each call updateList, which draws the tab chosen by openToTab once that tab's data
 * has arrived. The fragment also lends its log-out button to the activity header: the button is
 * moved there when the view is created, shown on attach and hidden on detach. Tab buttons switch
 * openToTab and redraw, while the deals and rewards buttons hand off to BeldevikApp.handleLink.
 */
package com.beldevik.appframework.midwest;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.beldevik.appframework.R;
import com.beldevik.appframework.helpers.JSONArrayAdapter;
import com.beldevik.appframework.helpers.LayoutUtils;
import com.beldevik.appframework.helpers.BeldevikApp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardsFragment extends Fragment implements View.OnClickListener {

    public static final int TAB_CLUBS = 0;
    public static final int TAB_POINTS = 1;

    /**
     * Public so a caller can pick the starting tab before the view is built; updateList reads it
     * on every redraw.
     */
    public int openToTab = TAB_CLUBS;

    /**
     * Each stays null until its request succeeds, and updateList treats null as not yet loaded.
     */
    private JSONArray clubs;
    private JSONArray points;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fastback_frag_rewards, container, false);
        view.findViewById(R.id.butClubs).setOnClickListener(this);
        view.findViewById(R.id.butPoints).setOnClickListener(this);
        view.findViewById(R.id.butDeals).setOnClickListener(this);
        view.findViewById(R.id.butRewards).setOnClickListener(this);
        // move log out button from this fragment to header
        ViewGroup header = getActivity().findViewById(R.id.header);
        Button btnLogout = view.findViewById(R.id.butLogOut);
        ((ViewGroup)btnLogout.getParent()).removeView(btnLogout);
        // The button is always removed from this layout but added to the header only if the header
        // has none with that id, so a later recreation of this view keeps the first button and
        // drops the new one.
        if (header.findViewById(R.id.butLogOut) == null) header.addView(btnLogout);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // show our custom log out button
        Button btnLogOut = getActivity().findViewById(R.id.butLogOut);
        // Looks the button up in the activity, where onCreateView places it in the header; a null
        // result is tolerated because on a first attach onCreateView has not run yet.
        if (btnLogOut != null) {
            btnLogOut.setVisibility(View.VISIBLE);
        }
        // On a first attach getView() is still null, so this returns at once and the load happens
        // from onViewCreated instead.
        updateView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // hide our custom log out button
        getActivity().findViewById(R.id.butLogOut).setVisibility(View.GONE);
    }

    private void updateView() {
        if (getView() == null) {
            return;
        }
        // spinner stays visible until the list is updated
        getView().findViewById(R.id.spinner).setVisibility(View.VISIBLE);
        // get total savings
        FastBackRewardsHelper.customerSavings(getActivity(), new FastBackRewardsHelper.CallbackO() {
            @Override
            public void success(@NonNull JSONObject result) {
                if (getView() == null) {
                    return;
                }
                // A missing TotalSavings shows as $0.00, and values are printed to two decimals,
                // so 12.5 shows as $12.50.
                double totalSavings = result.optDouble("TotalSavings", 0);
                ((TextView)getView().findViewById(R.id.lblSavings)).setText(String.format(Locale.US, "$%.2f", totalSavings));
                TextView lblSavingsSince = getView().findViewById(R.id.lblSavingsSince);
                Date savingsStart = FastBackRewardsHelper.dateFromMicrosoftJSONString(result.optString("SavingsStart", null));
                // The quoted words and the newline are literal pattern text, so only the date is
                // formatted, giving two lines that end with the date.
                DateFormat dateFormat = new SimpleDateFormat("'TOTAL SAVINGS\nSINCE 'MM/dd/yyyy", Locale.US);
                // When the helper yields no date, the label shows n/a in place of a date.
                if (savingsStart != null) {
                    lblSavingsSince.setText(dateFormat.format(savingsStart));
                } else {
                    lblSavingsSince.setText("TOTAL SAVINGS\nSINCE n/a");
                }
            }
            @Override
            public void failure(@NonNull String errorMessage, @Nullable Exception e) {
                // A failure only shows a dialog; the labels and the spinner are left as they are.
                LayoutUtils.showDialog(getActivity(), errorMessage);
            }
        });

        // get cash points
        FastBackRewardsHelper.pointsBalance(getActivity(), new FastBackRewardsHelper.CallbackA() {
            @Override
            public void success(@NonNull JSONArray result) {
                if (getView() == null) {
                    return;
                }
                TextView fastCash =  getView().findViewById(R.id.lblFastCash);
                // Sums BalanceDollars over every entry. For example, 2.50 and 1.25 show as $3.25.
                // Entries that are not objects are skipped, and one without BalanceDollars adds 0.
                double total = 0;
                for(int i = 0; i < result.length(); i++) {
                    JSONObject point = result.optJSONObject(i);
                    if (point != null) {
                        total += point.optDouble("BalanceDollars", 0);
                    }
                }
                fastCash.setText(String.format(Locale.US, "$%.2f", total));
                // Stored before updateList runs, so the points tab can draw it if that tab is
                // selected.
                RewardsFragment.this.points = result;
                updateList();
            }
            @Override
            public void failure(@NonNull String errorMessage, @Nullable Exception e) {
                LayoutUtils.showDialog(getActivity(), errorMessage);
            }
        });

        // get clubs
        FastBackRewardsHelper.clubs(getActivity(), new FastBackRewardsHelper.CallbackA() {
            @Override
            public void success(@NonNull JSONArray result) {
                // No view check is needed here because updateList does its own.
                RewardsFragment.this.clubs = result;
                updateList();
            }
            @Override
            public void failure(@NonNull String errorMessage, @Nullable Exception e) {
                LayoutUtils.showDialog(getActivity(), errorMessage);
            }
        });
    }

    private void updateList() {
        if (getView() == null) {
            return;
        }
        // Whichever of the points or clubs responses comes first hides the spinner, even if it
        // belongs to the other tab; the list then stays empty until the selected tab's data
        // arrives.
        getView().findViewById(R.id.spinner).setVisibility(View.INVISIBLE);
        ListView listView = getView().findViewById(R.id.listView);
        if (openToTab == TAB_CLUBS && clubs != null) {
            // show clubs
            getView().findViewById(R.id.butPoints).setBackgroundResource(R.drawable.button_shadow);
            getView().findViewById(R.id.butClubs).setBackgroundResource(android.R.color.transparent);
            listView.setAdapter(new JSONArrayAdapter(getActivity(), clubs, R.layout.fastback_club_list_item,
                    new String[]{"ClubName"},
                    new int[]{R.id.lbl_title}, null) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    // fill the rating view with dots
                    LinearLayout rating = v.findViewById(R.id.ratingView);
                    JSONObject item = (JSONObject)getItem(position);
                    int max = item.optInt("RedemptionLimit");
                    int val = item.optInt("CurrentValue");
                    // Rows are recycled, so dots left from an earlier row are cleared before new
                    // ones are added.
                    rating.removeAllViews();
                    // Draws RedemptionLimit minus one dots, the first CurrentValue of them full: a
                    // limit of 5 and a value of 2 give 4 dots, 2 full and 2 empty. A missing limit
                    // reads as 0 and draws none.
                    for (int i = 0; i < max - 1; i++) {
                        ImageView img = new ImageView(RewardsFragment.this.getActivity());
                        if (val > i) {
                            img.setImageResource(R.drawable.dot_full);
                        } else {
                            img.setImageResource(R.drawable.dot_empty);
                        }
                        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        img.setTag(i);
                        // Each dot is 15 by 14 dp, converted to pixels for the current screen.
                        img.setLayoutParams(new LinearLayout.LayoutParams(LayoutUtils.dp2px(15, RewardsFragment.this.getActivity()), LayoutUtils.dp2px(14, RewardsFragment.this.getActivity())));
                        rating.addView(img);
                    }
                    return v;
                }
            });
        } else if (openToTab == TAB_POINTS && points != null) {
            // show points
            getView().findViewById(R.id.butPoints).setBackgroundResource(android.R.color.transparent);
            getView().findViewById(R.id.butClubs).setBackgroundResource(R.drawable.button_shadow);
            // Maps ProgramName and Balance from each points entry onto the row's title and balance
            // labels.
            listView.setAdapter(new JSONArrayAdapter(getActivity(), points,
                    R.layout.fastback_points_list_item,
                    new String[]{"ProgramName", "Balance"},
                    new int[]{R.id.lbl_title, R.id.lbl_balance}, null));
        } else {
            // data for the selected tab not loaded yet
            listView.setAdapter(null);
        }
    }

    @Override
    public void onClick(View v) {
        // Tab buttons redraw from the stored arrays without fetching again, then log a tracking
        // event.
        switch (v.getId()) {
            case R.id.butClubs:
                openToTab = TAB_CLUBS;
                updateList();
                BeldevikApp.trackEvent(getActivity(), "Rewards Screen", "Clubs");
                break;
            case R.id.butPoints:
                openToTab = TAB_POINTS;
                updateList();
                BeldevikApp.trackEvent(getActivity(), "Rewards Screen", "Points");
                break;
            case R.id.butDeals:
                // Deals and rewards are opened through the app's link handler, using screen-name
                // strings.
                BeldevikApp.handleLink(getActivity(), "zgn-screen:DEALS");
                break;
            case R.id.butRewards:
                BeldevikApp.handleLink(getActivity(), "zgn-screen:MY REWARDS");
                break;
        }
    }
}
