/*
 * Lets the user change their password by validating three fields locally, then queuing a
 * ProfileUpdateCommTask carrying the old and new password on the CommunicationService. Both the
 * change button and the keyboard's send action on the confirm field lead to submitPasswordChange.
 * That method stops at the first failed check with a toast and focus on the relevant field. The
 * task's handler closes the progress dialog, then shows either an error toast or a success dialog
 * whose OK button navigates back.
 */
package com.evvivan.smartfleet.ui.fragments.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.auth.ProfileUpdateCommTask;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * change_password fragment displayed on the screen.
 */
public class ChangePasswordFragment extends FleetBaseFragment {

    /**
     * Assigned in onCreateView and read in submitPasswordChange, so a submit only works once the
     * view exists.
     */
    private EditText currentPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;

    @Override
    public String getScreenName() {
        return "ChangePasswordFragment";
    }

    @Override
    public String getSectionName() {
        return "Profile";
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.profile_change_pwd_btn);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);

        // set the view references
        currentPasswordField = rootView.findViewById(R.id.profile_current_pwd_field);
        newPasswordField = rootView.findViewById(R.id.profile_new_pwd_field);
        confirmPasswordField = rootView.findViewById(R.id.profile_new_pwd_confirm_field);

        // set the max lengths for the edit fields
        currentPasswordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        newPasswordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        confirmPasswordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});

        // set different password types for all fields
        currentPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        newPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        confirmPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        confirmPasswordField.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // Only the send action submits and returns true to consume the event; any other action
        // returns false so default handling continues.
        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitPasswordChange();
                    return true;
                }
                return false;
            }
        });

        // set the click listener for the button to change password
        rootView.findViewById(R.id.profile_change_pwd_btn).setOnClickListener(this::onChangeButtonClick);

        return rootView;
    }

    @Override
    public void initViews() {

    }

    private void onChangeButtonClick(View v) {
        submitPasswordChange();
    }

    /**
     * Change the password of the user
     */
    private void submitPasswordChange() {
        // Checks run in this order: current, new and confirm must be non-blank, then new must
        // equal confirm, then new must differ from current; for example, an empty confirm field
        // shows the empty-confirm toast before any comparison runs.
        AppNavigator.getInstance().hideKeyboard();

        // fetch and verify the entered details
        String currentPassword = currentPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();

        if (AppUtils.isBlankString(currentPassword)) {
            AppNavigator.getInstance().showToast(R.string.profile_change_pwd_empty_oldpwd);
            currentPasswordField.requestFocus();
            return;
        }

        if (AppUtils.isBlankString(newPassword)) {
            AppNavigator.getInstance().showToast(R.string.profile_change_pwd_empty_newpwd);
            newPasswordField.requestFocus();
            return;
        }

        if (AppUtils.isBlankString(confirmPassword)) {
            AppNavigator.getInstance().showToast(R.string.profile_change_pwd_empty_confpwd);
            confirmPasswordField.requestFocus();
            return;
        }

        // On a mismatch, focus moves to the new password field rather than the confirm field.
        if (!newPassword.equals(confirmPassword)) {
            AppNavigator.getInstance().showToast(R.string.profile_change_pwd_mismatch);
            newPasswordField.requestFocus();
            return;
        }

        if (newPassword.equals(currentPassword)) {
            AppNavigator.getInstance().showToast(R.string.profile_change_pwd_same);
            newPasswordField.requestFocus();
            return;
        }

        // dismiss the message currently shown, if it is of this type
        if (AppNavigator.getInstance().getMessageType() == AppNavigator.MESSAGE_TYPE_INFO) {
            AppNavigator.getInstance().dismissMessage();
        }

        // the user is trying to use the app without any internet
        if (!NetworkUtils.isNetworkAvailable()) {
            AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.MESSAGE_TYPE_ERROR);
            return;
        }

        // The handler closes this dialog as its first step for every message, whatever the
        // outcome.
        AppNavigator.getInstance().showProgressDialog(R.string.profile_change_pwd_updating_msg);
        // The current password is sent with the new one, so the server checks it before the change.
        HashMap inputMap = new HashMap();
        inputMap.put("oldPassword", currentPassword);
        inputMap.put("password", newPassword);
        ProfileUpdateCommTask commTask = new ProfileUpdateCommTask(inputMap,
                new CommunicationHandler() {
                    @Override
                    public void handleMessage(Message msg) {

                        AppNavigator.getInstance().hideProgressDialog();
                        // A what of 0 is handled as failure and 1 as success; any other value only
                        // closes the progress dialog.
                        String errorCode = null;
                        switch (msg.what) {

                            case 0:
                                // The internal code is only read when the payload is a
                                // CommunicationException; any other payload leaves it null and
                                // falls to the generic message path.
                                errorCode = msg.obj instanceof CommunicationException ?
                                        ((CommunicationException) msg.obj).internalCode : null;
                                // This specific internal code gets the dedicated
                                // wrong-current-password toast instead of the server's text.
                                if ("1077".equals(errorCode)) {

                                    AppNavigator.getInstance().showToast(R.string.profile_change_pwd_wrong_oldpwd);
                                } else {

                                    // Falls back to the generic unexpected-error string when no
                                    // readable message can be taken from the reply.
                                    String errorMessage = AppUtils.getErrorFromMessage(msg);
                                    if (AppUtils.isBlankString(errorMessage)) {
                                        errorMessage = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
                                    }
                                    AppNavigator.getInstance().showToastText(errorMessage);
                                }
                                break;

                            case 1:

                                // Going back happens only when the user taps OK, so the fragment
                                // stays under the dialog until then.
                                AppNavigator.getInstance().showDialogWithButton(R.string.success, R.string.profile_change_pwd_update_success,
                                        R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                                AppNavigator.getInstance().goBack();
                                            }
                                        });
                                break;
                            default:
                        }

                    }
                });
        CommunicationService.getInstance().enqueue(commTask);


    }
}
