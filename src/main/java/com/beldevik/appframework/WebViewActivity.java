/*
 * Shows a URL in a HelpFragment found by the tag "helpFragment". onCreate takes the URL from the
 * saved state or the intent extras and passes it to the fragment; setUrl replaces it later.
 */
package com.beldevik.appframework;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

public class WebViewActivity extends FragmentActivity {
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        // The cast requires that the fragment with the tag "helpFragment" is a HelpFragment.
        HelpFragment fragment = (HelpFragment)getSupportFragmentManager().findFragmentByTag("helpFragment");
        Bundle extras = getIntent().getExtras();

        // Extract url
        if (savedInstanceState != null) {
            String u = savedInstanceState.getString("url");
            if (u != null) url = u;
        }
        // Extras are checked after the saved state, so a URL in the intent takes precedence over a
        // restored one.
        if (extras != null) {
            String u = extras.getString("url");
            if (u != null) url = u;
        }

        fragment.setURL(url);
    }

    public void dismiss(View view) {
        finish();
    }

    public void goHome(View view) {
        dismiss(view);
    }

    public String getUrl() {
        return url;
    }

    /**
     * Updates the stored URL and loads it into the fragment straight away.
     */
    public void setUrl(String url) {
        this.url = url;

        HelpFragment fragment = (HelpFragment)getSupportFragmentManager().findFragmentByTag("helpFragment");
        fragment.setURL(url);
    }
}
