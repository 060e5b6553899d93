/*
 * Offers two ways to get requested SafetyCam videos: the computer option emails a link, and the
 * mobile option opens the SafetyCam entry screen in request-video mode. The two option rows act as
 * one choice by unchecking the other radio button, and the continue button acts on whichever is
 * checked. The computer path shows an email dialog prefilled with the current user's address,
 * checks the address on submit, sends the link through a Volley task, then shows a result dialog.
 * The dialog on screen is kept in activeDialog, which onDestroyView dismisses. While the view
 * exists the fragment listens to CommunicationService and returns home if a sync turns SafetyCam
 * off.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.videos.request;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.volleyTasks.SafetyCamVolleyTask;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.ui.fragments.safetycam.manage.SafetyCamEntryFragment;
import com.evvivan.smartfleet.ui.widget.EditTextWithCustomFont;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

public class SafetyCamRequestedVideoOptionsFragment extends FleetBaseFragment implements ClassCallback, View.OnClickListener
{
    private RadioButton computerRadio;
    private RadioButton mobileRadio;
    /**
     * Holds either the email dialog or the submit result dialog; it is checked before another
     * dialog is shown and dismissed in onDestroyView.
     */
    private AppDialog activeDialog;

    @Override
    public boolean isModal()
    {
        return false;
    }

    @Override
    public String getTrackingName()
    {
        return "SafetyCamRequestedVideoOptionsFragment";
    }

    @Override
    public boolean isBackStackEnabled()
    {
        return false;
    }

    @Override
    public String getCategory()
    {
        return "SafetyCam";
    }

    @Override
    public void initViews()
    {
    }

    @Override
    public void onClass(Class cls)
    {
        // Only sync completions count, and only while this screen is resumed and attached, so a
        // sync that finishes in the background does not navigate away.
        if (SyncCommTask.class.isAssignableFrom(cls) && isResumed() && !isDetached())
        {
            // SafetyCam was turned off by the latest sync
            if (!AppSettings.getInstance().getBoolean("SAFETYCAM", false))
            {
                AppNavigator.getInstance().showHomeScreen();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Each radio button sits inside a clickable row, and the row clears the other button by
        // hand, so the two stay mutually exclusive.
        if (v.getId() == R.id.request_videos_computer)
        {
            mobileRadio.setChecked(false);
            computerRadio.setChecked(true);
        }
        else if (v.getId() == R.id.request_videos_mobile)
        {
            computerRadio.setChecked(false);
            mobileRadio.setChecked(true);
        }
        else if (v.getId() == R.id.sc_request_options_continue)
        {
            // When neither option is checked, continue does nothing.
            if (computerRadio.isChecked())
            {
                showEmailDialog();
            }
            else if (mobileRadio.isChecked())
            {
                SafetyCamEntryFragment entryFragment = new SafetyCamEntryFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("SAFETY_CAM_REQUEST_VIDEO_FLOW", true);
                entryFragment.setArguments(bundle);
                AppNavigator.getInstance().pushFragment(entryFragment);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_sc_request_video_options, container, false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Dismissing here keeps a dialog from outliving its view; the field is cleared only when a
        // dialog was actually showing.
        if (activeDialog != null && activeDialog.isShowing())
        {
            activeDialog.dismiss();
            activeDialog = null;
        }

        AppNavigator.getInstance().cleanUpScreen();

        AppNavigator.getInstance().cancelPendingTasks();

        // Pairs with the addListener in onViewCreated, so onClass stops running once the view is
        // gone.
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        mobileRadio = (RadioButton) view.findViewById(R.id.rb_video_mobile);
        // The string resources hold HTML markup, which Html.fromHtml turns into styled radio
        // labels.
        mobileRadio.setText(Html.fromHtml(BaseApplication.getAppContext().getString(R.string.safetycam_offline_mobile)));
        computerRadio = (RadioButton) view.findViewById(R.id.rb_video_computer);
        computerRadio.setText(Html.fromHtml(BaseApplication.getAppContext().getString(R.string.safetycam_offline_computer)));

        view.findViewById(R.id.request_videos_computer).setOnClickListener(this);
        view.findViewById(R.id.request_videos_mobile).setOnClickListener(this);
        view.findViewById(R.id.sc_request_options_continue).setOnClickListener(this);

        // Registered here and removed in onDestroyView, so sync callbacks arrive only while the
        // view exists.
        CommunicationService.getInstance().addListener(this);
    }

    @Override
    protected String getScreenTitle()
    {
        return getString(R.string.home_item_title_safetycam);
    }

    private void sendVideoLinkEmail(String email)
    {
        // Without a network a toast is shown and neither the progress dialog nor the request
        // starts.
        if (!NetworkUtils.isNetworkAvailable())
        {
            Toast.makeText(getContext(), getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
            return;
        }

        // Both callbacks below hide this progress dialog before showing the result, so it ends
        // whichever way the request goes.
        AppNavigator.getInstance().showProgressDialog(R.string.safetycam_sending_utility);

        SafetyCamVolleyTask volleyTask = new SafetyCamVolleyTask();
        volleyTask.emailDesktopAppLink(UserManager.getCurrentUser().userId, email, new VolleyCallback()
        {
            @Override
            public void onError(VolleyError error)
            {
                AppNavigator.getInstance().hideProgressDialog();
                showSubmitResult(false);
            }

            @Override
            public void onResponse(Object response)
            {
                AppNavigator.getInstance().hideProgressDialog();
                showSubmitResult(true);
            }
        });
    }

    private boolean validateEmail(EditTextWithCustomFont email)
    {
        String emailAddr = "";
        if (email.getText() != null)
        {
            emailAddr = email.getText().toString().trim();
        }
        if (AppUtils.isBlankString(emailAddr))
        {
            FileLogger.info("SafetyCamRequestedVideo", "email cannot be empty");
            email.setError(BaseApplication.getAppContext().getString(R.string.admin_reward_add_card_empty_email));
            email.requestFocus();
            return false;
        }
        else if (!Patterns.EMAIL_ADDRESS.matcher(emailAddr).matches())
        {
            email.setError(BaseApplication.getAppContext().getString(R.string.admin_reward_add_card_invalid_email));
            email.requestFocus();
            return false;
        }
        return true;
    }

    private void showSubmitResult(boolean success)
    {
        // Volley callbacks can arrive after the fragment has left its activity; with no activity
        // no dialog can be built, so the result is dropped.
        if (getActivity() == null)
        {
            return;
        }
        if (activeDialog != null && activeDialog.isShowing())
        {
            // A dialog still showing is hidden, not dismissed, before activeDialog is replaced
            // with the result dialog.
            activeDialog.hide();
        }
        AppDialog.Builder builder = new AppDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.se_submit_data_dialog, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.ars_err_dialog_img);
        TextViewWithCustomFont message = (TextViewWithCustomFont) view.findViewById(R.id.se_confirmation_text);
        if (success)
        {
            message.setText(R.string.safetycam_success);
            imageView.setImageResource(R.drawable.ars_ic_done);
        }
        else
        {
            message.setText(R.string.safetycam_failed);
            imageView.setImageResource(R.drawable.ars_ic_err);
        }
        // Dialog width is 70% of the screen width
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Width example: a screen 1080 px wide gives a dialog 756 px wide.
        builder.setCustomView(view, new ViewGroup.LayoutParams((int) (metrics.widthPixels * 0.7), (int) (view.getHeight() * 1.2)));
        builder.setTitle(getString(R.string.safety_cam_entry_title));
        // Not cancelable, so the OK button is the only way to close the result.
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        activeDialog = builder.show();
    }

    private void showEmailDialog()
    {
        if (getActivity() == null)
        {
            return;
        }
        // A dialog already on screen blocks opening another, so repeated continue taps never stack
        // email dialogs.
        if (activeDialog != null && activeDialog.isShowing())
        {
            return;
        }
        AppDialog.Builder builder = new AppDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dt_email_dialog, null);
        final EditTextWithCustomFont email = (EditTextWithCustomFont) view.findViewById(R.id.dt_user_email);
        // Touching the field shows the cursor; returning false lets the EditText handle the touch
        // as usual.
        email.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                email.setCursorVisible(true);
                return false;
            }
        });
        // Prefills the user's stored email, or empty text when that is blank.
        email.setText(AppUtils.isBlankString(UserManager.getCurrentUser().email) ? "" : UserManager.getCurrentUser().email);
        TextViewWithCustomFont description = (TextViewWithCustomFont) view.findViewById(R.id.email_dialog_desc);
        description.setText(getString(R.string.safetycam_send_link_descp));
        // The layout's own send button is hidden, because the dialog's Submit button does the
        // sending.
        view.findViewById(R.id.dt_btn_send_mail).setVisibility(View.GONE);
        builder.setView(view);
        builder.setTitle(getString(R.string.safety_cam_entry_title));
        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Sending and dismiss happen only for a valid address; invalid input instead gets
                // the error set by validateEmail.
                if (validateEmail(email))
                {
                    String emailAddr = email.getText().toString().trim();
                    sendVideoLinkEmail(emailAddr);
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        if (activeDialog != null && activeDialog.isShowing())
        {
            activeDialog.dismiss();
        }
        // Stored so a later showEmailDialog, showSubmitResult or onDestroyView can see and close
        // it.
        activeDialog = builder.show();
    }
}
