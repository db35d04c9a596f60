/*
 * Lists the messages returned by the "messages" cloud function and opens MessageDetailsFragment
 * for a tapped one, passing the message's fields as arguments. Read state is a list of message ids
 * kept by SharedPrefsHelper under one key. markRead appends an id once, and isRead looks it up.
 * The list rows use it for bold titles and unreadMessagesCount uses it for its count. loadMessages
 * is the one path to the cloud call; it logs failures to Crashlytics before passing them on.
 */
package com.beldevik.appframework.messages;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.beldevik.appframework.R;
import com.beldevik.appframework.helpers.SharedPrefsHelper;

import java.util.HashMap;
import java.util.List;

/**
 * The NOTIFICATIONS screen: the messages of the "messages" cloud function, unread ones in bold.
 * Which messages were read is kept on this device.
 */
public class MessagesFragment extends Fragment {

    /**
     * Preference key of the stored list of read message ids.
     */
    private static final String kReadMessages = "kReadMessages";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ListView list = (ListView) inflater.inflate(R.layout.fragment_messages, container, false);
        loadMessages(new FunctionCallback<List<ParseObject>>() {
            @Override
            public void done(final List<ParseObject> messages, ParseException e) {
                // The result can arrive after the fragment has left its activity, and then no
                // adapter is built; on an error the list stays empty.
                if (getActivity() == null || e != null) return;
                list.setAdapter(new ArrayAdapter<ParseObject>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, messages) {
                    @NonNull
                    @Override
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                        // The superclass inflates simple_list_item_2 and fills text1 from
                        // toString; both texts are replaced here.
                        View row = super.getView(position, convertView, parent);
                        ParseObject message = getItem(position);
                        TextView title = row.findViewById(android.R.id.text1);
                        title.setText(message.getString("title"));
                        // Read state is checked each time a row is drawn, so a message opened from
                        // the details screen shows in normal weight once its row is drawn again.
                        title.setTypeface(null, isRead(getContext(), message.getObjectId()) ? Typeface.NORMAL : Typeface.BOLD);
                        ((TextView) row.findViewById(android.R.id.text2)).setText(message.getString("message"));
                        return row;
                    }
                });
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds ParseObjects, so the item at the position is the message
                // itself.
                ParseObject message = (ParseObject) parent.getItemAtPosition(position);
                Bundle args = new Bundle();
                args.putString("messageId", message.getObjectId());
                args.putString("title", message.getString("title"));
                args.putString("message", message.getString("message"));
                args.putString("link", message.getString("link"));
                MessageDetailsFragment details = new MessageDetailsFragment();
                details.setArguments(args);
                // Replaces the "content" fragment and adds the change to the back stack, so back
                // returns to the list; commitAllowingStateLoss lets the tap commit even after the
                // activity's state was saved.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content, details, "content")
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
        });
        return list;
    }

    private static void loadMessages(final FunctionCallback<List<ParseObject>> callback) {
        // The function gets an empty parameter map; both results and errors come back through the
        // callback.
        ParseCloud.callFunctionInBackground("messages", new HashMap<String, Object>(), new FunctionCallback<List<ParseObject>>() {
            @Override
            public void done(List<ParseObject> messages, ParseException e) {
                // Errors are logged and still passed on, so each caller checks e itself.
                if (e != null) Crashlytics.logException(e);
                callback.done(messages, e);
            }
        });
    }

    static boolean isRead(Context context, String messageId) {
        // The stored list is read on every call, so drawing n rows reads it n times.
        return SharedPrefsHelper.getList(kReadMessages, context).contains(messageId);
    }

    static void markRead(Context context, String messageId) {
        List<String> read = SharedPrefsHelper.getList(kReadMessages, context);
        // Duplicates are skipped, so opening the same message twice keeps one entry.
        if (read.contains(messageId)) return;
        read.add(messageId);
        SharedPrefsHelper.put(kReadMessages, read, context);
    }

    /**
     * Counts the messages not read on this device; nothing is called back when they can't be
     * loaded.
     */
    public static void unreadMessagesCount(final IUnreadMessagesCallback callback, final Context context) {
        loadMessages(new FunctionCallback<List<ParseObject>>() {
            @Override
            public void done(List<ParseObject> messages, ParseException e) {
                // On an error the callback is never called, so the caller gets no count at all.
                if (e != null) return;
                int count = 0;
                // Example: with three messages and one of their ids in the read list, the count is
                // 2.
                for (ParseObject message : messages) {
                    if (!isRead(context, message.getObjectId())) count++;
                }
                callback.unreadMessages(count);
            }
        });
    }
}
