/* Stand-in for com.tsongkha.spinnerdatepicker (not served here): the platform DatePicker in a dialog. */
package com.tsongkha.spinnerdatepicker;

import android.content.Context;

public class DatePicker extends android.widget.DatePicker {
    public DatePicker(Context context) {
        super(context);
    }
}
