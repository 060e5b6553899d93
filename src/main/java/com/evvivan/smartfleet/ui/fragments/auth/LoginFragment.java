/*
 * Drives the sign-in screen. A ViewFlipper moves between the four panel indices that
 * applyLoginState defines: customer id, credential login, SSO profile choice and user
 * confirmation. The panel is chosen from the login method, customer id and session state held in
 * UserManager. Clicks all arrive in onClick, which checks the input and queues network tasks on
 * CommunicationService; login results return through handleLoginResponse, which caches a
 * remembered password, may offer biometric enrollment and applies the login state again. Each
 * resume starts a worker thread that waits for EvvivanService and then, on the main thread, shows
 * the login panels, onboarding or the EULA, or starts the session and opens home. A remembered
 * password is kept as role<SEP>method<SEP>secret, which prefillSavedCredentials reads back.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.sendbird.utils.SendbirdManager;
import com.evvivan.smartfleet.EvvivanService;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.LogUploadService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.TileManager;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.auth.ForgotPasswordCommTask;
import com.evvivan.smartfleet.communication.commTasks.auth.LoginCommTask;
import com.evvivan.smartfleet.communication.commTasks.auth.LoginTypeCommTask;
import com.evvivan.smartfleet.communication.commTasks.auth.SSOLoginCommTask;
import com.evvivan.smartfleet.communication.commTasks.pair.CurrentPairingCommTask;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.LoginMethod;
import com.evvivan.smartfleet.utility.PopupHelper;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.handlers.ORAlarmReceiver;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;

import io.github.florent37.shapeofview.shapes.ArcView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

import app.telematics2.ConnectionState;

public class LoginFragment extends FleetBaseFragment implements OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * True while the driver tab is active. It decides which saved credential prefix ("D" or "A")
     * prefillSavedCredentials accepts. While it is false, the login panel forces the EMAIL method
     * whatever method is stored.
     */
    private boolean driverMode;
    /**
     * Holds the panels that applyLoginState switches by child index. onGlobalLayout and
     * restoreLoginLayout also move its bottom margin when the soft keyboard appears or goes away.
     */
    private ViewFlipper modeFlipper;
    /**
     * In the animated first pass, this view and versionView fade from white to black text; the
     * static pass sets black directly.
     */
    private TextView copyrightView;
    private TextView versionView;

    /**
     * Inflated in onCreateView from one of two layouts, depending on showPostAnimation. It is the
     * target of the ConstraintSet transition and the source of the global layout callbacks.
     */
    private ConstraintLayout rootLayout;

    /**
     * Receives the HTML-formatted confirmation message built in the confirm-user branch of
     * applyLoginState.
     */
    private TextView confirmTextView;
    /**
     * Its arc height is animated from 0 to 26 dp in the animated pass, and set straight to 26 dp
     * otherwise.
     */
    private ArcView bgArcView;

    /**
     * Cached copy of the stored login method, written only by refreshLoginMode. submitLogin and
     * showLoginMode read it, so it is stale until the next refresh.
     */
    private LoginMethod loginType = LoginMethod.UNKNOWN;

    /**
     * The two tab views are both click targets and selection indicators; setDriverMode swaps their
     * backgrounds.
     */
    private View adminTabIndicator;
    private View driverTabIndicator;
    /**
     * Customer id entry on the first panel, submitted through the Next button or the IME GO
     * action.
     */
    private EditText customerIdInput;
    /**
     * While true, the main button and the username GO action request a password reset instead of a
     * login.
     */
    private boolean forgotPasswordMode = false;
    /**
     * Keeps the username text while forgot-password mode reuses the field for an email address.
     * showLoginMode puts it back and clears it.
     */
    private CharSequence savedUsername;
    private TextView forgotPasswordView;
    private TextView loginButton;
    private TextView changeCustomerButton;
    private TextView contactUsButton;
    private CheckBox rememberMeCheckBox;
    /**
     * At most one support popup is held here; it is replaced on each open and dismissed in onPause
     * and onDestroyView.
     */
    private PopupWindow contactPopup;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;

    /**
     * Set through setPostAnimation before the view is created. It picks the starting layout and
     * whether the first routing pass animates into the final layout, and the routing pass clears
     * it once that animation is started.
     */
    private boolean showPostAnimation = false;
    /**
     * Set once the user taps a tab, so prefillSavedCredentials stops switching the tab to match
     * the saved user role.
     */
    private boolean tabSelected = false;
    /**
     * The worker started by waitForServicesAndRoute. onResume starts no second one while this one
     * is alive, and the worker clears the field once it has posted its routing step.
     */
    private Thread routingThread;
    /**
     * The single biometric bottom sheet; showBiometricSheet dismisses any earlier one, and onPause
     * closes it.
     */
    private BottomSheetDialog biometricSheet;
    /**
     * The last confirmation dialog opened from the biometric sheet, kept so onPause can dismiss
     * it.
     */
    private AppDialog alertDialog;
    /**
     * Kept so the SSO response handler can read the returned user profiles from the same task.
     */
    private SSOLoginCommTask ssoLoginTask;
    /**
     * Google ID token of a pending SSO login, set by startSsoLogin. While profiles are pending it
     * allows the SSO profile panel, and it is later sent as the password of the GOOGLE login. It
     * is cleared on SSO error and after a profile is chosen.
     */
    private String googleIdToken;
    /**
     * Profiles returned by the SSO login, or null when no profile choice is pending.
     */
    private List ssoProfiles;
    private ListView ssoProfileList;
    private SsoUserListAdapter ssoProfileAdapter;
    /**
     * Reset in onCreate, so the error dialog passed in the arguments is shown once per fragment
     * instance rather than on every recreation of the view.
     */
    private boolean argsHandled = false;

    private void restoreLoginLayout() {
        // show app logo again
        rootLayout.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
        // Undoes what onGlobalLayout does while the keyboard is up: the logo shows again and the
        // flipper's bottom margin goes back to 0.
        ConstraintLayout.LayoutParams mainLayout = (ConstraintLayout.LayoutParams) modeFlipper.getLayoutParams();
        // Set only on a change: new layout params lay the view out again, which calls onGlobalLayout again.
        if (mainLayout.bottomMargin != 0) {
            mainLayout.bottomMargin = 0;
            modeFlipper.setLayoutParams(mainLayout);
        }
    }

    /**
     * Builds a non-cancelable bottom sheet, in enroll form (enroll true) or authenticate form.
     * Callers reach this through postDelayed and network callbacks, so it first returns without
     * showing anything while AppNavigator is busy or the fragment is not resumed and visible, or
     * is being removed or detached.
     */
    private void showBiometricSheet(Context context, boolean enroll) {
        if (AppNavigator.getInstance().isBusy()) {
            // do nothing
        } else if (!isResumed() || !isVisible() || isRemoving() || isDetached()) {
            // do nothing
        } else {

            // Any earlier sheet is closed first, so the field refers to exactly the sheet on
            // screen and onPause can close it.
            if (biometricSheet != null) {
                biometricSheet.dismiss();
                biometricSheet = null;
            }

            biometricSheet = new BottomSheetDialog(context);
            View view;

            // Enroll form: confirm runs the system biometric prompt, and only a success sets
            // APP_LOGIN_BIOMETRIC_ENROLLED. An error, or an unrecognized attempt while the prompt
            // stays open, removes the flag; a later success in the same prompt sets it again.
            if (enroll) {
                view = LayoutInflater.from(context).inflate(R.layout.login_biometric_enroll_bottomsheet, null);

                view.findViewById(R.id.login_biometric_enroll_confirm).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        biometricSheet.dismiss();

                        // When biometrics cannot be used now, confirm only closes the sheet and no
                        // enrolled flag is stored.
                        if (BiometricHelper.getBiometricStatus() != BiometricManager.BIOMETRIC_SUCCESS) {
                            return;
                        }

                        BiometricHelper.authenticate(LoginFragment.this, new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errCode, CharSequence errString) {
                                // Clear saved flag if authentication failed
                                AppPreferences.getInstance().remove("APP_LOGIN_BIOMETRIC_ENROLLED");
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                // Clear saved flag if authentication failed
                                AppPreferences.getInstance().remove("APP_LOGIN_BIOMETRIC_ENROLLED");
                            }

                            @Override
                            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                // store as enrolled user
                                AppPreferences.getInstance().putBoolean("APP_LOGIN_BIOMETRIC_ENROLLED", true);
                            }
                        });
                    }
                });

                // Cancel sets APP_LOGIN_ENABLE_BIOMETRIC to false. handleLoginResponse checks that
                // flag before offering enrollment, so the offer stops appearing after later
                // logins.
                view.findViewById(R.id.login_biometric_enroll_cancel).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        biometricSheet.dismiss();

                        // mark biometric login disabled
                        AppPreferences.getInstance().putBoolean("APP_LOGIN_ENABLE_BIOMETRIC", false);
                        AppPreferences.getInstance().remove("APP_LOGIN_BIOMETRIC_ENROLLED");
                    }
                });
            } else {
                // Authenticate form, opened by prefillSavedCredentials after it refills a
                // remembered password for an enrolled user.
                view = LayoutInflater.from(context).inflate(R.layout.login_biometric_authenticate_bottomsheet, null);

                TextView unknownUserView = view.findViewById(R.id.login_biometric_auth_unknown_user);

                // Formats the current user's full name into the "not you" label, so a current user
                // must exist when this form is built.
                unknownUserView.setText(String.format(BaseApplication
                                                 .getAppContext()
                                                 .getString(R.string.login_biometric_auth_unknown_user),
                                         UserManager.getCurrentUser().getFullName()));

                view.findViewById(R.id.login_biometric_auth_fingerprint).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If biometrics became unusable since enrollment, the remembered password
                        // and the enrolled flag are dropped and the field is emptied, leaving a
                        // manual login.
                        if (BiometricHelper.getBiometricStatus() != BiometricManager.BIOMETRIC_SUCCESS) {
                            // clear all stored details and open normal login mode
                            UserManager.setUserPassword(null);
                            AppPreferences.getInstance().remove("APP_LOGIN_BIOMETRIC_ENROLLED");
                            biometricSheet.dismiss();
                            // clear saved password
                            if (passwordLayout.getEditText() != null) {
                                passwordLayout.getEditText().setText(null);
                            }

                            return;
                        }

                        // A successful scan calls submitLogin with the password already refilled
                        // in the field, so the scan takes the place of typing. Errors and failed
                        // attempts are only logged, and the sheet stays open.
                        BiometricHelper.authenticate(LoginFragment.this, new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errCode, CharSequence errString) {
                                FileLogger.error("", "");
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                FileLogger.error("", "");
                            }

                            @Override
                            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                biometricSheet.dismiss();

                                // do normal login
                                submitLogin();
                            }
                        });
                    }
                });

                // Cancel asks for confirmation first. Yes unchecks remember-me and empties the
                // field, but the stored password stays until the next successful login, which
                // drops it because remember-me is now unchecked.
                view.findViewById(R.id.login_biometric_auth_cancel).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppDialog.Builder builder = new AppDialog.Builder(view.getContext());
                        builder.setCancelable(true)
                                .setTitle(R.string.login_biometric_cancel_title)
                                .setMessage(R.string.login_biometric_cancel_desc)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        biometricSheet.dismiss();

                                        // auto uncheck checkbox
                                        rememberMeCheckBox.setChecked(false);
                                        // clear saved password
                                        if (passwordLayout.getEditText() != null) {
                                            passwordLayout.getEditText().setText(null);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        // The built dialog is kept in alertDialog so onPause can close it if the
                        // fragment pauses while it is open.
                        alertDialog = builder.build();
                    }
                });

                // For a different person: yes clears the enrolled flag, stored password, username
                // and the user-info-downloaded flag, then refreshes, so the form comes back empty.
                view.findViewById(R.id.login_biometric_auth_unknown_user).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppDialog.Builder builder = new AppDialog.Builder(view.getContext());
                        builder.setCancelable(true)
                                .setTitle(R.string.login_biometric_auth_unknown_user_title)
                                .setMessage(R.string.login_biometric_auth_unknown_user_confirm_msg)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        biometricSheet.dismiss();

                                        // disable biometric and clear other stuff
                                        AppPreferences.getInstance().putBoolean("APP_LOGIN_BIOMETRIC_ENROLLED", false);
                                        UserManager.setUserPassword(null);
                                        UserManager.setUserName(null);
                                        UserManager.setUserInfoDownloaded(false);

                                        dialog.dismiss();
                                        refreshLoginMode();
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        alertDialog = builder.build();
                    }
                });
            }

            // The sheet cannot be closed with back or an outside touch; only its buttons close it.
            biometricSheet.setContentView(view);
            biometricSheet.setCancelable(false);
            biometricSheet.setCanceledOnTouchOutside(false);
            // After showing, the sheet reaches its Material container by the design_bottom_sheet
            // id. A transparent background lets the inflated layout show its own shape, 4 dp side
            // margins are set, and the sheet is held expanded, not collapsible, hideable or
            // draggable.
            biometricSheet.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);

                    // If the container is not found, the sheet keeps the default Material styling
                    // and behaviour.
                    if (bottomSheet == null) {
                        return;
                    }

                    bottomSheet.setBackgroundColor(Color.TRANSPARENT);

                    // customize bottomsheet layout
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                    layoutParams.setMargins(PopupHelper.dpToPx(4), 0, PopupHelper.dpToPx(4), 0);
                    bottomSheet.setLayoutParams(layoutParams);
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                    BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true);
                    BottomSheetBehavior.from(bottomSheet).setHideable(false);
                    BottomSheetBehavior.from(bottomSheet).setDraggable(false);
                }
            });
            biometricSheet.show();
        }
    }

    /**
     * Replaces any open popup with a support window offering email and phone contact. Both actions
     * dismiss the popup before starting, and any exception they throw is logged rather than
     * thrown.
     */
    private void showSupportPopup() {
        if (contactPopup != null) {
            contactPopup.dismiss();
            contactPopup = null;
        }

        contactPopup = new PopupWindow();

        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.login_support_window, null, false);

        TextView email = layout.findViewById(R.id.login_contact_us_email);
        TextView phone = layout.findViewById(R.id.login_contact_us_phone);

        email.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    contactPopup.dismiss();
                    AppUtils.sendEmail(new String[]{"support@helpdesk.example"}, null, null, null, null);
                } catch (Exception e) {
                    FileLogger.logException("LoginFragment", "Contact support via mail failed.", e);
                }
            }
        });

        phone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    contactPopup.dismiss();
                    AppUtils.dialNumber("5550100123");
                } catch (Exception e) {
                    FileLogger.logException("LoginFragment", "Contact support via call failed.", e);
                }
            }
        });

        View close = layout.findViewById(R.id.login_contact_us_close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                contactPopup.dismiss();
                contactPopup = null;
            }
        });

        contactPopup.setContentView(layout);
        // Content wraps in both directions; focusable and outside-touchable let a tap outside
        // close the popup.
        contactPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contactPopup.setOutsideTouchable(true);
        contactPopup.setFocusable(true);
        contactPopup.setClippingEnabled(false);
        contactPopup.setTouchable(true);
        // A background drawable is set together with outside-touchable, which PopupWindow needs
        // for outside touches to dismiss it.
        contactPopup.setBackgroundDrawable(new ColorDrawable());
        contactPopup.setElevation(PopupHelper.dpToPx(100));
        // Shown centred on the screen and moved 180 dp down, with a 100 dp elevation so it sits
        // above the login card.
        contactPopup.showAtLocation(contactUsButton, android.view.Gravity.CENTER, 0, PopupHelper.dpToPx(180));

        // Dimming is added after showAtLocation because only then is the content attached to a
        // popup window whose root layout params are WindowManager.LayoutParams. FLAG_DIM_BEHIND
        // with 0.6 darkens the screen behind it, and a failure here is only logged.
        try {
            View container = contactPopup.getContentView().getRootView();
            if (container != null) {
                WindowManager wm = (WindowManager) BaseApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
                p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                p.dimAmount = 0.6f;
                if (wm != null) {
                    wm.updateViewLayout(container, p);
                }
            }
        } catch (Exception e) {
            FileLogger.logException("LoginFragment", "Error in dimming screen.", e);
        }
    }

    // dev menu
    private void showHiddenSettings(Activity activity) {

        // Developer dialog with three tools: a server environment picker, a debug log upload and a
        // full data reset. It returns at once without an activity.
        if (activity == null) {
            return;
        }

        View view = activity.getLayoutInflater().inflate(R.layout.popup_url_settings, null, false);

        // initialize the Spinner to bring the list
        Spinner spinner = view.findViewById(R.id.login_settings_baseURL);
        // The spinner offers five fixed environment names, and starts on the stored
        // APP_SERVER_ENVIRONMENT (default PROD).
        final ArrayList<String> environments = new ArrayList<>();

        environments.add("PROD");
        environments.add("STAGING");
        environments.add("LOAD_TEST");
        environments.add("MARS");
        environments.add("VENUS");

        ArrayAdapter<String> envAdapter = new ArrayAdapter<>(activity, R.layout.spinner_text, environments);
        spinner.setAdapter(envAdapter);
        spinner.setSelection(environments.indexOf(AppPreferences.getInstance()
                                                          .getString("APP_SERVER_ENVIRONMENT", "PROD")), false);
        // Choosing an item removes LAST_PROFILE_SYNC_TIME at once, but the environment itself is
        // only saved when OK is pressed.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                spinner.setSelection(i);
                AppPreferences.getInstance().remove("LAST_PROFILE_SYNC_TIME");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        AppDialog.Builder builder = new AppDialog.Builder(getActivity());
        builder.setCancelable(true).setTitleText(getString(R.string.hidden_settings_title)).setView(view);
        // OK clears both fields. Only when the chosen environment differs from the stored one does
        // it clear the session with clearSessionData(false), save the new name and refresh the
        // login panels. SendbirdManager.init runs in either case.
        builder.setPositiveButtonText(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // clear saved password
                if (passwordLayout.getEditText() != null) {
                    passwordLayout.getEditText().setText(null);
                }

                // clear saved username
                if (usernameLayout.getEditText() != null) {
                    usernameLayout.getEditText().setText(null);
                    usernameLayout.getEditText().requestFocus();
                }

                // Example: stored PROD and STAGING chosen gives refreshLogin true, a cleared
                // session, a toast and the customer id panel; choosing PROD again only clears the
                // fields.
                boolean refreshLogin = false;
                String type = environments.get(spinner.getSelectedItemPosition());

                if (type.equals(AppPreferences.getInstance()
                                        .getString("APP_SERVER_ENVIRONMENT", "PROD")) == false) {
                    refreshLogin = true;
                    // clear current session
                    UserManager.clearSessionData(false);
                    AppPreferences.getInstance().putString("APP_SERVER_ENVIRONMENT", type);
                }

                SendbirdManager.init();

                dialog.cancel();

                if (refreshLogin) {
                    AppNavigator.getInstance().showToast(R.string.login_data_cleared);
                    refreshLoginMode();
                }
            }
        });

        builder.setNegativeButtonText(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Built before the upload and reset listeners are attached, because both close this
        // dialog.
        final AppDialog hiddenDialog = builder.build();

        // Upload clears the fields, closes the dialog and hands log upload to LogUploadService.
        View uploadLog = view.findViewById(R.id.login_settings_upload_debug);
        uploadLog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear saved password
                if (passwordLayout.getEditText() != null) {
                    passwordLayout.getEditText().setText(null);
                }

                // clear saved username
                if (usernameLayout.getEditText() != null) {
                    usernameLayout.getEditText().setText(null);
                    usernameLayout.getEditText().requestFocus();
                }

                hiddenDialog.dismiss();
                LogUploadService.startUpload(BaseApplication.getAppContext(), null, true);
            }
        });

        // Reset calls clearSessionData(true), a different argument from the environment change,
        // then refreshes so the panels follow the cleared state.
        View clear = view.findViewById(R.id.login_settings_reset);
        clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserManager.clearSessionData(true);

                hiddenDialog.dismiss();

                refreshLoginMode();
            }
        });
    }

    /**
     * Reads the stored login method (UNKNOWN when none), caches it in loginType and re-applies the
     * panels. Most flows go through here so loginType keeps up with UserManager; the login
     * response paths instead pass their own mode to applyLoginState.
     */
    private void refreshLoginMode() {
        LoginMethod mode = UserManager.getLoginMode(LoginMethod.UNKNOWN);
        loginType = mode;
        applyLoginState(mode);
    }

    /**
     * The four index constants must follow the child order of the flipper in the layout, since
     * setDisplayedChild uses them directly.
     */
    private void applyLoginState(LoginMethod mode) {
        final int customerIdView = 0;
        final int loginView = 1;
        final int ssoProfileView = 2;
        final int confirmUserView = 3;

        // Start with customerId check
        int toLoad = customerIdView;

        // The SSO profile panel needs all three: mode GOOGLE, a non-empty profile list and a
        // token. An empty list falls through to the checks below.
        if (mode == LoginMethod.GOOGLE && ssoProfiles != null && !ssoProfiles.isEmpty()
                && AppUtils.isBlankString(googleIdToken) == false) {
            toLoad = ssoProfileView;
        } else if (mode != LoginMethod.UNKNOWN
                && !AppUtils.isBlankString(UserManager.getLoginCustomerId(null))
                && TextUtils.isDigitsOnly(UserManager.getLoginCustomerId(null))) {
            // Any known method with a stored all-digit customer id leads to the login panel, or to
            // the confirm panel while the session is valid but not yet confirmed. Example: "1234"
            // passes, while "12a4" or a blank id stays on the customer id panel.
            if (UserManager.hasValidSession() && UserManager.isUserConfirmed() == false) {
                toLoad = confirmUserView;
            } else {
                toLoad = loginView;
            }
        }

        switch (toLoad) {
            case customerIdView:
                // The child is changed only when it differs, so re-applying the same state does
                // not replay the slide animations.
                if (modeFlipper.getDisplayedChild() != customerIdView) {
                    modeFlipper.setDisplayedChild(customerIdView);
                }
                // The field is refilled from the stored id ("" when none), and the SSO buttons are
                // shown unless the first animated pass is still pending.
                customerIdInput.setText(UserManager.getLoginCustomerId(""));
                customerIdInput.requestFocus();
                if (!showPostAnimation) {
                    rootLayout.findViewById(R.id.sso_container).setVisibility(View.VISIBLE);
                }

                // Check if mdm customer id has already been set from lim or cached locally.
                if (mode == LoginMethod.UNKNOWN && AppUtils.isBlankString(UserManager.getLoginCustomerId(null)) && !AppUtils.isBlankString(UserManager.getMdmCustomerId(null))) {
                    // With no method and no stored id but an MDM customer id, that id is filled in
                    // and checked at once. On success validateCustomerId stores it, so the next
                    // pass reaches the login panel instead of repeating this.
                    customerIdInput.setText(UserManager.getMdmCustomerId(null));
                    validateCustomerId();
                }
                break;
            case loginView:
                if (modeFlipper.getDisplayedChild() != loginView) {
                    modeFlipper.setDisplayedChild(loginView);
                }

                // The admin tab always uses email login, whatever method the customer uses.
                if (!driverMode) {
                    mode = LoginMethod.EMAIL;
                }

                // Email-style methods use a 200-character email username, refilled from the stored
                // username 50 ms later, and a masked password of up to 100 characters.
                if (mode == LoginMethod.EMAIL || mode == LoginMethod.EVVIVAN_SSO || mode == LoginMethod.GOOGLE) {
                    usernameLayout.setEnabled(true);
                    usernameLayout.setHint(BaseApplication.getAppContext().getString(R.string.login_username_hint));

                    passwordLayout.setHint(BaseApplication.getAppContext().getString(R.string.login_pwd_hint));

                    if (usernameLayout.getEditText() != null) {
                        // Post delay the call to reset input type
                        usernameLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                usernameLayout.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
                                usernameLayout.getEditText()
                                        .setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                                usernameLayout.getEditText().setText(UserManager.getUserName(null));
                            }
                        }, 50);
                    }

                    if (passwordLayout.getEditText() != null) {
                        passwordLayout.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                        passwordLayout.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    }
                    // Forgot-password is offered only for these email-style methods; the other
                    // branch hides it.
                    forgotPasswordView.setVisibility(View.VISIBLE);
                } else {
                    // For PIN, phone and employee-id methods, the disabled username field shows
                    // the customer id and the password field takes the secret. Limits are 6 digits
                    // for PIN, 15 digits for phone and 20 masked characters for employee id.
                    usernameLayout.setHint(BaseApplication.getAppContext().getString(R.string.login_customer_hint));
                    usernameLayout.setEnabled(false);

                    if (usernameLayout.getEditText() != null) {
                        usernameLayout.getEditText().setText(UserManager.getLoginCustomerId(""));
                    }

                    forgotPasswordView.setVisibility(View.GONE);

                    final TextView passwordField = passwordLayout.getEditText();
                    if (mode == LoginMethod.PIN) {
                        passwordLayout.setHint(BaseApplication.getAppContext().getString(R.string.login_pin_hint));

                        if (passwordField != null) {
                            passwordField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            passwordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                        }
                    } else if (mode == LoginMethod.PHONE_NUMBER) {
                        passwordLayout.setHint(BaseApplication.getAppContext().getString(R.string.login_phone_hint));

                        if (passwordField != null) {
                            passwordField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            passwordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                        }
                    } else if (mode == LoginMethod.EMPLOYEE_ID) {
                        passwordLayout.setHint(BaseApplication.getAppContext().getString(R.string.login_employee_hint));

                        if (passwordField != null) {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                        }
                    }
                }

                // switchMode true lets prefill move the tab to the saved user's role. That
                // re-enters refreshLoginMode, but on the inner pass the tab already matches the
                // role, so it does not switch again.
                prefillSavedCredentials(mode, true);

                if (!showPostAnimation) {
                    rootLayout.findViewById(R.id.sso_container).setVisibility(View.VISIBLE);
                }
                break;
            case ssoProfileView:
                if (modeFlipper.getDisplayedChild() != ssoProfileView) {
                    modeFlipper.setDisplayedChild(ssoProfileView);
                }

                // A fresh adapter is built from ssoProfiles each time, and the first row is
                // checked so Continue always has a selection.
                ssoProfileAdapter = new SsoUserListAdapter(ssoProfiles);
                ssoProfileList.setAdapter(ssoProfileAdapter);
                ssoProfileList.setItemChecked(0, true);
                rootLayout.findViewById(R.id.sso_container).setVisibility(View.GONE);
                break;
            case confirmUserView:
                if (modeFlipper.getDisplayedChild() != confirmUserView) {
                    modeFlipper.setDisplayedChild(confirmUserView);
                }

                // The message gets the full name, the user type label ("User" when the type id is
                // unknown) and the email, or the customer id when the email is blank.
                // Html.fromHtml lets the string resource carry markup.
                String fullName = UserManager.getCurrentUser().getFullName();

                String email = UserManager.getCurrentUser().email;
                if (AppUtils.isBlankString(email)) {
                    email = UserManager.getLoginCustomerId("");
                }
                UserType userType = UserType.fromId(UserManager.getCurrentUser().userType);
                String type = userType != null ? BaseApplication.getAppContext()
                        .getString(userType.getTextResId()) : "User";

                String msg = String.format(BaseApplication.getAppContext().getString(R.string.login_confirm_user_msg), fullName, type, email);
                confirmTextView.setText(Html.fromHtml(msg));

                rootLayout.findViewById(R.id.sso_container).setVisibility(View.GONE);
                break;
        }
    }

    private void submitLogin() {

        //Check for customer id
        if (AppUtils.isBlankString(UserManager.getLoginCustomerId(null)) || !TextUtils.isDigitsOnly(UserManager.getLoginCustomerId(null))) {
            // The stored customer id is checked again because startLogin parses it as an int. If
            // it is invalid, refreshLoginMode brings back the customer id panel.
            AppNavigator.getInstance().showErrorWithIcon(R.string.login_err_invalid_customerId, AppNavigator.errorIcon);

            refreshLoginMode();
            return;
        }

        // The username is trimmed and the password is not, so spaces inside or around a password
        // are sent as typed.
        String enteredUsername = "";
        if (usernameLayout.getEditText() != null) {
            enteredUsername = usernameLayout.getEditText().getText().toString().trim();
        }

        // One fixed username and password pair opens the hidden settings dialog instead of logging
        // in.
        String enteredPwd = "";
        if (passwordLayout.getEditText() != null) {
            enteredPwd = passwordLayout.getEditText().getText().toString();
        }

        // Hidden developer settings
        if ("29842".equals(enteredUsername) && "29842".equals(enteredPwd)) {
            // show hidden settings dialog
            showHiddenSettings(getActivity());
            return;
        }

        // Validate User details
        if (loginType == LoginMethod.EMAIL || loginType == LoginMethod.EVVIVAN_SSO || loginType == LoginMethod.GOOGLE || !driverMode) {
            // Email-style methods, and every admin-tab login, need both a username and a password.
            // A missing username also empties the password field.
            if (AppUtils.isBlankString(enteredUsername)) {
                AppNavigator.getInstance().showErrorMessage(R.string.login_err_missing_email);

                if (passwordLayout.getEditText() != null) {
                    passwordLayout.getEditText().setText(null);
                }
                return;
            }

            if (AppUtils.isBlankString(enteredPwd)) {
                AppNavigator.getInstance().showErrorMessage(R.string.login_err_missing_pwd);
                return;
            }
        }

        // Any other method with an empty secret gets a message naming that method, for example the
        // PIN message in PIN mode.
        if (AppUtils.isBlankString(enteredPwd)) {
            switch (loginType) {
                case EMAIL:
                case EVVIVAN_SSO:
                case GOOGLE:
                    AppNavigator.getInstance().showErrorMessage(R.string.login_err_missing_pwd);
                    break;
                case PIN:
                    AppNavigator.getInstance().showErrorMessage(R.string.login_err_missing_pin);
                    break;
                case EMPLOYEE_ID:
                    AppNavigator.getInstance().showErrorMessage(R.string.login_err_missing_employee);
                    break;
                case PHONE_NUMBER:
                    AppNavigator.getInstance().showErrorMessage(R.string.login_err_missing_phone);
                    break;
            }
            return;
        }

        // A driver PIN must be 4 to 6 digits: "4321" and "654321" pass, while "123", "1234567" or
        // "12a4" get the wrong-credential message without a request.
        boolean isPinMode = loginType == LoginMethod.PIN && driverMode;
        if (isPinMode && (enteredPwd.length() < 4 || enteredPwd.length() > 6 || !TextUtils.isDigitsOnly(enteredPwd))) {
            AppNavigator.getInstance().showErrorMessage(R.string.login_err_wrong_credential);
            return;
        }

        // Method sent to the server: EMAIL for the admin tab and for driver SSO or GOOGLE, the
        // stored method otherwise. Example: a driver with PIN sends PIN, and a driver whose stored
        // method is GOOGLE sends EMAIL.
        LoginMethod mode = driverMode
                ? loginType == LoginMethod.EVVIVAN_SSO || loginType == LoginMethod.GOOGLE
                ? LoginMethod.EMAIL
                : loginType
                : LoginMethod.EMAIL;
        startLogin(mode, Integer.parseInt(UserManager.getLoginCustomerId("")), enteredUsername, enteredPwd);
    }

    private void startLogin(LoginMethod mode, int customerId, String enteredUsername, String enteredPwd) {
        // Check for network availability
        if (!NetworkUtils.isNetworkAvailable()) {
            // Without a network, it returns before touching the confirmed flag or showing
            // progress.
            AppNavigator.getInstance().showErrorWithIcon(R.string.no_network_msg, AppNavigator.errorIcon);
            return;
        }

        // Clearing the confirmed flag means applyLoginState shows the confirm panel once the login
        // produces a valid session.
        UserManager.setUserConfirmed(false);

        // The progress shown here is hidden in every path of handleLoginResponse, which the
        // handler reaches with the same mode.
        AppNavigator.getInstance().showProgress(R.string.login_signing_msg);

        // Send login request
        CommunicationService.getInstance()
                .enqueue(new LoginCommTask(customerId,
                        enteredUsername,
                        enteredPwd,
                        mode,
                        new CommunicationHandler() {
                            @Override
                            public void handleMessage(Message msg) {
                                handleLoginResponse(mode, msg);
                            }
                        }));
    }

    private void startSsoLogin(LoginMethod mode, String email, String idToken) {
        // Check for network availability
        if (!NetworkUtils.isNetworkAvailable()) {
            AppNavigator.getInstance().showErrorWithIcon(R.string.no_network_msg, AppNavigator.errorIcon);
            return;
        }

        // As in startLogin, the confirmed flag is cleared before the request so a resulting
        // session lands on the confirm panel.
        UserManager.setUserConfirmed(false);

        AppNavigator.getInstance().showProgress(R.string.login_signing_msg);

        // The token is stored before the request, because the profile panel and the later profile
        // login both read it.
        googleIdToken = idToken;

        // Send sso login request
        ssoLoginTask = new SSOLoginCommTask(email, idToken, new CommunicationHandler() {
            // The handler reads the profile list from the saved task, since the message result
            // alone is not used for that.
            @Override
            public void handleMessage(Message msg) {

                // Once the fragment is detached the response is ignored, so no view of a dead
                // fragment is touched.
                if (getActivity() == null) {
                    return;
                }

                switch (msg.what) {
                    case 0:
                        // error response
                        googleIdToken = null;
                        // On error the token is dropped, and the panels are refreshed when the
                        // dialog is closed with OK.
                        AppNavigator.getInstance().hideProgress();
                        AppNavigator.getInstance().showDialog(
                                R.string.error,
                                R.string.login_google_auth_error,
                                R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        refreshLoginMode();
                                    }
                                });
                        FileLogger.error("LoginFragment", "Error during sso login api.");
                        break;
                    case 1:
                        // success response
                        ssoProfiles = ssoLoginTask.getUserProfiles();
                        // With no profile list, the message is treated as a normal login response.
                        // With a list, progress is hidden and applyLoginState(mode) shows the
                        // profile choice.
                        if (ssoProfiles == null) {
                            handleLoginResponse(mode, msg);
                        } else {
                            AppNavigator.getInstance().hideProgress();
                            applyLoginState(mode);
                        }
                        break;
                }
            }
        });

        CommunicationService.getInstance().enqueue(ssoLoginTask);
    }

    /**
     * Pre-fill login credential only if password remember is enabled.
     */
    private void prefillSavedCredentials(LoginMethod mode, boolean switchMode) {
        // Without a password field nothing is changed. Without a stored user role, the field is
        // emptied and remember-me unchecked.
        if (passwordLayout.getEditText() != null) {
            if (UserManager.getUserRole() != null) {
                // First check if login mode is different from user saved role.
                // If so, correct the mode and then check saved credential
                if (driverMode != (UserManager.getUserRole() == UserType.DRIVER)
                        && !tabSelected
                        && switchMode) {
                    // The tab switches only when the saved role differs from the current tab, the
                    // user has not tapped a tab and the caller allows switching.
                    setDriverMode(UserManager.getUserRole() == UserType.DRIVER);
                }

                String pwdStr = UserManager.getUserPassword();
                if (!AppUtils.isBlankString(pwdStr)) {
                    // Stored format is role<SEP>method<SEP>secret. Any other part count, such as a
                    // secret that itself contains the separator, leaves the field and checkbox as
                    // they are.
                    String[] cred = pwdStr.split("<SEP>");
                    if (cred.length == 3) {
                        if (driverMode && "D".equalsIgnoreCase(cred[0])) {
                            // Driver entries refill only for the same method; an EMAIL entry also
                            // matches GOOGLE and EVVIVAN_SSO because SSO logins are stored under
                            // EMAIL. Example: "D<SEP>PIN<SEP>4321" refills 4321 in PIN mode and is
                            // cleared in PHONE_NUMBER mode.
                            if (mode.name().equalsIgnoreCase(cred[1])
                                    || (((mode == LoginMethod.GOOGLE || mode == LoginMethod.EVVIVAN_SSO)
                                    && LoginMethod.EMAIL.name().equalsIgnoreCase(cred[1])))) {
                                passwordLayout.getEditText().setText(cred[2]);
                                rememberMeCheckBox.setChecked(true);

                                // autofill fingerprint if enabled
                                if (AppPreferences.getInstance().getBoolean("APP_LOGIN_BIOMETRIC_ENROLLED", false)
                                        && BiometricHelper.getBiometricStatus() == BiometricManager.BIOMETRIC_SUCCESS) {
                                    // For an enrolled user with usable biometrics, the
                                    // authenticate sheet is posted 10 ms later, and only while the
                                    // fragment is resumed and attached.
                                    if (isResumed() && !isRemoving() && !isDetached()) {
                                        passwordLayout.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showBiometricSheet(passwordLayout.getContext(), false);
                                            }
                                        }, 10);
                                    }
                                }
                            } else {
                                // login mode changed clear older credential
                                passwordLayout.getEditText().setText(null);
                                rememberMeCheckBox.setChecked(false);
                            }
                        } else if (!driverMode && "A".equalsIgnoreCase(cred[0])) {
                            // Admin entries ("A") refill on the admin tab whatever the method,
                            // since they are stored under EMAIL.
                            passwordLayout.getEditText().setText(cred[2]);
                            rememberMeCheckBox.setChecked(true);

                            // autofill fingerprint if enabled
                            if (AppPreferences.getInstance().getBoolean("APP_LOGIN_BIOMETRIC_ENROLLED", false)
                                    && BiometricHelper.getBiometricStatus() == BiometricManager.BIOMETRIC_SUCCESS) {
                                if (isResumed() && !isRemoving() && !isDetached()) {
                                    passwordLayout.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showBiometricSheet(passwordLayout.getContext(), false);
                                        }
                                    }, 10);
                                }
                            }
                        } else {
                            // A role prefix that does not match the current tab empties the field
                            // and unchecks remember-me.
                            passwordLayout.getEditText().setText(null);
                            rememberMeCheckBox.setChecked(false);
                        }
                    }
                } else {
                    // An empty stored password empties the field but leaves the checkbox as it is.
                    passwordLayout.getEditText().setText(null);
                }
            } else {
                passwordLayout.getEditText().setText(null);
                rememberMeCheckBox.setChecked(false);
            }
        }
    }

    private void handleLoginResponse(final LoginMethod mode, Message msg) {

        // A response that arrives after the fragment has left its activity is dropped without
        // hiding progress.
        if (getActivity() == null) {
            return;
        }

        switch (msg.what) {
            case 0:
                // error response
                // hide progress popup
                AppNavigator.getInstance().hideProgress();
                FileLogger.error("LoginFragment", "Error during login");

                // The code and error text come only from a CommunicationException payload; any
                // other payload leaves code 0, which falls through to the generic message branch.
                String errorCode = null;
                int code = 0;

                if (msg.obj instanceof CommunicationException) {
                    code = ((CommunicationException) msg.obj).errorCode;
                    errorCode = ((CommunicationException) msg.obj).errorMessage;
                }

                // Any GOOGLE failure shows the Google auth dialog whatever the code, and refreshes
                // when it is closed.
                if (mode == LoginMethod.GOOGLE) {
                    AppNavigator.getInstance().showDialog(R.string.error, R.string.login_google_auth_error,
                            R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    refreshLoginMode();
                                }
                            });
                } else if (code == 401) {
                    AppNavigator.getInstance().showErrorMessage(R.string.login_err_wrong_credential);
                } else if (code == 400 && !AppUtils.isBlankString(errorCode)) {
                    // Error text "1017" with code 400 offers two ways out. "Change user" keeps the
                    // customer and empties the password; "change customer" resets the method to
                    // UNKNOWN so the refresh returns to the customer id panel.
                    if ("1017".equals(errorCode)) {
                        // login with new user
                        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                            // Username focus is requested only when the refreshed method is EMAIL,
                            // since other methods show a disabled customer id there.
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();

                                if (passwordLayout.getEditText() != null) {
                                    passwordLayout.getEditText().setText(null);
                                }

                                refreshLoginMode();
                                // focus to user name if login mode is email
                                if (UserManager.getLoginMode(LoginMethod.UNKNOWN) == LoginMethod.EMAIL) {
                                    usernameLayout.requestFocus();
                                }
                            }
                        };
                        DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                                // update the login mode
                                UserManager.setLoginMode(LoginMethod.UNKNOWN);

                                if (passwordLayout.getEditText() != null) {
                                    passwordLayout.getEditText().setText(null);
                                }

                                refreshLoginMode();
                            }
                        };
                        AppNavigator.getInstance()
                                .showChoiceDialog(BaseApplication.getAppContext().getString(R.string.error),
                                        String.format(Locale.US,
                                                BaseApplication.getAppContext()
                                                        .getString(R.string.login_different_customer_mail),
                                                UserManager.getLoginCustomerId("")),
                                        BaseApplication.getAppContext().getString(R.string.login_change_user),
                                        positive,
                                        BaseApplication.getAppContext()
                                                .getString(R.string.login_change_customer),
                                        negative,
                                        false);
                    } else {

                        // Closing the info dialog empties the password and refreshes, so the panel
                        // takes on the method saved just below.
                        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();

                                if (passwordLayout.getEditText() != null) {
                                    passwordLayout.getEditText().setText(null);
                                }

                                refreshLoginMode();
                                // focus to user name if login mode is email
                                if (UserManager.getLoginMode(LoginMethod.UNKNOWN) == LoginMethod.EMAIL) {
                                    usernameLayout.requestFocus();
                                }
                            }
                        };

                        // Texts 1065 to 1068 each store a new login method (EMAIL, PIN,
                        // PHONE_NUMBER, EMPLOYEE_ID) and name it in the dialog. Any other text
                        // leaves the method as it was and shows an empty name.
                        String modeName = "";
                        switch (errorCode) {
                            case "1065":
                                modeName = BaseApplication.getAppContext().getString(R.string.login_username_hint);
                                UserManager.setLoginMode(LoginMethod.EMAIL);
                                break;
                            case "1066":
                                modeName = BaseApplication.getAppContext().getString(R.string.login_pin_hint);
                                UserManager.setLoginMode(LoginMethod.PIN);
                                break;
                            case "1067":
                                modeName = BaseApplication.getAppContext().getString(R.string.login_phone_hint);
                                UserManager.setLoginMode(LoginMethod.PHONE_NUMBER);
                                break;
                            case "1068":
                                modeName = BaseApplication.getAppContext().getString(R.string.login_employee_hint);
                                UserManager.setLoginMode(LoginMethod.EMPLOYEE_ID);
                                break;
                        }

                        AppNavigator.getInstance()
                                .showMessageDialog(BaseApplication.getAppContext().getString(R.string.info),
                                        String.format(BaseApplication.getAppContext()
                                                        .getString(R.string.login_err_mode_changed),
                                                modeName),
                                        BaseApplication.getAppContext().getString(R.string.ok),
                                        onClick);
                    }
                } else {
                    // Any other failure shows the handler's error text, or the generic
                    // unexpected-error text when that is blank.
                    String errorMsg = CommunicationHandler.getErrorMessage(msg);
                    if (AppUtils.isBlankString(errorMsg)) {
                        errorMsg = getString(R.string.unexpected_error_msg);
                    }

                    AppNavigator.getInstance().showErrorText(errorMsg);
                }
                break;
            case 1:
                // user was authenticated successfully
                FileLogger.debug("LoginFragment", "Login Successful");

                //Check for active subscription
                boolean isActive = AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false);

                // Without the subscribed flag in preferences, the login stops on the login panels
                // with an access-denied alert; nothing is logged out here.
                if (!isActive) {
                    AppNavigator.getInstance().hideProgress();
                    refreshLoginMode();
                    AppNavigator.getInstance().showAlert(R.string.login_account_access_denied_title,
                            R.string.login_account_access_denied_text);
                    return;
                }

                // Check if user type is admin or driver. If not, skip login and show message
                if ((UserManager.getUserRole() != UserType.ADMIN) && UserManager.getUserRole() != UserType.WEB_ADMIN && (UserManager.getUserRole() != UserType.DRIVER)
                        && UserManager.getUserRole() != UserType.WORKER) {

                    // Only ADMIN, WEB_ADMIN, DRIVER and WORKER roles continue; any other role is
                    // logged out and shown a message.
                    AppNavigator.getInstance().hideProgress();
                    UserManager.logoutDefault(false, false);
                    refreshLoginMode();

                    AppNavigator.getInstance().showAlert(R.string.info, R.string.login_usertype_access_denied_text);
                    return;
                }

                final boolean shouldOfferBiometric;

                // Remember-me with a non-empty password field stores role<SEP>method<SEP>secret
                // for prefillSavedCredentials. Examples: a driver PIN login with 4321 gives
                // "D<SEP>PIN<SEP>4321", a driver SSO login is stored under EMAIL, and any
                // non-driver role gives "A<SEP>EMAIL<SEP>secret".
                if (rememberMeCheckBox.isChecked() && passwordLayout.getEditText() != null && !AppUtils.isBlankString(passwordLayout.getEditText().getText().toString())) {
                    StringBuilder sb = new StringBuilder();

                    if (UserManager.getUserRole() == UserType.DRIVER) {
                        sb.append("D");

                        // If SSO is used store password against "EMAIL" otherwise use the same type.
                        if (mode == LoginMethod.EVVIVAN_SSO || mode == LoginMethod.GOOGLE) {
                            sb.append("<SEP>").append(LoginMethod.EMAIL.name()).append("<SEP>");
                        } else {
                            sb.append("<SEP>").append(mode.name()).append("<SEP>");
                        }
                    } else {
                        sb.append("");
                        // store login mode as EMAIL as email ids are validated by server.
                        sb.append("A").append("<SEP>").append("EMAIL").append("<SEP>");
                    }

                    sb.append(passwordLayout.getEditText().getText().toString());
                    // cache password
                    UserManager.setUserPassword(sb.toString());
                    // Prevent clearing password during logout.
                    AppPreferences.getInstance().putBoolean("APP_LOGIN_CLEAR_PASSWORD_ON_LOGOUT", false);
                    // This flag is final because both branches below read it, one of them later
                    // from the pairing callback.
                    shouldOfferBiometric = true;
                } else {
                    // clear saved password and remember me state
                    shouldOfferBiometric = false;
                    // Without remember-me the enrolled flag is removed along with the stored
                    // password, so biometric login needs a new enrollment.
                    AppPreferences.getInstance().remove("APP_LOGIN_BIOMETRIC_ENROLLED");
                    UserManager.setUserPassword(null);
                }

                // Drivers with vehicle pairing enabled and a network fetch the current pairing
                // first. Its handler then does the same steps as the else branch, whatever the
                // result message says.
                if (UserManager.getUserRole() == UserType.DRIVER && AppUtils.isVehiclePairingEnabled() && NetworkUtils.isNetworkAvailable()) {
                    CurrentPairingCommTask pairingCommTask = new CurrentPairingCommTask(new CommunicationHandler() {
                        @Override
                        public void handleMessage(Message msg) {
                            AppNavigator.getInstance().hideProgress();

                            UserManager.setUserInfoDownloaded(true);

                            // Enrollment is offered only for a remembered, non-SSO login with
                            // usable biometrics and an active fragment, and while biometrics are
                            // not disabled (default enabled) and not yet enrolled.
                            if (shouldOfferBiometric && BiometricHelper.getBiometricStatus() == BiometricManager.BIOMETRIC_SUCCESS && isResumed() && !isDetached() && !isRemoving()) {
                                if (AppPreferences.getInstance().getBoolean("APP_LOGIN_ENABLE_BIOMETRIC", true) && !AppPreferences.getInstance().getBoolean("APP_LOGIN_BIOMETRIC_ENROLLED", false)) {
                                    // Disable showing biometric screen for sso logins
                                    if (mode != LoginMethod.EVVIVAN_SSO && mode != LoginMethod.GOOGLE) {
                                        // show biometric dialog
                                        showBiometricSheet(getActivity(), true);
                                    }
                                }
                            }
                            // Applying the mode here shows the confirm panel when UserManager
                            // reports a valid, unconfirmed session after the login.
                            applyLoginState(mode);
                        }
                    });
                    CommunicationService.getInstance().enqueue(pairingCommTask);
                } else {
                    AppNavigator.getInstance().hideProgress();

                    UserManager.setUserInfoDownloaded(true);

                    if (shouldOfferBiometric && BiometricHelper.getBiometricStatus() == BiometricManager.BIOMETRIC_SUCCESS && isResumed() && !isDetached() && !isRemoving()) {
                        if (AppPreferences.getInstance().getBoolean("APP_LOGIN_ENABLE_BIOMETRIC", true) && !AppPreferences.getInstance().getBoolean("APP_LOGIN_BIOMETRIC_ENROLLED", false)) {
                            if (mode != LoginMethod.EVVIVAN_SSO && mode != LoginMethod.GOOGLE) {
                                // show biometric dialog
                                showBiometricSheet(getActivity(), true);
                            }
                        }
                    }
                    applyLoginState(mode);
                }
                break;
        }
    }

    private void waitForServicesAndRoute() {
        // The worker checks every 100 ms until EvvivanService.instance exists, and only while the
        // fragment is resumed. If the fragment pauses first, the loop ends without routing and the
        // next onResume starts a new worker.
        routingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isResumed()) {
                    if (EvvivanService.instance == null) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    } else {
                        // Routing is posted to the main thread because it changes views and
                        // navigation. Each branch checks isResumed again, since the fragment may
                        // pause before the post runs.
                        AppNavigator.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {

                                boolean pushedHome = false;

                                // No valid session, or an unconfirmed one, keeps the user on the
                                // login screen. A confirmed session goes to onboarding, home or
                                // the EULA.
                                if (!UserManager.hasValidSession() || !UserManager.isUserConfirmed()) {
                                    if (isResumed()) {

                                        // Animated entry: the post-animation ConstraintSet is
                                        // applied under a 1.2 s AutoTransition. When it starts,
                                        // the arc grows from 0 to 26 dp over 800 ms and the footer
                                        // texts turn from white to black over 100 ms; when it
                                        // ends, the panels are filled by refreshLoginMode.
                                        if (showPostAnimation) {
                                            final LoginFragment loginFragment = LoginFragment.this;
                                            final ConstraintSet newSet = new ConstraintSet();
                                            newSet.clone(loginFragment.getActivity(), R.layout.fragment_login_post_animation);

                                            Transition changeBounds = new AutoTransition();
                                            changeBounds.setDuration(1200);
                                            changeBounds.addListener(new Transition.TransitionListener() {
                                                @Override
                                                public void onTransitionStart(Transition transition) {
                                                    AnimatorSet set = new AnimatorSet();
                                                    // Changing arc height
                                                    set.play(ObjectAnimator.ofFloat(bgArcView, "ArcHeightDp",
                                                              0f, 26f).setDuration(800))
                                                            .with(ObjectAnimator.ofObject(copyrightView,
                                                                      "textColor",
                                                                      new ArgbEvaluator(),
                                                                      Color.WHITE, Color.BLACK)
                                                                          .setDuration(100))
                                                            .with(ObjectAnimator.ofObject(versionView,
                                                                      "textColor",
                                                                      new ArgbEvaluator(),
                                                                      Color.WHITE, Color.BLACK)
                                                                          .setDuration(100))
                                                            .with(ValueAnimator.ofInt(0, BaseApplication
                                                                    .getAppContext()
                                                                    .getResources()
                                                                    .getDimensionPixelSize(
                                                                            R.dimen.dp320)));
                                                    set.start();
                                                }

                                                @Override
                                                public void onTransitionEnd(Transition transition) {
                                                    refreshLoginMode();
                                                }

                                                @Override
                                                public void onTransitionCancel(Transition transition) {

                                                }

                                                @Override
                                                public void onTransitionPause(Transition transition) {

                                                }

                                                @Override
                                                public void onTransitionResume(Transition transition) {

                                                }
                                            });

                                            TransitionManager.beginDelayedTransition(rootLayout, changeBounds);
                                            newSet.applyTo(loginFragment.rootLayout);
                                            // Cleared at once, so later passes, even before the
                                            // transition ends, take the static branch.
                                            showPostAnimation = false;
                                        } else {
                                            // Static entry sets the same end values directly and
                                            // fills the panels without waiting.
                                            bgArcView.setArcHeightDp(26f);
                                            copyrightView.setTextColor(Color.BLACK);
                                            versionView.setTextColor(Color.BLACK);
                                            refreshLoginMode();
                                        }

                                        // When a vehicle must be selected, the pairing status is
                                        // reset to 0 here and on the onboarding and EULA paths.
                                        if (AppUtils.shouldSelectVehicle()) {
                                            // reset vehicle selection
                                            AppPreferences.getInstance().putInt("VEHICLE_PAIRING_STATUS", 0);
                                        }
                                    }
                                } else if (UserManager.hasEulaAccepted()) {
                                    // Check if first setup is required.
                                    if (!UserManager.isFirstSetupDone()) {
                                        if (isResumed()) {

                                            if (AppUtils.shouldSelectVehicle()) {
                                                // reset vehicle selection
                                                AppPreferences.getInstance().putInt("VEHICLE_PAIRING_STATUS", 0);
                                            }

                                            AppNavigator.getInstance().popToRoot();
                                            AppNavigator.getInstance()
                                                    .navigateTo(new UserOnBoardingFragment());
                                        }
                                    } else if (isResumed()) {
                                        // On the home path the reset is skipped while the
                                        // Bluetooth state is SHOW_TIME.
                                        if (AppUtils.shouldSelectVehicle() && BluetoothManager.getInstance(BaseApplication.getAppContext()).getState2() != ConnectionState.SHOW_TIME) {
                                            // reset vehicle selection
                                            AppPreferences.getInstance().putInt("VEHICLE_PAIRING_STATUS", 0);
                                        }

                                        UserManager.startSession(true);

                                        // Check if any fragment has been opened
                                        if (AppNavigator.getInstance().getCurrentScreen() != null) {
                                            // A screen already current means home was opened
                                            // before, so the landing tile is loaded only when none
                                            // was.
                                            pushedHome = true;
                                        }

                                        AppNavigator.getInstance().openHome();

                                        // Load the landing tile only if home screen was launched for the first time
                                        if (!pushedHome) {
                                            TileManager.loadLandingTile();
                                        }
                                    }
                                } else {
                                    if (isResumed()) {

                                        if (AppUtils.shouldSelectVehicle()) {
                                            // reset vehicle selection
                                            AppPreferences.getInstance().putInt("VEHICLE_PAIRING_STATUS", 0);
                                        }

                                        // A valid, confirmed session without an accepted EULA
                                        // clears the stack and opens the EULA screen.
                                        AppNavigator.getInstance().popToRoot();
                                        AppNavigator.getInstance().navigateTo(new EULAFragment(true));
                                    }
                                }
                            }
                        });

                        // Runs on the worker right after posting, before the posted routing may
                        // have run. Clearing routingThread then lets a later onResume start a new
                        // worker.
                        BluetoothManager.getInstance(BaseApplication.getAppContext()).getDataStats();
                        routingThread = null;
                        break;
                    }
                }
            }
        });
        routingThread.start();
    }

    private void validateCustomerId() {
        // Trimmed input must be non-empty and all digits, and a network must be available, before
        // the request. Example: " 0042 " becomes 42 and is stored as "42", so leading zeros are
        // lost.
        String customerStr = customerIdInput.getText().toString().trim();
        if (AppUtils.isBlankString(customerStr)) {
            AppNavigator.getInstance().showErrorMessage(R.string.login_err_missing_customerId);
            return;
        }

        if (!TextUtils.isDigitsOnly(customerStr)) {
            AppNavigator.getInstance().showErrorMessage(R.string.login_err_customerId_text);
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            AppNavigator.getInstance().showErrorWithIcon(R.string.no_network_msg, AppNavigator.errorIcon);
            return;
        }

        final int customerId = Integer.parseInt(customerStr);
        AppNavigator.getInstance().showProgress(R.string.login_validate_customer_msg);

        CommunicationService.getInstance()
                .enqueue(new LoginTypeCommTask(customerId, new CommunicationHandler() {

                    @Override
                    public void handleMessage(Message msg) {
                        if (getActivity() == null) {
                            return;
                        }

                        // Progress is hidden for both results before they are handled.
                        AppNavigator.getInstance().hideProgress();
                        switch (msg.what) {
                            // On success the id is stored and the panels are refreshed with
                            // whatever login method UserManager now holds. showLoginMode then
                            // makes sure the login panel is not left in forgot-password mode.
                            case 1:
                                // success response
                                UserManager.setLoginCustomerId("" + customerId);
                                // refresh login mode
                                refreshLoginMode();

                                showLoginMode();
                                break;
                            case 0:
                                // error response
                                String errorMsg = null;
                                if (msg.obj instanceof CommunicationException) {
                                    errorMsg = ((CommunicationException) msg.obj).errorMessage;
                                }

                                // Error text 1019 shows the invalid-id message and 1017 the
                                // missing-id message; anything else shows the server's text or the
                                // generic one.
                                if ("1019".equals(errorMsg)) {
                                    AppNavigator.getInstance()
                                            .showErrorMessage(R.string.login_err_invalid_customerId);
                                } else if ("1017".equals(errorMsg)) {
                                    AppNavigator.getInstance()
                                            .showErrorMessage(R.string.login_err_missing_customerId);
                                } else {
                                    // Show Error message

                                    String error = CommunicationHandler.getErrorMessage(msg);

                                    if (AppUtils.isBlankString(error)) {
                                        error = BaseApplication.getAppContext()
                                                .getString(R.string.unexpected_error_msg);
                                    }

                                    AppNavigator.getInstance().showErrorText(error);
                                }
                                break;
                        }
                    }
                }));
    }

    private void submitPasswordReset() {

        // The password field is emptied before any check, so leaving reset mode never shows an old
        // password.
        EditText pwdEditText = passwordLayout.getEditText();
        if (pwdEditText != null) {
            // clear saved password
            passwordLayout.getEditText().setText("");
        }

        // get username
        String userName = "";
        if (usernameLayout.getEditText() != null) {
            userName = usernameLayout.getEditText().getText().toString().trim();
        }

        // validate username
        if (AppUtils.isBlankString(userName)) {
            AppNavigator.getInstance().showErrorMessage(R.string.login_err_missing_email);
            return;
        }

        // The username must be a full email address by Patterns.EMAIL_ADDRESS before the reset
        // request is queued.
        if (!Patterns.EMAIL_ADDRESS.matcher(userName).matches()) {
            AppNavigator.getInstance().showErrorMessage(R.string.login_err_invalid_email);
            return;
        }

        // test network
        if (!NetworkUtils.isNetworkAvailable()) {
            AppNavigator.getInstance().showErrorWithIcon(R.string.no_network_msg, AppNavigator.errorIcon);
            return;
        }

        AppNavigator.getInstance().showProgress(R.string.please_wait);

        CommunicationService.getInstance()
                .enqueue(new ForgotPasswordCommTask(userName, new CommunicationHandler() {

                    @Override
                    public void handleMessage(Message msg) {
                        if (getActivity() == null) {
                            return;
                        }

                        AppNavigator.getInstance().hideProgress();

                        switch (msg.what) {
                            case 0:
                                // error response
                                String errorMsg = CommunicationHandler.getErrorMessage(msg);

                                if (!AppUtils.isBlankString(errorMsg)) {
                                    AppNavigator.getInstance().showErrorText(errorMsg);
                                } else {
                                    AppNavigator.getInstance().showErrorMessage(R.string.login_err_pwd_reset);
                                }
                                break;
                            // On success the panel goes back to login mode, and the success text
                            // is shown through the same call used for error messages.
                            case 1:
                                // success response
                                showLoginMode();
                                AppNavigator.getInstance().showErrorMessage(R.string.login_success_pwd_reset);
                                break;
                        }
                    }
                }));
    }

    private void showForgotPasswordMode() {
        // Reuses the login panel for a reset request: remember-me, change-customer and the
        // password field are hidden, and the link and button are relabelled.
        forgotPasswordMode = true;

        rememberMeCheckBox.setVisibility(View.GONE);
        forgotPasswordView.setText(R.string.login_remember_pwd);
        loginButton.setText(R.string.login_forgot_pwd_btn);
        changeCustomerButton.setVisibility(View.GONE);

        EditText input = usernameLayout.getEditText();
        if (input != null) {
            // The current text is put aside in savedUsername; if it is not an email address the
            // field is emptied, so only a valid address is kept for the reset.
            savedUsername = input.getText();

            if (!Patterns.EMAIL_ADDRESS.matcher(savedUsername).matches()) {
                input.setText(null);
            }

            input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // IME GO on the username is handled by the listener in onCreateView, which submits the
            // reset only while this mode is on.
            input.setImeOptions(EditorInfo.IME_ACTION_GO);
            usernameLayout.setHint(R.string.login_forgot_pwd_hint);

            // move focus
            input.requestFocus();
        }

        // hide password field
        passwordLayout.setVisibility(View.GONE);
    }

    private void showLoginMode() {

        // Undoes showForgotPasswordMode and refills any remembered password, with switchMode false
        // so the tab is not changed.
        forgotPasswordMode = false;

        rememberMeCheckBox.setVisibility(View.VISIBLE);
        forgotPasswordView.setText(R.string.login_forgot_pwd);
        loginButton.setText(R.string.login_signin_btn);
        changeCustomerButton.setVisibility(View.VISIBLE);

        if (passwordLayout.getEditText() != null) {
            passwordLayout.getEditText().setText(null);
            prefillSavedCredentials(loginType, false);
        } else {
            passwordLayout.getEditText().setText(null);
            rememberMeCheckBox.setChecked(false);
        }

        // show password
        passwordLayout.setVisibility(View.VISIBLE);

        // Username input styling is skipped for employee id, PIN and phone number modes
        if (loginType == LoginMethod.EMPLOYEE_ID || loginType == LoginMethod.PIN
                || loginType == LoginMethod.PHONE_NUMBER) {
            // These methods keep the customer id in the username field, so the saved username is
            // not put back and savedUsername stays set.
            return;
        }

        EditText input = usernameLayout.getEditText();
        if (input != null) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            usernameLayout.setHint(R.string.login_username_hint);

            // Puts back the text saved on entering forgot-password mode, then drops the copy.
            input.setText(savedUsername);
        }

        savedUsername = null;
    }

    private void setDriverMode(boolean mode) {
        // True when the password field has no transformation method, meaning it is shown in clear
        // text. It is read before the refresh because setting a password input type again masks
        // the field.
        boolean reHideKeyBoard = passwordLayout.getEditText() != null
                && passwordLayout.getEditText().getTransformationMethod() == null;
        // Reset to normal login mode if a change in tab is detected.
        if (driverMode != mode && forgotPasswordMode) {
            // Switching tabs while resetting returns to login mode first, so the panel is not left
            // half in reset state.
            showLoginMode();
        }

        // update view mode
        driverMode = mode;

        if (driverMode) {
            // The selected tab gets a white indicator and the other a light grey one.
            adminTabIndicator.setBackgroundColor(Color.parseColor("#F2F2F2"));
            driverTabIndicator.setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            adminTabIndicator.setBackgroundColor(Color.parseColor("#FFFFFF"));
            driverTabIndicator.setBackgroundColor(Color.parseColor("#F2F2F2"));
        }

        // refresh the mode to update the hints/texts
        refreshLoginMode();

        // keep the password visible if it was visible before the refresh
        if (reHideKeyBoard) {
            passwordLayout.getEditText().setTransformationMethod(null);
        }
    }

    @Override
    public void initViews() {
        // The base fragment's init hook only applies the stored login state.
        refreshLoginMode();
    }

    @Override
    public void loadData() {

    }

    @Override
    public boolean isBackStackEnabled() {
        return false;
    }

    @Override
    public String getScreenTag() {
        return "LoginFragment";
    }

    @Override
    public String getScreenName() {
        return "LOGIN";
    }

    @Override
    public void onClick(View v) {
        // Every click first closes open dialogs and the keyboard, so the action below starts from
        // a clear screen.
        AppNavigator.getInstance().dismissDialogs();
        AppNavigator.getInstance().hideKeyboard();

        if (v.getId() == R.id.login_custid_btn_next) {
            validateCustomerId();
        } else if (v.getId() == R.id.login_main_forgot_pwd) {
            if (!forgotPasswordMode) {
                showForgotPasswordMode();
            } else {
                showLoginMode();
            }
        } else if (v.getId() == R.id.login_main_tab_admin) {
            // tabSelected is set before the switch so prefill keeps the tab the user picked.
            tabSelected = true;
            setDriverMode(false);
        } else if (v.getId() == R.id.login_main_tab_driver) {
            tabSelected = true;
            setDriverMode(true);
        } else if (v.getId() == R.id.login_main_btn_login) {
            // The same button submits a reset or a login, depending on forgotPasswordMode.
            if (forgotPasswordMode) {
                submitPasswordReset();
            } else {
                submitLogin();
            }
        } else if (v.getId() == R.id.login_confirm_ok) {
            // Confirm marks the user confirmed, then goes on to the EULA unless it was accepted or
            // MDM skips it. A skipped EULA gets the current time recorded as its accept time.
            UserManager.setUserConfirmed(true);

            // Check if EULA has been accepted by the user.
            AppNavigator.getInstance().popToRoot();
            if (!UserManager.hasEulaAccepted() && !UserManager.isMdmSkipEula()) {
                AppNavigator.getInstance().popToRoot();
                AppNavigator.getInstance().navigateTo(new EULAFragment(true));
            } else {
                // record eula accept time when it is skipped
                if (!UserManager.hasEulaAccepted() && UserManager.isMdmSkipEula()) {
                    UserManager.setEulaAcceptTime(System.currentTimeMillis());
                }
                // Check if first setup is required.
                if (!UserManager.isFirstSetupDone()) {
                    // After the EULA check, unfinished first setup opens onboarding; otherwise the
                    // session starts.
                    AppNavigator.getInstance().popToRoot();
                    AppNavigator.getInstance().navigateTo(new UserOnBoardingFragment());
                } else {
                    UserManager.startSession(true);

                    // The pairing screen opens when all of these hold: it is not the isAppetize
                    // case, pairing is enabled, the user is a driver, and the pairing type is not
                    // 7 or the user needs no pairing or has a blank phone. Otherwise home opens.
                    if (!AppUtils.isAppetize()
                            && AppUtils.isVehiclePairingEnabled()
                            && UserManager.getUserRole() == UserType.DRIVER
                            && UserManager.getCurrentUser() != null
                            && (AppUtils.getPairingType() != 7 ||
                                    (!UserManager.getCurrentUser().pairingRequired || AppUtils
                                            .isBlankString(UserManager.getCurrentUser()
                                                                   .getPhoneNumber())))) {
                        AppUtils.launchPairingScreen(true);
                    } else {
                        // As in the routing pass, the landing tile is loaded only when no screen
                        // was current before home opened.
                        boolean pushedHome = false;

                        // Check if any fragment has been opened
                        if (AppNavigator.getInstance().getCurrentScreen() != null) {
                            pushedHome = true;
                        }

                        AppNavigator.getInstance().openHome();

                        // Load the landing tile only if home screen was launched for the first time
                        if (!pushedHome) {
                            TileManager.loadLandingTile();
                        }
                    }
                }
            }
        } else if (v.getId() == R.id.login_confirm_back) {
            // log out user
            UserManager.logoutDefault(false, false);
        } else if (v.getId() == R.id.login_main_btn_change_customer) {
            // update the login mode
            UserManager.setLoginMode(LoginMethod.UNKNOWN);
            // Resetting the method to UNKNOWN makes the refresh show the customer id panel.
            refreshLoginMode();
        } else if (v.getId() == R.id.login_google) {
            // Starts Google sign-in through Credential Manager with a cancellation signal, and
            // runs the callbacks on the main executor.
            GetSignInWithGoogleOption signInWithGoogleOption = new GetSignInWithGoogleOption
                    .Builder("YOUR_SERVER_CLIENT_ID")
                    .build();
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(signInWithGoogleOption)
                    .build();

            final CredentialManager manager = CredentialManager.create(requireActivity());
            manager.getCredentialAsync(requireActivity(),
                                  request,
                                  new CancellationSignal(),
                                  ContextCompat.getMainExecutor(requireActivity()),
                                  new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                                      @Override
                                      public void onError(GetCredentialException error) {
                                          FileLogger.logException("LoginFragment", "Error while doing google login", error);
                                          AppNavigator.getInstance()
                                                  .showErrorAlert("Error", error.getLocalizedMessage());
                                      }

                                      @Override
                                      public void onResult(GetCredentialResponse credentialResponse) {
                                          final Credential credential = credentialResponse.getCredential();
                                          // Only a custom credential of the Google ID token type
                                          // is used; any other credential is logged and the
                                          // generic error is shown.
                                          if (credential instanceof CustomCredential
                                                  && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                                  .equals(credential.getType())) {
                                              // Extract the id token to authenticate on the server.
                                              final GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential
                                                      .createFrom(credential.getData());
                                              // The expiry from AppUtils.getTokenExpiry is treated
                                              // as seconds and multiplied by 1000 to compare with
                                              // the millisecond clock. Example: an expiry of 5,000
                                              // s becomes 5,000,000 ms, and the token is used only
                                              // while that is still ahead of now.
                                              long tokenExpireTime = AppUtils.getTokenExpiry(googleIdTokenCredential
                                                                                                     .getIdToken())
                                                      * 1000L;
                                              long currentTime = System.currentTimeMillis();
                                              // Check expiration
                                              if (tokenExpireTime > currentTime) {
                                                  // Call Api
                                                  rootLayout.postDelayed(new Runnable() {
                                                      // The SSO request is posted 200 ms later on the root
                                                      // layout, with the account id as email and the ID
                                                      // token.
                                                      @Override
                                                      public void run() {
                                                          startSsoLogin(LoginMethod.GOOGLE,
                                                                        googleIdTokenCredential
                                                                                .getId(),
                                                                        googleIdTokenCredential
                                                                                .getIdToken());
                                                      }
                                                  }, 200);
                                              } else {
                                                  FileLogger.error("LoginFragment",
                                                                   "Id Token is expired.");
                                                  AppNavigator.getInstance()
                                                          .showErrorNotice(BaseApplication.getAppContext()
                                                                                    .getString(R.string.unexpected_error_msg));
                                              }
                                          } else {
                                              // Catch any unrecognized credential type here.
                                              FileLogger.error("LoginFragment",
                                                               "Received wrong type of credentials." + credential);
                                              AppNavigator.getInstance()
                                                      .showErrorNotice(BaseApplication.getAppContext()
                                                                                .getString(R.string.unexpected_error_msg));
                                          }
                                      }
                                  });

        } else if (v.getId() == R.id.login_main_contact_us) {
            showSupportPopup();
        } else if (v.getId() == R.id.sso_user_confirm_continue) {
            // Continue logs in with the checked profile's user name and the Google token as the
            // password, using customer id -1 and mode GOOGLE.
            SSOLoginCommTask.UserProfile userProfile = ssoProfileAdapter.getItem(ssoProfileList
                                                                                         .getCheckedItemPosition());
            startLogin(LoginMethod.GOOGLE, -1, userProfile.userName, googleIdToken);
            // Profiles and token are dropped once the request is queued, so the response does not
            // show the profile panel again.
            ssoProfiles = null;
            googleIdToken = null;
        } else if (v.getId() == R.id.sso_user_confirm_back) {
            // Back logs out and drops the profiles, so the refresh leaves the profile panel.
            UserManager.logoutDefault(false, false);
            ssoProfiles = null;
            refreshLoginMode();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new instance must show the argument error dialog again, even if an earlier instance
        // already showed it.
        argsHandled = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // adjust the initial layout design
        if (showPostAnimation) {
            // When animating, the view starts from the initial layout and the routing pass moves
            // it to the post-animation layout; otherwise it starts in that final layout.
            rootLayout = (ConstraintLayout) inflater.inflate(R.layout.fragment_login, container, false);
        } else {
            rootLayout = (ConstraintLayout) inflater.inflate(R.layout.fragment_login_post_animation, container, false);
        }

        AppPreferences appPreferencesInstance = AppPreferences.getInstance();
        StringUtils2.applyFlags(getActivity(), 2);
        StringUtils2.applyFlags(getActivity(), 1006);

        bgArcView = rootLayout.findViewById(R.id.login_bg);

        copyrightView = rootLayout.findViewById(R.id.login_copyright_field);
        copyrightView.setText(String.format(Locale.US,
                                           BaseApplication.getAppContext().getString(R.string.splash_copyright),
                                           DateTime.now().toString("YYYY")));
        versionView = rootLayout.findViewById(R.id.login_version_field);

        long tempSelectionTime = appPreferencesInstance.getLong("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE_END_TIME", 0L);

        // An override end time that has passed (0 when unset) removes both override keys. A future
        // end time schedules an alarm for the remaining time, for example 60,000 ms when it ends
        // in one minute.
        if (tempSelectionTime <= System.currentTimeMillis()) {
            // Reset
            appPreferencesInstance.remove("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE");
            appPreferencesInstance.remove("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE_END_TIME");
        } else {
            // Set alarm to reset override
            ORAlarmReceiver.getInstance().scheduleAlarm(tempSelectionTime - System.currentTimeMillis());
        }

        // Every button on the screen is routed to this fragment's onClick, which tells them apart
        // by view id.
        rootLayout.findViewById(R.id.login_google).setOnClickListener(this);

        modeFlipper = rootLayout.findViewById(R.id.cardView);
        // Panel changes slide in from the right and out to the left.
        modeFlipper.setInAnimation(BaseApplication.getAppContext(), R.anim.slide_in_right);
        modeFlipper.setOutAnimation(BaseApplication.getAppContext(), R.anim.slide_out_left);

        // Version text combines a fixed build label with a fixed timestamp formatted as month and
        // year.
        String versionText = String.format(getString(R.string.login_version_text), "6.4.1 b487",
                new DateTime(1732368614355L).toString("MMMM YYYY", Locale.US));

        // Display version info
        TextView versionView = rootLayout.findViewById(R.id.login_version_field);
        versionView.setText(versionText);

        // Registered here and removed in onDestroyView, so keyboard detection stops with the view.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        View customerIdView = rootLayout.findViewById(R.id.login_cust_view);
        customerIdInput = customerIdView.findViewById(R.id.login_custid_view);

        TextView btnNext = customerIdView.findViewById(R.id.login_custid_btn_next);

        View loginView = rootLayout.findViewById(R.id.login_mode_view);
        adminTabIndicator = loginView.findViewById(R.id.login_main_tab_admin);
        driverTabIndicator = loginView.findViewById(R.id.login_main_tab_driver);
        usernameLayout = loginView.findViewById(R.id.login_main_username);
        passwordLayout = loginView.findViewById(R.id.login_main_pwd);
        forgotPasswordView = loginView.findViewById(R.id.login_main_forgot_pwd);
        loginButton = loginView.findViewById(R.id.login_main_btn_login);
        changeCustomerButton = loginView.findViewById(R.id.login_main_btn_change_customer);
        contactUsButton = loginView.findViewById(R.id.login_main_contact_us);
        rememberMeCheckBox = loginView.findViewById(R.id.login_main_remember_me);

        // The two input layouts and remember-me share the semi-bold face from FontLoader.
        usernameLayout.setTypeface(FontLoader.loadFont(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
        passwordLayout.setTypeface(FontLoader.loadFont(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
        rememberMeCheckBox.setTypeface(FontLoader.loadFont(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));

        View confirmView = rootLayout.findViewById(R.id.login_confirm_view);
        confirmTextView = confirmView.findViewById(R.id.login_confirm_text_view);

        View ssoView = rootLayout.findViewById(R.id.sso_user_view);
        ssoProfileList = ssoView.findViewById(R.id.sso_user_profile_list);

        btnNext.setOnClickListener(this);
        adminTabIndicator.setOnClickListener(this);
        driverTabIndicator.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        changeCustomerButton.setOnClickListener(this);
        forgotPasswordView.setOnClickListener(this);
        contactUsButton.setOnClickListener(this);
        confirmView.findViewById(R.id.login_confirm_back).setOnClickListener(this);
        confirmView.findViewById(R.id.login_confirm_ok).setOnClickListener(this);
        ssoView.findViewById(R.id.sso_user_confirm_continue).setOnClickListener(this);
        ssoView.findViewById(R.id.sso_user_confirm_back).setOnClickListener(this);

        // Starting outside reset mode, the driver tab is picked when the current user is a driver.
        // setDriverMode also applies the login state at once.
        forgotPasswordMode = false;
        // Set login mode
        setDriverMode(UserManager.getCurrentUser() != null
                              && UserManager.getUserRole() == UserType.DRIVER);

        // GO on the customer id validates it, the same as the Next button.
        customerIdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    AppNavigator.getInstance().hideKeyboard();
                    validateCustomerId();
                    return true;
                }
                return false;
            }
        });

        if (passwordLayout.getEditText() != null) {
            passwordLayout.getEditText()
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // GO on the password submits the login, the same as the sign-in
                            // button.
                            if (actionId == EditorInfo.IME_ACTION_GO) {
                                AppNavigator.getInstance().hideKeyboard();
                                submitLogin();
                                return true;
                            }
                            return false;
                        }
                    });
        }

        if (usernameLayout.getEditText() != null) {
            usernameLayout.getEditText()
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // GO on the username acts only in reset mode; otherwise it returns
                            // false so the default editor action runs.
                            if (actionId == EditorInfo.IME_ACTION_GO && forgotPasswordMode) {
                                AppNavigator.getInstance().hideKeyboard();
                                submitPasswordReset();
                                return true;
                            }
                            return false;
                        }
                    });
        }

        // An error title and message passed in the arguments are shown once as a dialog, and
        // closing it refreshes the login panels. Both must be non-blank.
        if (getArguments() != null && !argsHandled) {
            argsHandled = true;

            String title = getArguments().getString("KEY_LOGIN_ERROR_TITLE", null);
            String message = getArguments().getString("KEY_LOGIN_ERROR_MESSAGE", null);

            if (!AppUtils.isBlankString(title) && !AppUtils.isBlankString(message)) {

                AppDialog.Builder builder = new AppDialog.Builder(requireActivity());
                builder.setTitleText(title)
                        .setMessageText(message)
                        .setOkButton(R.string.ok, null);

                builder.setCanceledOnTouchOutside(false)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                refreshLoginMode();
                            }
                        });

                // Build and show the dialog
                builder.build();
            }
        }

        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The screens after the login show the header, as on a first login, though a logout hid it for the login screen.
        AppNavigator.getInstance().showToolbar();
        // The support popup is closed with the view, and the layout listener removed, so no
        // callback reaches a destroyed layout.
        if (contactPopup != null) {
            contactPopup.dismiss();
        }

        if (rootLayout != null) {
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onGlobalLayout() {
        // Layout passes while the fragment is not resumed or has no activity are ignored.
        if (!isResumed() || getActivity() == null) {
            return;
        }

        try {
            Rect r = new Rect();
            // r will be populated with the coordinates of your view that area still visible.
            rootLayout.getWindowVisibleDisplayFrame(r);

            // The soft keyboard is inferred from how much of the root view's height lies outside
            // the visible frame. Example: root 2000 px, visible 1200 px gives 800 px, above 300,
            // so the logo hides and the card rises by 80 dp.
            int heightDiff = rootLayout.getRootView().getHeight() - (r.bottom - r.top);
            final int estimatedKeyboardHeightInPx = 300;

            if (heightDiff > estimatedKeyboardHeightInPx) {
                // Keyboard is shown
                // hide app logo to display other controls
                rootLayout.findViewById(R.id.imageView).setVisibility(View.GONE);
                ConstraintLayout.LayoutParams mainLayout = (ConstraintLayout.LayoutParams) modeFlipper
                        .getLayoutParams();
                int keyboardMargin = getResources().getDimensionPixelSize(R.dimen.dp80);
                // As in restoreLoginLayout, the params are set only when the margin changes, so
                // this callback does not keep triggering itself.
                if (mainLayout.bottomMargin != keyboardMargin) {
                    mainLayout.bottomMargin = keyboardMargin;
                    modeFlipper.setLayoutParams(mainLayout);
                }
            } else {
                restoreLoginLayout();
            }
        } catch (Exception e) {
            // Any exception during the check is logged, so a layout pass never crashes the screen.
            FileLogger.logException("LoginFragment", "Error in onGlobalLayout.", e);
        }
    }

    @Override
    public void onPause() {
        // show logo again if keyboard is not shown
        restoreLoginLayout();

        // Keyboard, popup, dialog and sheet are all closed before super.onPause, so none outlives
        // the paused screen.
        AppNavigator.getInstance().hideKeyboard();

        if (contactPopup != null) {
            contactPopup.dismiss();
        }

        if (alertDialog != null) {
            alertDialog.dismissIfShowing();
        }

        if (biometricSheet != null) {
            biometricSheet.dismiss();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While a worker is still polling, no second one starts.
        if (routingThread != null && routingThread.isAlive()) {
            return;
        }

        // The animated first entry waits 500 ms before polling; otherwise the worker starts at
        // once.
        if (showPostAnimation) {
            final LoginFragment loginFragment = this;
            rootLayout.postDelayed(loginFragment::waitForServicesAndRoute, 500);
        } else {
            waitForServicesAndRoute();
        }
    }

    @Override
    protected String getScreenTitle() {
        return "";
    }

    /**
     * Must be called before onCreateView, which reads the flag to pick the starting layout.
     */
    public void setPostAnimation(boolean showPostAnimation) {
        this.showPostAnimation = showPostAnimation;
    }

    @Override
    public int getEnterAnimation() {
        return 0;
    }

    @Override
    public int getExitAnimation() {
        return 0;
    }

    @Override
    public int getPopEnterAnimation() {
        return 0;
    }

    @Override
    public int getPopExitAnimation() {
        return 0;
    }
}
