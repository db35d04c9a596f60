/*
 * Shows a single URL in a WebView with JavaScript turned on and the cache cleared before each
 * load. setURL stores the URL and loads it immediately if the view exists; otherwise onCreateView
 * loads it later. The URL survives recreation through onSaveInstanceState under the key "url" and
 * is reapplied in onActivityCreated. Telephone, SMS and MMS links go to the system instead of the
 * WebView.
 */
package com.beldevik.appframework;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.beldevik.appframework.helpers.LayoutUtils;

public class WebViewFragment extends Fragment {
    /**
     * Holds the current URL between setURL calls and view creation, and is written to the saved
     * state.
     */
    protected String URL;

    public WebViewFragment() {
    }
    /**
     * When the system recreates the fragment it uses the no-argument constructor, so in that case
     * the URL comes back only through the saved state.
     */
    @SuppressLint("ValidFragment")
    public WebViewFragment(String url) {
        this();
        setURL(url);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Runs after onCreateView, so setURL loads the restored URL into the view.
            setURL(savedInstanceState.getString("url"));
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        final WebView webView = rootView.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The page can finish loading after the fragment's view is gone; without this
                // check, hiding the progress bar would fail.
                if (getView() == null) {
                    return;
                }
                getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // These schemes are sent as an ACTION_VIEW intent and true is returned so the
                // WebView does not try to load them. If no app can handle the intent, a dialog
                // tells the user. Every other URL returns false and loads inside the WebView.
                if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mms:") || url.startsWith("mmsto:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        LayoutUtils.showDialog(getActivity(), "No app on your system can open this link.");
                    }
                    return true;
                }
                return false;
            }
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based overload, used from API 24 (N), delegates to the string
                // version so both paths apply the same scheme rules.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);

        // Clear cache before loading the page
        webView.clearCache(true);

        // Loads the URL stored by setURL before the view existed.
        webView.loadUrl(URL);

        return rootView;
    }

    /**
     * Before onCreateView runs, this only records the URL. Once the view exists, it clears the
     * cache and loads the URL at once.
     */
    public void setURL(String url) {
        URL = url;
        if (getView() != null) {
            WebView webView = getView().findViewById(R.id.webView);
            webView.clearCache(true);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "url", the key onActivityCreated reads back.
        outState.putString("url", URL);
    }
}
