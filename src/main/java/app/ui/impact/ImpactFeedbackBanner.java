package app.ui.impact;

import android.view.View;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.impactevents.ImpactEventFeedbackFragment;
import com.google.android.material.snackbar.Snackbar;

import app.AppNavigator;

/**
 * The home screen's impact-event banner: how many stored impact events wait for the driver's
 * feedback. A tap opens the feedback screen; closing it stores that the home screen shows the
 * count button instead (IMPACT_FEEDBACK_BANNER_IS_REQUIRED).
 */
public final class ImpactFeedbackBanner {
	private static final ImpactFeedbackBanner INSTANCE = new ImpactFeedbackBanner();

	private Snackbar banner;

	private ImpactFeedbackBanner() {
	}

	public static ImpactFeedbackBanner getInstance() {
		return INSTANCE;
	}

	public void showBanner(View anchor, int count) {
		dismiss();
		banner = Snackbar.make(anchor, anchor.getContext().getString(R.string.ie_banner_text, count),
				Snackbar.LENGTH_INDEFINITE);
		banner.getView().setOnClickListener(v -> {
			dismiss();
			AppNavigator.getInstance().navigateTo(new ImpactEventFeedbackFragment());
		});
		banner.setAction(R.string.ie_banner_close, v -> {
			AppPreferences.getInstance().setBoolean("IMPACT_FEEDBACK_BANNER_IS_REQUIRED", false);
			dismiss();
		});
		banner.show();
	}

	public void dismiss() {
		if (banner != null) {
			banner.dismiss();
			banner = null;
		}
	}
}
