/*
 * Shows one reward in full. The reward arrives as a JSON string in the fragment arguments under
 * the key "jsonDeal", which DealsFragment supplies when a list row is tapped. onCreateView parses
 * that string into jsonDeal and then calls updateUIFromDeal, which fills the title, the
 * description, a colored date line and the promo image. The date rules match the list rows in
 * DealsFragment, except that a missing image keeps its space here. The back button ends the
 * hosting activity rather than popping a fragment.
 */
package com.beldevik.appframework.midwest;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beldevik.appframework.MainActivity;
import com.beldevik.appframework.R;
import com.beldevik.appframework.helpers.ImageViewAsyncLoad;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class DealDetailsFragment extends Fragment {

    /**
     * Set only by onCreateView; updateUIFromDeal reads it afterwards.
     */
    private JSONObject jsonDeal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vCont = inflater.inflate(R.layout.fastback_frag_deal_details, container, false);

        String jsonString = getArguments().getString("jsonDeal");

        // Any failure while parsing or filling the views is logged and swallowed, which leaves the
        // layout's default content on screen; the back button is wired after this block, so it
        // works either way.
        try {
            jsonDeal = new JSONObject(jsonString);
            updateUIFromDeal(vCont);
        } catch (Exception e) {
            Log.d("DealDetailFragment", e.getMessage());
        }

        vCont.findViewById(R.id.butBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();       // close modal
            }
        });

        return vCont;
    }

    private void updateUIFromDeal(View vCont) {
        if (jsonDeal == null) {
            ((MainActivity)getActivity()).goHome(vCont);
            return;
        }

        String title = jsonDeal.optString("RewardName");
        // optString returns the null fallback only when the key is absent; a JSON null comes back
        // as the text "null", which is why the image check tests for both.
        String logoURL = jsonDeal.optString("PromoImage", null);
        String description = jsonDeal.optString("Description");
        String strExpirationDate = jsonDeal.optString("ExpirationDate", null);
        String strClaimedDate = jsonDeal.optString("ClaimedDate", null);
        // Either date may be null if its key is missing; with neither, no date is shown.
        Date expirationDate = FastBackRewardsHelper.dateFromMicrosoftJSONString(strExpirationDate);
        Date claimedDate = FastBackRewardsHelper.dateFromMicrosoftJSONString(strClaimedDate);
        Date now = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        ((TextView)vCont.findViewById(R.id.lbl_Title)).setText(title);
        ((TextView)vCont.findViewById(R.id.lbl_Description)).setText(description);

        TextView lblExpirationDate = vCont.findViewById(R.id.lbl_Expiration);
        String strExpiration;
        // The claimed date takes priority, so a claimed reward reads "CLAIMED ON" in green
        // whatever its expiration. An expiration equal to the current instant does not compare as
        // less than now, so it counts as not yet expired.
        if (claimedDate != null) {
            strExpiration = "CLAIMED ON "+sdf.format(claimedDate);
            lblExpirationDate.setTextColor(Color.parseColor("#009900"));
            lblExpirationDate.setText(strExpiration);
        } else if (expirationDate == null) {
            lblExpirationDate.setText("");
        } else if (expirationDate.compareTo(now) < 0) { // expiration date is less than now means expiration date is in the past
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
            // INVISIBLE keeps the image's space in the layout, unlike the list rows, which use
            // GONE.
            ivPromo.setVisibility(View.INVISIBLE);
        } else {
            String url = "https://api.loyalty-app.example/reward_images/" + logoURL;
            ImageViewAsyncLoad.loadImageAsync(ivPromo, url, null);
            ivPromo.setVisibility(View.VISIBLE);
        }
    }
}
