/*
 * Builds and shows the Hall of Fame pop-ups on whichever activity the navigator reports as
 * current: a contact form pre-filled with the signed-in user's email and phone, and a one-button
 * confirmation that names the selected user. Both pop-ups are kept in the same dialog field.
 * Showing either one first cancels the dialog still on screen, and the dismiss methods clear the
 * field. Submitting the form runs validation, then hands email, phone and comments to the
 * registered listener. That listener sends them and later asks for the confirmation.
 */
package com.evvivan.smartfleet.ui.fragments.halloffame;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.widget.EditTextWithCustomFont;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.Utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
    Class to handle the dialogs (contact details/submit/) for the Hall of fame screen
 */
public class HofContactDialogs {
    // Interface for the submit action on contact details
    public interface ContactSubmitListener {
        /**
         * Called only after email and phone pass validation; comments may be an empty string but
         * is never null.
         */
        void onSubmit(String email, String number, String comments);
    }

    // For holding a reference to the dialog
    private AppDialog dialog;

    // Submit listener
    private ContactSubmitListener submitListener;

    /*
        Method for validating the phone and email fields
     */
    private boolean validateContactFields(EditTextWithCustomFont email, EditTextWithCustomFont phone) {
        //validation EMAIL
        String emailValue = "";
        // Email is checked before phone and the method stops at the first failure, so with both
        // fields wrong only the email shows an error and takes focus; it returns true only when
        // both pass, always on trimmed text.
        if (email.getText() != null) {
            emailValue = email.getText().toString().trim();
        }
        if (Utils.isBlankString(emailValue)) {
            FileLogger.log("HofUtils", "email cannot be empty");
            email.setError(BaseApplication.getAppContext().getString(R.string.admin_reward_add_card_empty_email));
            email.requestFocus();

            return false;
        }
        Pattern EMAIL_ADDRESS_PATTERN = android.util.Patterns.EMAIL_ADDRESS;
        Matcher emailIsValid = EMAIL_ADDRESS_PATTERN.matcher(emailValue);
        if (!emailIsValid.matches()) {
            email.setError(BaseApplication.getAppContext().getString(R.string.admin_reward_add_card_invalid_email));
            email.requestFocus();
            return false;
        }

        //validation PHONE
        String phoneValue = "";

        if (phone.getText() != null) {
            phoneValue = phone.getText().toString().trim();
        }

        if (Utils.isBlankString(phoneValue)) {
            FileLogger.log("HofUtils", "Phone cannot be empty");

            phone.setError(BaseApplication.getAppContext().getString(R.string.admin_reward_add_card_empty_phone));
            phone.requestFocus();
            return false;
        }

        // Validate the phone based on length and pattern
        if (phoneValue.length() < 3 || !Patterns.PHONE.matcher(phoneValue).matches()) {
            // Reached for a trimmed number shorter than three characters, such as "12", or one the
            // platform phone pattern rejects, such as "abc1234".
            phone.setError(BaseApplication.getAppContext().getString(R.string.admin_reward_add_card_invalid_phone));
            phone.requestFocus();
            return false;
        }

        return true;
    }

