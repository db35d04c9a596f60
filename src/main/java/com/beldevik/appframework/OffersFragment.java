/*
 * Calls the Parse cloud function "offers" in the background with no parameters and treats the
 * result as a list of Parse objects. Each object's "image" file becomes a centred image tag in one
 * HTML page, which is then loaded into the fragment's WebView. The view is returned at once and is
 * filled in later, when the call completes.
 */
package com.beldevik.appframework;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;

public class OffersFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_offers, container, false);
        final WebView webView = rootView.findViewById(R.id.webView);

        ParseCloud.callFunctionInBackground("offers", new HashMap<String, Object>(), new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                // On failure the exception is reported to Crashlytics and the WebView stays empty.
                if (e != null) {
                    Crashlytics.logException(e);
                    return;
                }

                // Anyway it is possible that the app will trigger this when
                // the fragment view is no longer displayed...
                if (getActivity() == null) {
                    // The callback can arrive after the fragment is detached; stopping here avoids
                    // building a page that nothing would show.
                    return;
                }

                StringBuilder html = new StringBuilder();

                html.append("<html><head></head><body>");

                //noinspection unchecked
                ArrayList<ParseObject> offers = (ArrayList<ParseObject>)object;

                for (ParseObject offer : offers) {
                    ParseFile image = (ParseFile)offer.get("image");
                    // Each offer adds one image tag, 320 pixels wide and centred with 16-pixel top
                    // and bottom margins, so two offers give two stacked images. Every offer must
                    // have an "image" file.
                    html.append("<img width='320' style='display: block; margin-left: auto; margin-right:auto; margin-bottom: 16px; margin-top: 16px;' src='");
                    html.append(image.getUrl());
                    html.append("'>");
                }

                html.append("</body></html>");

                // loadData renders the HTML string directly, with no base URL.
                webView.loadData(html.toString(), "text/html", "utf-8");
            }
        });

        return rootView;
    }
}
