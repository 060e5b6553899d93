/*
 * Decides when to show the in-app rating prompt and builds that dialog, with all state kept in
 * four AppPreferences keys: APP_RATED, APP_RATE_DONT_PROMPT_AGAIN, APP_RATE_DIALOG_LAUNCH_DATE and
 * APP_RATE_IS_REMIND_LATER. shouldPromptForRating only reads these keys and compares elapsed time
 * against one of three delays. showRatingDialog stamps the launch date when it builds the dialog,
 * and its shared click listener writes the keys back according to the button pressed, so the
 * user's choice decides which delay the next shouldPromptForRating call uses. Ratings of one to
 * three stars send the typed feedback as a contact task, and four or five stars lead to the Play
 * Store.
 */
package app.rating;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.ContactUsCommTask;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FilterAdapter;

public class AppRater
{
    /**
     * Returns false for good once the app is marked rated or the user opted out. Otherwise it
     * picks a baseline and a delay: the first-setup time if no dialog has been shown yet, or else
     * the last launch date with the reminder delay (after skip) or the periodic delay. Each
     * comparison is a strict greater-than, so an elapsed time exactly equal to the delay does not
     * prompt.
     */
    public static boolean shouldPromptForRating()
    {
        boolean promptForRate = false;

        if (AppPreferences.getInstance().getBoolean("APP_RATED", false))
        {
            return promptForRate;
        }
        if (AppPreferences.getInstance().getBoolean("APP_RATE_DONT_PROMPT_AGAIN", false))
        {
            return promptForRate;
        }

        long firstSetupTimeMillis = UserManager.getFirstSetupTime(0);
        long dialogLaunchDateMillis = AppPreferences.getInstance().getLong("APP_RATE_DIALOG_LAUNCH_DATE", 0);
        // A launch date of zero is the default and means the dialog has never been built, because
        // showRatingDialog stores the real current time here.
        if (dialogLaunchDateMillis == 0)
        {
            // dialog has not been launched yet; check the time elapsed since the first setup
            FileLogger.debug("AppRater", "first Rate prompt elapsed time millis " + (System.currentTimeMillis() - firstSetupTimeMillis));
            promptForRate = System.currentTimeMillis() - firstSetupTimeMillis > FilterAdapter.FIRST_PROMPT_DELAY_MILLIS;
        }
        else
        {
            // The skip button sets this flag. Building the dialog clears it, and so do a low
            // rating and the close button, so those paths fall back to the periodic delay.
            if (AppPreferences.getInstance().getBoolean("APP_RATE_IS_REMIND_LATER", false))
            {
                // If remind later has been set.

                FileLogger.debug("AppRater", "Reminder Rate prompt elapsed time millis " + (System.currentTimeMillis() - dialogLaunchDateMillis));
                promptForRate = System.currentTimeMillis() - dialogLaunchDateMillis > FilterAdapter.REMINDER_DELAY_MILLIS;
            }
            else
            {
                FileLogger.debug("AppRater", "Periodic Rate prompt elapsed time millis " + (System.currentTimeMillis() - dialogLaunchDateMillis));
                promptForRate = System.currentTimeMillis() - dialogLaunchDateMillis > FilterAdapter.PERIODIC_DELAY_MILLIS;
            }
        }

        return promptForRate;
    }