    /*
        Show the submit confirmation dialog
     */
    public void showSubmitConfirmation(HofUser selectedUser) {
        // Dismiss the ongoing contact dialog
        if (dialog != null && dialog.isShowing()) {
            // Cancels the dialog still on screen, normally the contact form, so only one Hall of
            // Fame dialog shows and the field can be reused for the new one.
            dialog.cancel();
        }

        // Show the confirmation dialog
        Activity parentActivity = AppNavigator.getInstance().getCurrentActivity();

        AppDialog.Builder alertDialogBuilder = new AppDialog.Builder(parentActivity);
        LayoutInflater inflater = LayoutInflater.from(parentActivity);
        View rootView = inflater.inflate(R.layout.hof_submit_data_dialog, null);

        LinearLayout container = rootView.findViewById(R.id.hof_contactdetails_container);
        TextViewWithCustomFont confirmText = rootView.findViewById(R.id.confirmation_msg);
        // Locale.US fixes how the resource's format placeholders are rendered whatever the device
        // locale; the full name fills the placeholder, then the whole string is parsed as HTML so
        // markup in the resource shows as styling.
        String text = String.format(Locale.US, BaseApplication.getAppContext().getString(R.string.hof_confirm_msg), selectedUser.getFullName());
        confirmText.setText(Html.fromHtml(text));

        ViewGroup.LayoutParams params = container.getLayoutParams();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        parentActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Sizes the content to three quarters of the screen width, e.g. 810 px on a 1080 px wide
        // display; the int cast drops any fraction.
        params.width = (int) (displaymetrics.widthPixels * 0.75);
        container.setLayoutParams(params);

        //add it to parent view
        alertDialogBuilder.setView(rootView);

        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses through the field, because the callback's own dialog parameter shadows
                // it here.
                HofContactDialogs.this.dialog.dismiss();
            }
        });

        // Back press or an outside touch cannot close it; only its button can.
        alertDialogBuilder.setCancelable(false);

        // show() both displays the dialog and returns it, so the field now refers to the
        // confirmation.
        dialog = alertDialogBuilder.show();
    }

    /*
        Show the contact details dialog
     */
    void showContactDetailsDialog() {
        // Dismiss the ongoing dialog
        if(dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }

        Activity parentActivity = AppNavigator.getInstance().getCurrentActivity();

        AppDialog.Builder alertDialogBuilder = new AppDialog.Builder(parentActivity);
        LayoutInflater inflater = LayoutInflater.from(parentActivity);
        View rootView = inflater.inflate(R.layout.hof_user_contactdetails, null);

        LinearLayout container = rootView.findViewById(R.id.hof_contactdetails_container);
        final EditTextWithCustomFont email = container.findViewById(R.id.hof_user_email);
        // Pre-fills from the signed-in user; a blank stored email leaves the field empty rather
        // than showing whitespace.
        email.setText(!Utils.isBlankString(UserManager.getCurrentUser().email) ? UserManager.getCurrentUser().email : "");
        // Returning false lets the touch continue to the field's normal handling, so focus and
        // cursor placement still happen; the listener only turns the cursor on.
        email.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                email.setCursorVisible(true);
                return false;
            }
        });

        final EditTextWithCustomFont phone = container.findViewById(R.id.hof_user_phone_num);
        phone.setText(!Utils.isBlankString(UserManager.getCurrentUser().getPhoneNumber()) ? UserManager.getCurrentUser().getPhoneNumber() : "");
        phone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                phone.setCursorVisible(true);
                return false;
            }
        });

        final EditTextWithCustomFont comments = container.findViewById(R.id.hof_comments);
        comments.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                comments.setCursorVisible(true);
                return false;
            }
        });

        ViewGroup.LayoutParams params = container.getLayoutParams();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        parentActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        params.width = (int) (displaymetrics.widthPixels * 0.75);
        container.setLayoutParams(params);

        //add it to parent view
        alertDialogBuilder.setView(rootView);

        // Cancel button
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancel resets the status bar color the details screen may have tinted for drivers,
            // then dismisses without calling the listener.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reset the status bar color to theme color
                AppNavigator.getInstance().resetStatusBarColor();
                // Dismiss the dialog
                HofContactDialogs.this.dialog.dismiss();
            }
        });

        // Submit button
        alertDialogBuilder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //check for validations
                if(validateContactFields(email, phone)) {
                    // Validation passing means both fields had non-null text, so getText() cannot
                    // be null here; the values passed on are the untrimmed text.
                    String mail = email.getText().toString();
                    String phoneNumber = phone.getText().toString();
                    String comments_ = "";
                    if(comments.getText() != null) {
                        comments_ = comments.getText().toString();
                    }

                    // With no listener set, nothing happens after validation and the status bar is
                    // not reset either.
                    if(submitListener != null) {
                        // Reset status bar color
                        AppNavigator.getInstance().resetStatusBarColor();
                        // Send contact details
                        submitListener.onSubmit(mail, phoneNumber, comments_);
                    }
                }
            }
        });

        alertDialogBuilder.setCancelable(false);

        dialog = alertDialogBuilder.show();
    }

    /*
        Dismiss the dialog
     */
    public void dismissDialog() {
        // Only a dialog still showing is dismissed and forgotten; one already dismissed stays
        // referenced until the next show call replaces it.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /*
        Close the dialog
     */
    public void closeDialog() {
        // Same steps as dismissDialog; the details fragment calls this one after a submit and when
        // a request fails.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /*
        Set the listener for contact submit callback
     */
    public void setListener(ContactSubmitListener contactSubmitListener) {
        // Passing null detaches the caller, as the details fragment does when its view is
        // destroyed.
        this.submitListener = contactSubmitListener;
    }
}
