/*
 * Home-screen navigation entry for scores, whose title and icon are resolved from resources.
 * createView returns a circular gauge showing the latest stored fleet score, coloured by score. It
 * does so only for drivers who have a stored score, and returns null in every other case.
 */
package app.score.compare;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.pojo.NavItem;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public class ScoreHomeItem extends NavItem
{
    public ScoreHomeItem(Runnable callback)
    {
        super(R.string.home_item_title_score, -1, -1, "SCORE", callback, null);
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.home_ic_score;
    }

    @Override
    public String getTitle()
    {
        // The title is looked up from the application context on every call rather than stored.
        return BaseApplication.getAppContext().getString(R.string.home_item_title_score);
    }

    @Override
    public View createView(Context ctx)
    {
        // Read the latest data
        int latestScore = AppPreferences.getInstance().getInt("FLEET_SCORE_LATEST", -1);

        // Non-drivers, or drivers without a saved score, get null instead of a view.
        if (latestScore != -1 && UserManager.getUserRole() == UserType.DRIVER) {
            // Inflated with no parent, so the caller decides where the view goes.
            View view = LayoutInflater.from(ctx).inflate(R.layout.score_home_icon, null, false);
            CircularProgressIndicator progressBar = view.findViewById(R.id.score_home_icon_bg);
            // A fixed semi-transparent track sits behind an indicator coloured by score band.
            progressBar.setTrackColor(Color.parseColor("#33000000"));
            progressBar.setIndicatorColor(AppUtils.getScoreColor(latestScore));
            // The raw score is the progress, so 78 fills the gauge to 78 against the indicator's
            // maximum. The same number is shown as text.
            progressBar.setProgress(latestScore);
            ((TextView) view.findViewById(R.id.score_home_icon_text)).setText(String.valueOf(latestScore));
            return view;
        }

        return null;
    }

}
