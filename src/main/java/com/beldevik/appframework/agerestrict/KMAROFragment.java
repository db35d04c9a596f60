/*
 * Shows tobacco offers in a WebView inside the help layout. onCreateView sets up the page client
 * and, for a logged-in user, enables JavaScript; for that user onResume then takes one location
 * fix and loads the offers page built from the stored auth token and the coordinates, so the page
 * is reloaded on each resume. The progress bar stays visible until a page finishes or the location
 * lookup fails, and links marked for external opening leave the WebView.
 */
package com.beldevik.appframework.agerestrict;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldevik.appframework.HelpFragment;
import com.beldevik.appframework.R;
import com.beldevik.appframework.helpers.LayoutUtils;
import com.beldevik.appframework.helpers.LocationHelper;
import com.beldevik.appframework.helpers.LocationListener;
import com.beldevik.appframework.helpers.SharedPrefsHelper;
import com.beldevik.appframework.helpers.BeldevikApp;
import com.beldevik.appframework.midwest.FastBackRewardsHelper;

public class KMAROFragment extends HelpFragment {

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view == null) return;

        final WebView webView = view.findViewById(R.id.webView);
        // Logged-out users keep the static message set in onCreateView; the feature is tracked on
        // each resume either way.
        if (FastBackRewardsHelper.isLoggedIn(getActivity())) reload(webView, view);
        BeldevikApp.trackFeatureUsed(getActivity(), "ARO");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        final WebView webView = view.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The page can finish after the fragment's view is gone, in which case there is no
                // progress bar to hide.
                if (getView() == null) return;
                getView().findViewById(R.id.progressBar).setVisibility(View.GONE);

            }

            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url){
                // A URL containing the #openinexternal marker goes to whatever app handles
                // ACTION_VIEW; returning true keeps the WebView from loading it too, while false
                // lets the WebView load every other URL itself.
                if (url.contains("#openinexternal")) {
                    Intent openExternal = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(openExternal);
                    return true;
                } else {
                    return false;
                }
            }

        });

        // Logged-out users see a static message, and JavaScript is not enabled for them; onResume
        // loads the offers only for a logged-in user.
        if (!FastBackRewardsHelper.isLoggedIn(getActivity())) {
            webView.loadData("<html><body style='background-color: #ddd; font-family: '-apple-system','HelveticaNeue';'><div style='margin: 100px auto; width: 304px; padding: 10px; border-radius: 5px; background-color: white;'>Please log in to your Loyalty Club account under MY REWARDS to access tobacco offers</div></body></html>", "text/html", "utf-8");
            return view;
        }

        // onResume runs after this, so JavaScript and the chrome client are in place before reload
        // loads the offers page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());

        return view;
    }

    private void reload(final WebView webView, final View view) {
        LocationHelper.oneFix(getActivity(), new LocationListener() {
            @Override
            public void fix(Location loc) {
                // The fix can arrive after the fragment is detached; nothing is loaded then.
                if (getActivity() == null) return;
                if (loc == null) {
                    somethingWentWrong();
                    return;
                }

                double lat = loc.getLatitude();
                double lon = loc.getLongitude();
                // The auth token and coordinates go in as query parameters, e.g. lat 42.1 and lon
                // -83.5 end the URL with &lat=42.1&lon=-83.5.
                String urlStr = "https://loyalty-club.example/tobacco.php?s=" + SharedPrefsHelper.get("kAUTH_TOKEN", getActivity()) + "&lat=" + lat + "&lon=" + lon;

                webView.loadUrl(urlStr);
            }

            @Override
            public void error(Throwable error) {
                somethingWentWrong();
            }

            // Shared by the null-fix and error paths: hides the spinner, since no page will finish
            // loading, and tells the user to check location permissions.
            private void somethingWentWrong() {
                view.findViewById(R.id.progressBar).setVisibility(View.GONE);
                LayoutUtils.showDialog(getActivity(), "The app couldn't obtain your location. Please check permissions, and try again later.");
            }
        });
    }

}
