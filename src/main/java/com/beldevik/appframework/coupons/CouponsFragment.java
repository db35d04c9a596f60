/*
 * Lists the coupons returned by the coupons cloud function through CouponsAdapter, and opens a
 * coupon through the app's link handler when a row is tapped. Each time the view is created the
 * current time is saved, which couponsLastViewed reads back later from any Context.
 */
package com.beldevik.appframework.coupons;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.beldevik.appframework.R;
import com.beldevik.appframework.helpers.LayoutUtils;
import com.beldevik.appframework.helpers.SharedPrefsHelper;
import com.beldevik.appframework.helpers.BeldevikApp;

import java.util.ArrayList;
import java.util.HashMap;

public class CouponsFragment extends Fragment {

    /**
     * Shared-preferences key that onViewCreated writes and couponsLastViewed reads.
     */
    private static String kCouponsLastViewed = "kCouponsLastViewed";

    public CouponsFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Written on every view creation, before the coupons arrive, so it records opening the
        // screen, not seeing any coupon.
        SharedPrefsHelper.put(kCouponsLastViewed, System.currentTimeMillis(), getActivity());
    }

    // return -1 if never viewed before
    public static long couponsLastViewed(Context ctx) {
        return SharedPrefsHelper.getLong(kCouponsLastViewed, ctx, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_coupons, container, false);
        final ListView list = mainView.findViewById(R.id.listView);

        // Called with no parameters; the result arrives later on the callback, after onCreateView
        // has already returned the empty list.
        ParseCloud.callFunctionInBackground("coupons", new HashMap<String, Object>(), new FunctionCallback<Object>() {
            @Override
            public void done(Object coupons, ParseException e) {
                // The reply can come after the fragment is detached; then the list is left alone.
                if (getActivity() == null) return;
                // Errors are only reported to Crashlytics; the list stays empty and no message is
                // shown.
                if (e != null) {
                    Crashlytics.logException(e);
                    return;
                }

                // The cloud result is cast straight to a list of ParseObjects.
                ArrayList<ParseObject> content = (ArrayList<ParseObject>) coupons;
                // A null or empty result shows a long toast and removes any adapter, so the list
                // shows nothing.
                if (content == null || content.size() == 0) {
                    LayoutUtils.toastL(getActivity(), "There are currently no coupons available. Please try again later.");
                    list.setAdapter(null);
                    return;
                }
                CouponsAdapter adapter = new CouponsAdapter(getActivity(), R.layout.coupons_list_item, content);
                list.setAdapter(adapter);
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListAdapter listAdapter = list.getAdapter();
                Object coupon = listAdapter.getItem(position);
                // Only ParseObject items open a coupon; items of any other type are ignored.
                if (coupon instanceof ParseObject) {
                    listItemClicked((ParseObject) coupon);
                }
            }
        });

        return mainView;
    }

    private void listItemClicked(ParseObject coupon) {
        // Opening is handed to BeldevikApp.handleLink, with the coupon's object id appended to the
        // link prefix.
        BeldevikApp.handleLink(getActivity(), "zgn-coupon://" + coupon.getObjectId());
    }

}
