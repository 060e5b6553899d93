/*
 * Collects a new job contact from a form, validates it and uploads it to the server, returning to
 * the previous screen on success. Validation stops at the first failing field, in the order first
 * name, last name, phone, email, then the optional website, showing an error dialog that refocuses
 * that field when dismissed. After the fields pass, the network and the JOB_CONTACT_CREATE and JOB
 * feature flags are checked. Only then is a JobContactRecord built from the trimmed text and
 * handed to an upload task whose handler reports the outcome.
 */
package com.evvivan.smartfleet.ui.fragments.work.jobs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.work.jobs.JobContactUploadCommTask;
import com.evvivan.smartfleet.dbobjects.JobContactRecord;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.Utils;

public class JobContactCreateFragment extends FleetBaseFragment implements View.OnClickListener
{
    /**
     * Input references set in onCreateView and read when the create button is clicked.
     */
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText companyField;
    private EditText phoneField;
    private EditText emailField;
    private EditText webField;
    private EditText addressField;

    @Override
    public String getFragmentTag()
    {
        return "JobContactCreateFragment";
    }

    @Override
    protected String getScreenTitle()
    {
        // Reads the title through the application context, which does not require the fragment to
        // be attached.
        return BaseApplication.getAppContext().getString(R.string.job_contact_create_title);
    }

    @Override
    public void initViews()
    {

    }

    @Override
    public String getScreenName()
    {
        return "Job";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_job_contact_create, container, false);

        firstNameField = rootView.findViewById(R.id.job_contact_create_fn);
        lastNameField = rootView.findViewById(R.id.job_contact_create_ln);
        companyField = rootView.findViewById(R.id.job_contact_create_company);
        phoneField = rootView.findViewById(R.id.job_contact_create_phone);
        emailField = rootView.findViewById(R.id.job_contact_create_email);
        webField = rootView.findViewById(R.id.job_contact_create_web);
        addressField = rootView.findViewById(R.id.job_contact_create_address);

        // The fragment itself handles the single create button through onClick.
        rootView.findViewById(R.id.job_contact_btn_create).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v)
    {
        if( v.getId() == R.id.job_contact_btn_create ) {
            validateAndCreateContact();
        }
    }

    private void validateAndCreateContact()
    {
        // Blank checks use the raw text while the saved values are trimmed later; each failure
        // returns after its dialog, so one tap shows one error, for example a blank first name
        // stops here even when every other field is empty too.
        if( Utils.isBlankString(firstNameField.getText().toString()) ) {
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.job_contact_empty_fn_msg, R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            firstNameField.requestFocus();
                        }
                    });
            return;
        }

        if( Utils.isBlankString(lastNameField.getText().toString()) ) {
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.job_contact_empty_ln_msg, R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            lastNameField.requestFocus();
                        }
                    });
            return;
        }

        // A blank phone gets its own message; non-blank text must fully match Patterns.PHONE or
        // the invalid-phone dialog is shown.
        if( Utils.isBlankString(phoneField.getText().toString()) ) {
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.job_contact_empty_phone_msg, R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            phoneField.requestFocus();
                        }
                    });
            return;
        } else if( !Patterns.PHONE.matcher(phoneField.getText().toString()).matches() ) {
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.job_contact_invalid_phone_msg, R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            phoneField.requestFocus();
                        }
                    });
            return;
        }

        // Email is required and must fully match Patterns.EMAIL_ADDRESS; the matcher takes the
        // Editable directly as a CharSequence.
        if( Utils.isBlankString(emailField.getText().toString()) ) {
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.job_contact_empty_email_msg, R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            emailField.requestFocus();
                        }
                    });
            return;
        } else if( !Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches() ) {
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.job_contact_invalid_email_msg, R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            emailField.requestFocus();
                        }
                    });
            return;
        }

        // Website is optional: only non-blank text is checked against WEB_URL, so an empty field
        // passes and is saved as an empty string.
        if( !Utils.isBlankString(webField.getText().toString()) && !Patterns.WEB_URL.matcher(webField.getText()).matches() ) {
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.job_contact_invalid_web_msg, R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            webField.requestFocus();
                        }
                    });
            return;
        }

        // Connectivity is checked only after the fields are valid, so an offline user still sees
        // field errors first.
        if( !NetworkUtils.isNetworkAvailable() ) {
            AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.ERROR_MESSAGE_TYPE);
            return;
        }

        // Both flags must be true and a missing key reads as false; on dismissal the dialog goes
        // home when JOB is off and back one screen when only contact creation is off.
        if( !SettingsCache.getInstance().getBoolean("JOB_CONTACT_CREATE", false) ||
                !SettingsCache.getInstance().getBoolean("JOB", false) ) {
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.job_contact_create_disable_msg, R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();

                            if( !SettingsCache.getInstance().getBoolean("JOB", false) ) {
                                AppNavigator.getInstance().navigateHome();
                            } else {
                                AppNavigator.getInstance().navigateBack();
                            }
                        }
                    });
            return;
        }

        // The progress indicator is hidden in the upload handler when a reply arrives.
        AppNavigator.getInstance().showProgress(R.string.job_contact_create_progress_msg);

        JobContactRecord contactRecord = new JobContactRecord();

        // Every value is trimmed before sending, so spaces around text that passed validation are
        // not stored.
        contactRecord.firstName = firstNameField.getText().toString().trim();
        contactRecord.lastName = lastNameField.getText().toString().trim();
        contactRecord.companyName = companyField.getText().toString().trim();
        contactRecord.primaryContactNumber = phoneField.getText().toString().trim();
        contactRecord.email = emailField.getText().toString().trim();
        contactRecord.websiteUrl = webField.getText().toString().trim();
        contactRecord.address = addressField.getText().toString().trim();

        JobContactUploadCommTask commTask = new JobContactUploadCommTask(contactRecord, new CommunicationHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // A reply arriving after the fragment lost its activity is ignored.
                if( getActivity() == null ) {
                    return;
                }
                AppNavigator.getInstance().hideProgress();

                // A what of 1 is success and returns to the previous screen; 0 is failure, shown
                // with the error text taken from the message or a generic message when that text
                // is blank; other codes only hide the progress.
                switch( msg.what ) {
                    case 1:
                        AppNavigator.getInstance().navigateBack();
                        break;
                    case 0:
                        String error = Utils.getErrorFromMessage(msg);

                        if( Utils.isBlankString(error) ) {
                            error = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
                        }

                        AppNavigator.getInstance().showErrorAlert(BaseApplication.getAppContext().getString(R.string.error), error);
                        break;
                }
            }
        });

        CommunicationService.getInstance().enqueue(commTask);
    }
}
