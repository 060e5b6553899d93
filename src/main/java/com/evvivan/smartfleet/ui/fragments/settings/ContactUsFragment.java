/*
 * Shows a feedback form with a topic spinner and a comments box, then sends the chosen topic's
 * text and the comment through a ContactUsCommTask queued on the CommunicationService. Topics are
 * sorted by name in onCreate. onCreateView preselects a topic from the fragment arguments or falls
 * back to feedback. The submitting flag blocks a second submit until validation fails or the
 * confirmation dialog is dismissed.
 */
package com.evvivan.smartfleet.ui.fragments.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.LogUploadService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.ContactUsCommTask;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.ContactUsTopic;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment to provide contact us / feedback screen.
 */
public class ContactUsFragment extends FleetBaseFragment {

    private Spinner topicSpinner;
    private EditText commentsField;

    /**
     * This sorted list backs the spinner's adapter and supplies its selection indices.
     */
    private List<ContactUsTopic> topics;

    private boolean submitting = false;

    @Override
    public String getScreenName() {
        return "ContactUsFragment";
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.contact_us_title);
    }

    @Override
    public String getSectionName() {
        return "Feedback";
    }

    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);

        // values() returns a new array each call, so sorting this fixed-size list view reorders
        // only that array and not the enum's declaration order.
        topics = Arrays.asList(ContactUsTopic.values());
        Collections.sort(topics, new Comparator<ContactUsTopic>() {
            @Override
            public int compare(ContactUsTopic o1, ContactUsTopic o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact_us, container, false);

        // Tapping empty space or the spinner hides the soft keyboard; the touch listener returns
        // false so the spinner still opens.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppNavigator.getInstance().hideKeyboard();
            }
        });
        topicSpinner = rootView.findViewById(R.id.contact_us_topic_spinner);
        topicSpinner.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.spinner_text, topics));
        topicSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppNavigator.getInstance().hideKeyboard();
                return false;
            }
        });
        if(getArguments() != null) {
            // The argument is an ordinal in declaration order, mapped back to the enum and then to
            // that topic's index in the sorted list. For example, ordinal 2 picks values()[2],
            // whose spinner position is wherever that topic sorts by name. It must be a valid
            // ordinal, because indexing values() throws otherwise.
            int selectedOption = getArguments().getInt("CONTACT_US_SELECTED_TOPIC", ContactUsTopic.FEEDBACK.ordinal());
            ContactUsTopic option = ContactUsTopic.values()[selectedOption];
            topicSpinner.setSelection(topics.indexOf(option));
        } else {
            topicSpinner.setSelection(topics.indexOf(ContactUsTopic.FEEDBACK));
        }
        commentsField = rootView.findViewById(R.id.contact_us_comments);
        rootView.findViewById(R.id.contact_us_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });

        // The log upload starts every time the view is created, whether or not feedback is sent
        // later.
        LogUploadService.startUpload(BaseApplication.getAppContext(), null, false);

        return rootView;
    }

    @Override
    public void initViews() {

    }

    /**
     * Submits the user feedback
     */
    private void submitFeedback() {
        if(submitting) {
            // avoid duplicate submissions
            return;
        }
        // Set before validation and reset either right below on a blank comment or in the dialog's
        // OK handler.
        submitting = true;
        AppNavigator.getInstance().hideKeyboard();

        String comment = commentsField.getText().toString();

        if (AppUtils.isBlankString(comment)) {
            AppNavigator.getInstance().showDialog(R.string.error, R.string.contact_us_err_empty_comment);
            commentsField.requestFocus();
            submitting = false;
            return;
        }

        // The topic sent is the selected spinner item's toString, not an ordinal.
        ContactUsCommTask commTask = new ContactUsCommTask(topicSpinner.getSelectedItem().toString(), comment);
        CommunicationService.getInstance().enqueue(commTask);

        // The confirmation appears right after enqueueing, without waiting for the task's result.
        AppNavigator.getInstance().showDialogWithButton(R.string.contact_us_feedback_submitted_title,
                R.string.contact_us_feedback_submitted_msg,
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        submitting = false;
                        // Going back is skipped when the fragment is being removed, is detached,
                        // or is not added, since the dialog can outlive it.
                        if (!isRemoving() && !isDetached() && isAdded()) {
                            AppNavigator.getInstance().goBack();
                        }
                    }
                });

    }
}
