/*
 * Shows any fragment class in its own modal activity. present puts the class name and string
 * key/value pairs into an intent and starts this activity for a result with REQUEST_CODE. onCreate
 * then creates the fragment by reflection and passes all of the intent extras to it as arguments,
 * the class name included.
 */
package com.beldevik.appframework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.beldevik.appframework.helpers.BeldevikApp;

public class PresentModalActivity extends FragmentActivity {
    /**
     * MainActivity lists this code among the ones it ignores in onActivityResult, so closing the
     * modal leaves the drawer selection unchanged.
     */
    public static final int REQUEST_CODE = 8746;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_present_modal);

        // Set fragment
        Bundle extras = getIntent().getExtras();
        // Falls back to the saved state when the intent has no extras.
        if (extras == null) extras = savedInstanceState;
        try {
            // The class needs a public no-argument constructor. Any failure here is caught and
            // logged, including both bundles being null, and the activity then shows no fragment.
            Fragment fragment = (Fragment) Class.forName(extras.getString("fragmentClassName")).newInstance();
            fragment.setArguments(extras);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.disallowAddToBackStack();
            ft.replace(R.id.content, fragment, "content");
            ft.commitAllowingStateLoss();

            BeldevikApp.trackContentView(this, fragment.getClass().getSimpleName());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void dismiss(View view) {
        finish();
    }

    public static void present(
            Activity parent,
            Class<? extends Fragment> fragment,
            String... paramsPairs) {
        Intent intent = new Intent(parent, PresentModalActivity.class);
        intent.putExtra("fragmentClassName", fragment.getName());

        // Arguments are read as key, value, key, value, so the count must be even. For example,
        // ("storeId", "42") adds the extra storeId with the value "42".
        if (paramsPairs != null)
            for (int i = 0; i < paramsPairs.length; i +=2) {
                intent.putExtra(paramsPairs[i], paramsPairs[i+1]);
            }
        parent.startActivityForResult(intent, REQUEST_CODE);
    }
}
