/*
 * Builds a static contact screen whose two buttons pass fixed mail and phone links to
 * BeldevikApp.handleLink, which decides how each link is opened; the fragment keeps no state of
 * its own.
 */
package com.beldevik.appframework.midwest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.beldevik.appframework.R;
import com.beldevik.appframework.helpers.BeldevikApp;

/**
 * Screen with two buttons that hand a mailto: or tel: link to BeldevikApp.handleLink.
 */
public class ContactUsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View vCont = inflater.inflate(R.layout.fastback_frag_contact_us, container, false);

        vCont.findViewById(R.id.butMail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity() is read at click time, so the link goes to whichever activity
                // hosts the fragment when the button is pressed.
                BeldevikApp.handleLink(getActivity(), "mailto:support@loyalty-app.example");
            }
        });

        vCont.findViewById(R.id.butPhone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BeldevikApp.handleLink(getActivity(), "tel:1-800-555-0100");
            }
        });

        return vCont;
    }
}