    /**
     * Shows the rate dialog.
     *
     * @param shouldDisableSkip hides the skip and don't-prompt buttons
     */
    public static void showRatingDialog(boolean shouldDisableSkip)
    {
        // The dialog is shown only when all four account checks pass. If any one fails, nothing is
        // shown and no launch date is written, so shouldPromptForRating keeps giving the same
        // answer.
        if (UserManager.hasValidSession() && UserManager.isUserConfirmed() && UserManager.hasEulaAccepted() && UserManager.isFirstSetupDone())
        {
            LayoutInflater inflater = LayoutInflater.from(AppNavigator.getInstance().getCurrentActivity());
            final View layout = inflater.inflate(R.layout.app_rate_dialog_view, null);

            final View closeBtn = layout.findViewById(R.id.app_rate_close_btn);
            final TextView promptTitle = (TextView)layout.findViewById(R.id.app_rate_prompt_title);
            final TextView promptText = (TextView)layout.findViewById(R.id.app_rate_prompt_msg);
            final View starContainer = layout.findViewById(R.id.app_rate_star_container);
            final ImageView star1 = (ImageView)layout.findViewById(R.id.app_rate_star_first);
            final ImageView star2 = (ImageView)layout.findViewById(R.id.app_rate_star_second);
            final ImageView star3 = (ImageView)layout.findViewById(R.id.app_rate_star_third);
            final ImageView star4 = (ImageView)layout.findViewById(R.id.app_rate_star_fourth);
            final ImageView star5 = (ImageView)layout.findViewById(R.id.app_rate_star_fifth);
            final View feedbackContainer = layout.findViewById(R.id.app_rate_feedback_container);
            final EditText feedbackText = (EditText)layout.findViewById(R.id.app_rate_feedback_text);
            final TextView sunmit = (TextView)layout.findViewById(R.id.app_rate_btn);
            // The submit button's tag carries the chosen rating as a string from "1" to "5". Null
            // means no star has been tapped yet, and the submit handler then does nothing.
            sunmit.setTag(null);
            final TextView skipBtn = (TextView)layout.findViewById(R.id.app_rate_skip);
            // shouldDisableSkip also hides the don't-prompt button, through the condition below.
            skipBtn.setVisibility(shouldDisableSkip ? View.GONE : View.VISIBLE);
            final TextView dontPromptBtn = (TextView)layout.findViewById(R.id.app_rate_dont_prompt);
            skipBtn.setPaintFlags(skipBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            dontPromptBtn.setPaintFlags(dontPromptBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            // The starting state shows only the stars; the feedback box and the action button stay
            // hidden until a star is tapped.
            starContainer.setVisibility(View.VISIBLE);
            feedbackContainer.setVisibility(View.GONE);
            sunmit.setVisibility(View.GONE);

            // The launch date is read here, before it is overwritten further down. So the
            // don't-prompt option never appears on the very first dialog, only on later ones, and
            // only while the user has not opted out and skipping is allowed.
            if (AppPreferences.getInstance().getLong("APP_RATE_DIALOG_LAUNCH_DATE", 0) != 0 && !AppPreferences.getInstance().getBoolean("APP_RATE_DONT_PROMPT_AGAIN", false) && !shouldDisableSkip)
            {
                dontPromptBtn.setVisibility(View.VISIBLE);
            }
            else
            {
                dontPromptBtn.setVisibility(View.GONE);
            }

            promptTitle.setText(R.string.feedback_app_dialog_title);

            // shouldPromptForRating returns false once this flag is set, so this message appears
            // only when the dialog is shown without that check.
            if (AppPreferences.getInstance().getBoolean("APP_RATE_DONT_PROMPT_AGAIN", false))
            {
                promptText.setText(R.string.feedback_app_dialog_msg_for_dont_prompt);
            }
            else
            {
                promptText.setText(R.string.feedback_app_dialog_msg);
            }

            AppDialog.Builder builder = new AppDialog.Builder(AppNavigator.getInstance().getCurrentActivity());
            builder.setView(layout);
            builder.setCancelable(false);
            builder.setCanceledOnTouchOutside(false);
            final AppDialog dialog = builder.create();

            // The timer is stamped when the dialog is built, not when it is dismissed, so the next
            // reminder or periodic delay counts from this showing. Clearing remind-later here
            // means only a new press of skip brings the shorter reminder delay back.
            AppPreferences.getInstance().putLong("APP_RATE_DIALOG_LAUNCH_DATE", System.currentTimeMillis());
            AppPreferences.getInstance().putBoolean("APP_RATE_IS_REMIND_LATER", false);

            // One listener serves all nine clickable views and branches on the clicked view's id.
            View.OnClickListener listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // One, two and three stars all reveal the feedback box and a Submit button.
                    // Only the tag and the number of filled stars differ between them.
                    if (v.getId() == R.id.app_rate_star_first)
                    {
                        star1.setImageResource(R.drawable.app_rate_star_filled);
                        star2.setImageResource(R.drawable.app_rate_star_empty);
                        star3.setImageResource(R.drawable.app_rate_star_empty);
                        star4.setImageResource(R.drawable.app_rate_star_empty);
                        star5.setImageResource(R.drawable.app_rate_star_empty);

                        feedbackContainer.setVisibility(View.VISIBLE);
                        sunmit.setText(R.string.submit);
                        sunmit.setTag("1");
                        sunmit.setVisibility(View.VISIBLE);
                    }
                    else if (v.getId() == R.id.app_rate_star_second)
                    {
                        star1.setImageResource(R.drawable.app_rate_star_filled);
                        star2.setImageResource(R.drawable.app_rate_star_filled);
                        star3.setImageResource(R.drawable.app_rate_star_empty);
                        star4.setImageResource(R.drawable.app_rate_star_empty);
                        star5.setImageResource(R.drawable.app_rate_star_empty);

                        feedbackContainer.setVisibility(View.VISIBLE);
                        sunmit.setText(R.string.submit);
                        sunmit.setTag("2");
                        sunmit.setVisibility(View.VISIBLE);
                    }
                    else if (v.getId() == R.id.app_rate_star_third)
                    {
                        star1.setImageResource(R.drawable.app_rate_star_filled);
                        star2.setImageResource(R.drawable.app_rate_star_filled);
                        star3.setImageResource(R.drawable.app_rate_star_filled);
                        star4.setImageResource(R.drawable.app_rate_star_empty);
                        star5.setImageResource(R.drawable.app_rate_star_empty);

                        feedbackContainer.setVisibility(View.VISIBLE);
                        sunmit.setText(R.string.submit);
                        sunmit.setTag("3");
                        sunmit.setVisibility(View.VISIBLE);
                    }
                    else if (v.getId() == R.id.app_rate_star_fourth || v.getId() == R.id.app_rate_star_fifth)
                    {
                        // Hide the soft keyboard if it is showing.
                        try
                        {
                            // The window token is null when the text field is not attached to a
                            // window, and in that case there is no keyboard to hide. Any failure
                            // while hiding it is ignored.
                            if (feedbackText.getWindowToken() != null)
                            {
                                InputMethodManager imm = (InputMethodManager)AppNavigator.getInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(feedbackText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                        catch (Exception ignoredException)
                        {
                        }

                        star1.setImageResource(R.drawable.app_rate_star_filled);
                        star2.setImageResource(R.drawable.app_rate_star_filled);
                        star3.setImageResource(R.drawable.app_rate_star_filled);

                        if (v.getId() == R.id.app_rate_star_fourth)
                        {
                            star3.setImageResource(R.drawable.app_rate_star_filled);
                            star4.setImageResource(R.drawable.app_rate_star_filled);
                            sunmit.setTag("4");
                        }
                        else if (v.getId() == R.id.app_rate_star_fifth)
                        {
                            star3.setImageResource(R.drawable.app_rate_star_filled);
                            star4.setImageResource(R.drawable.app_rate_star_filled);
                            star5.setImageResource(R.drawable.app_rate_star_filled);
                            sunmit.setTag("5");
                        }

                        // The 100 ms delay leaves the filled stars on screen briefly before the
                        // star row and feedback box are hidden.
                        layout.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                starContainer.setVisibility(View.GONE);
                                feedbackContainer.setVisibility(View.GONE);
                                promptTitle.setText(R.string.rate_app_dialog_title);
                                promptText.setText(R.string.rate_app_dialog_msg);
                                sunmit.setText(R.string.rate_app_dialog_playstore_btn);
                                sunmit.setVisibility(View.VISIBLE);
                            }
                        }, 100);
                    }
                    else if (v.getId() == R.id.app_rate_btn)
                    {
                        // The tag is null until a star has been chosen.
                        Object tag = sunmit.getTag();
                        if (tag == null)
                        {
                            return;
                        }

                        // This parse cannot fail, because only the star handlers set the tag and
                        // they use the literals "1" to "5".
                        int rating = Integer.parseInt((String)tag);
                        // For example, rating 2 with the text "slow" sends "(Rating : 2 Star)
                        // \nslow" under the subject "Feedback / Complaints". APP_RATED stays
                        // false, so the periodic prompt keeps coming back.
                        if (rating <= 3)
                        {
                            String message = "(Rating : " + rating + " Star) " + "\n" + feedbackText.getText().toString();
                            CommunicationService.getInstance().enqueue(new ContactUsCommTask("Feedback / Complaints", message));

                            dialog.dismiss();

                            Toast.makeText(BaseApplication.getAppContext(), R.string.rate_app_feedback_thanks, Toast.LENGTH_SHORT).show();

                            AppPreferences.getInstance().putBoolean("APP_RATED", false);
                            AppPreferences.getInstance().putBoolean("APP_RATE_IS_REMIND_LATER", false);
                        }
                        else
                        {
                            // Marking the app rated makes every later shouldPromptForRating call
                            // return false, before the Play Store page opens.
                            dialog.dismiss();

                            AppPreferences.getInstance().putBoolean("APP_RATED", true);
                            AppUtils.openPlayStore(BaseApplication.getAppContext(), BaseApplication.getAppContext().getPackageName());
                        }
                    }
                    else if (v.getId() == R.id.app_rate_skip)
                    {
                        // Remind-later makes the next check measure the reminder delay from the
                        // launch date stamped when this dialog was built.
                        AppPreferences.getInstance().putBoolean("APP_RATED", false);
                        AppPreferences.getInstance().putBoolean("APP_RATE_IS_REMIND_LATER", true);

                        dialog.dismiss();
                    }
                    else if (v.getId() == R.id.app_rate_dont_prompt)
                    {
                        // Opting out makes every later shouldPromptForRating call return false.
                        AppPreferences.getInstance().putBoolean("APP_RATE_DONT_PROMPT_AGAIN", true);

                        dialog.dismiss();
                    }
                    else if (v.getId() == R.id.app_rate_close_btn)
                    {
                        // Closing leaves the same state as a low rating but sends nothing, so the
                        // periodic delay applies.
                        dialog.dismiss();

                        AppPreferences.getInstance().putBoolean("APP_RATED", false);
                        AppPreferences.getInstance().putBoolean("APP_RATE_IS_REMIND_LATER", false);
                    }
                }
            };

            // The listener is attached only after the dialog exists, because several branches
            // dismiss it.
            star1.setOnClickListener(listener);
            star2.setOnClickListener(listener);
            star3.setOnClickListener(listener);
            star4.setOnClickListener(listener);
            star5.setOnClickListener(listener);
            sunmit.setOnClickListener(listener);
            skipBtn.setOnClickListener(listener);
            dontPromptBtn.setOnClickListener(listener);
            closeBtn.setOnClickListener(listener);
        }
    }
}
