/*
 * Shows one message from its arguments (title, message, link and messageId). It marks the message
 * read on this device when the view is created and then has the main screen update its unread
 * badge. The link button hands the link to BeldevikApp.handleLink.
 */
package com.beldevik.appframework.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beldevik.appframework.MainActivity;
import com.beldevik.appframework.R;
import com.beldevik.appframework.helpers.BeldevikApp;

/**
 * One message, from the arguments MessagesFragment sets; showing it marks it read.
 */
public class MessageDetailsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_details, container, false);
        final Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.lbl_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.lbl_description)).setText(args.getString("message"));
        View butLink = view.findViewById(R.id.butLink);
        // With no link the button is hidden; the listener below is still set, but it can't be
        // tapped.
        if (args.getString("link") == null) {
            butLink.setVisibility(View.GONE);
        }
        butLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BeldevikApp.handleLink(getActivity(), args.getString("link"));
            }
        });

        // The id is stored in the read list before the badge update is called, so that update runs
        // after the read state is saved.
        MessagesFragment.markRead(getActivity(), args.getString("messageId"));
        // Only MainActivity is asked to update a badge; under any other host the message is still
        // marked read.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateMessagesBadge();
        }
        return view;
    }
}
