/*
 * Runs a multi-step rewards sign-up inside one layout by toggling three panels: the card/phone
 * panel shown first, a name-and-account panel, and an optional-info panel. Every button routes
 * through onClick, which checks the current step and swaps which panel is visible; the card step
 * may first wait on an asynchronous card check through FastBackRewardsHelper. Form values are
 * never cached: submit and its helpers read each field from the view when they need it, so the
 * mobile number typed on the first panel is the one sent. The birth date is the only shared state;
 * the date picker writes it and submit reads it.
 */
package com.beldevik.appframework.midwest;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;
import com.beldevik.appframework.R;
import com.beldevik.appframework.helpers.LayoutUtils;
import com.beldevik.appframework.helpers.BeldevikApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Sits on the class because the fragment passes literal text ("Cancel") to setText on the host's
 * menu button, which this annotation keeps lint from flagging.
 */
@SuppressLint("SetTextI18n")
public class FastBackSignUpFragment extends Fragment implements View.OnClickListener {

    /**
     * Starts at the current time, so if no date is picked submit sees a birth date of now, which
     * falls inside the ten-year cutoff and is sent as null.
     */
    private Calendar dobCalendar = Calendar.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fastback_sign_up_frag, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All four step buttons share this fragment's onClick, which dispatches on the view id.
        view.findViewById(R.id.butContinuePhoneCard).setOnClickListener(this);
        view.findViewById(R.id.butContinueOptional).setOnClickListener(this);
        view.findViewById(R.id.butOptionalInfo).setOnClickListener(this);
        view.findViewById(R.id.butSubmit).setOnClickListener(this);
        // In the starting state only the card/phone panel is visible, and the spinner stays hidden
        // until a request starts.
        view.findViewById(R.id.panelNameEtc).setVisibility(View.GONE);
        view.findViewById(R.id.panelOptionalInfo).setVisibility(View.GONE);
        view.findViewById(R.id.panelPhoneCard).setVisibility(View.VISIBLE);
        view.findViewById(R.id.spinner).setVisibility(View.GONE);
        setupDatePicker(view);
        ((Button)getActivity().findViewById(R.id.butShowMenu)).setText("Cancel");
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive after the view is destroyed are ignored, since every branch looks up
        // panels through getView().
        if (getView() == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.butContinuePhoneCard:
                butContinueToSecond();
                break;
            // Opens the optional panel directly; its continue button then leads to the name panel,
            // not back to the card panel.
            case R.id.butOptionalInfo:
                getView().findViewById(R.id.panelNameEtc).setVisibility(View.GONE);
                getView().findViewById(R.id.panelOptionalInfo).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.panelPhoneCard).setVisibility(View.GONE);
                break;
            case R.id.butContinueOptional:
                butContinueFromOptional();
                break;
            case R.id.butSubmit:
                submit();
                break;
        }
    }

    private void butContinueFromOptional() {
        if (getView() == null) {
            return;
        }
        // Dismisses the keyboard left open by the optional fields before switching to the name
        // panel.
        LayoutUtils.hideSoftKeyboard(getActivity());
        getView().findViewById(R.id.panelNameEtc).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.panelOptionalInfo).setVisibility(View.GONE);
        getView().findViewById(R.id.panelPhoneCard).setVisibility(View.GONE);
    }

    private void butContinueToSecond() {
        if (getView() == null) {
            return;
        }
        LayoutUtils.hideSoftKeyboard(getActivity());
        EditText inputCard = getView().findViewById(R.id.tfCard);
        EditText inputMobile = getView().findViewById(R.id.tfMobile);

        // at least one of card number or mobile number is required
        if (inputCard.getText().toString().length() == 0
                && inputMobile.getText().toString().length() == 0) {
            LayoutUtils.showDialog(this.getActivity(), "Please fill in a FastBack card number or mobile phone number so we can identify your FastBack Rewards account!");
            return;
        }
        // Only the character count is checked, so any ten characters pass, while a ten-digit
        // number typed with two dashes is 12 characters long and is rejected.
        if (inputMobile.getText().toString().length() > 0 && inputMobile.getText().toString().length() != 10) {
            LayoutUtils.showDialog(this.getActivity(), "That doesn't look like a valid US phone number. Please enter just the 10 digits!");
            return; // just 10 digits if they give one
        }
        // if they put in a card number, we should make sure that they're actually a fastback customer already
        if (inputCard.getText().toString().length() > 0) {
            // The spinner stays up until the card check calls back; both callbacks hide it, and
            // the panel advances only on success.
            showSpinner();
            FastBackRewardsHelper.checkCardNumber(
                    inputCard.getText().toString(),
                    this.getActivity(),
                    new FastBackRewardsHelper.CallbackS() {
                        @Override
                        public void success(@NonNull String successMessage) {
                            hideSpinner();
                            showNameEtcPanel();
                        }
                        @Override
                        public void failure(@NonNull String errorMessage, @Nullable Exception e) {
                            hideSpinner();
                            LayoutUtils.showDialog(getActivity(), errorMessage);
                        }
                    });
        } else {
            // With only a mobile number no remote check is made, and the name panel opens at once.
            showNameEtcPanel();
        }
    }

    /**
     * The null-view guards here and in showSpinner also cover the asynchronous callbacks, which
     * may fire after the view is gone.
     */
    private void hideSpinner() {
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.spinner).setVisibility(View.GONE);
    }

    private void showSpinner() {
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.spinner).setVisibility(View.VISIBLE);
    }

    private void showNameEtcPanel() {
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.panelNameEtc).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.panelOptionalInfo).setVisibility(View.GONE);
        getView().findViewById(R.id.panelPhoneCard).setVisibility(View.GONE);
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a dialog: a notification
     * choice, matching passwords, first and last name, a phone of at least ten characters when
     * text is chosen, and an email of at least six characters when email is chosen. Only after all
     * of them pass does the spinner show and the request start.
     */
    private void submit() {
        if (getView() == null) {
            return;
        }
        LayoutUtils.hideSoftKeyboard(getActivity());

        CheckBox cbText = getView().findViewById(R.id.cbText);
        CheckBox cbEmail = getView().findViewById(R.id.cbEmail);
        if (!cbText.isChecked() && !cbEmail.isChecked()) {
            LayoutUtils.showDialog(this.getActivity(), "Please select one of the notification options 'text' or 'email', so we can alert you of your rewards status!");
            return;
        }
        // Blank fields read as empty strings, so two empty passwords count as matching here.
        if (!txt(R.id.tfPassword).equals(txt(R.id.tfPassword2))) {
            LayoutUtils.showDialog(this.getActivity(), "The passwords don't match!");
            return;
        }
        String firstName = txt(R.id.tfFirstName);
        String lastName = txt(R.id.tfLastName);
        String phone = txt(R.id.tfMobile);
        if (firstName.length() == 0 || lastName.length() == 0) {
            LayoutUtils.showDialog(this.getActivity(), "Please enter all required information!");
            return;
        }
        // phone comes from the first panel's mobile field, so choosing text without having entered
        // a mobile number there fails this check.
        if (cbText.isChecked() && phone.length() < 10) {
            LayoutUtils.showDialog(this.getActivity(), "Please let us know your mobile phone number if you prefer to be notified by text message!");
            return;
        }
        String email = txt(R.id.tfEmail);
        if (cbEmail.isChecked() && email.length() < 6) {
            LayoutUtils.showDialog(this.getActivity(), "Please let us know your email address if you prefer to be notified by email!");
            return;
        }
        showSpinner();

        // birth dates less than 10 years ago are not sent
        Date dob = dobCalendar.getTime();
        // The cutoff is now minus ten years; a birth date after it, such as one picked five years
        // back or the unset default of today, is sent as null.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, -10);
        if (dob.after(cal.getTime())) {
            dob = null;
        }

        // Every argument is read again from the fields rather than taken from the checked locals;
        // the eleventh argument is always null, and dob may be null.
        FastBackRewardsHelper.signUp(
                txt(R.id.tfFirstName),
                txt(R.id.tfLastName),
                txt(R.id.tfMobile),
                txt(R.id.tfEmail),
                txt(R.id.tfPassword),
                txt(R.id.tfAddress),
                txt(R.id.tfAddress2),
                txt(R.id.tfCity),
                txt(R.id.tfState),
                txt(R.id.tfZip),
                null,
                dob,
                txt(R.id.tfCard),
                chk(R.id.cbEmail),
                chk(R.id.cbText),
                getActivity(),
                new FastBackRewardsHelper.CallbackS() {
                    @Override
                    public void success(@NonNull String successMessage) {
                        hideSpinner();
                        // The thank-you dialog goes through BeldevikApp.mainActivity rather than
                        // this fragment's activity, which the next line finishes.
                        LayoutUtils.showDialog(BeldevikApp.mainActivity.get(), "Thank you! Please check your email for confirmation");
                        // getActivity() can be null if the fragment was detached before the
                        // response arrived.
                        if (getActivity() != null) getActivity().finish();
                    }
                    @Override
                    public void failure(@NonNull String errorMessage, @Nullable Exception e) {
                        hideSpinner();
                        LayoutUtils.showDialog(getActivity(), errorMessage);
                    }
                });
    }

    // we need a date picker
    private void setupDatePicker(View view) {
        // Locale.US fixes the month/day/year output and its digits, whatever the device locale is.
        final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        final EditText tfDOB = view.findViewById(R.id.tfBirthDate);
        // TYPE_NULL keeps the soft keyboard from opening, so the field is filled only by the
        // picker dialog.
        tfDOB.setInputType(InputType.TYPE_NULL); // no keyboard

        final DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // A new Calendar replaces the field, so the time of day is the moment of picking;
                // only the year, month and day come from the dialog, and the month goes straight
                // into the zero-based Calendar.MONTH.
                dobCalendar = Calendar.getInstance();
                dobCalendar.set(Calendar.YEAR, year);
                dobCalendar.set(Calendar.MONTH, monthOfYear);
                dobCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String formattedDate = sdf.format(dobCalendar.getTime());
                tfDOB.setText(formattedDate);
            }
        };
        tfDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds a new dialog that opens on a fixed default date rather than on
                // the last date picked.
                new SpinnerDatePickerDialogBuilder()
                        .context(FastBackSignUpFragment.this.getActivity())
                        .callback(onDateSetListener)
                        .defaultDate(2018, 0, 1)
                        .build()
                        .show();
            }
        });
    }

    /**
     * Returns false when the view is gone; the widget found is cast to AppCompatCheckBox.
     */
    private boolean chk(int checkBoxRes) {
        if (getView() == null) {
            return false;
        }
        AppCompatCheckBox cb = getView().findViewById(checkBoxRes);
        return cb.isChecked();
    }

    /**
     * Returns an empty string when the view, the field or its text is missing, so callers can use
     * length and equals without null checks.
     */
    private String txt(int editTextRes) {
        if (getView() == null) {
            return "";
        }
        EditText edit = getView().findViewById(editTextRes);
        if (edit == null) {
            return "";
        }
        Editable editable = edit.getText();
        if (editable == null) {
            return "";
        }
        return editable.toString();
    }
}
