/*
 * Reports the profile-picture load to its onboarding row. A failed load marks the row failed and
 * shows the retry bar. A successful load marks it passed, which moves the flow on to the next row.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import com.evvivan.smartfleet.ui.utils.ProfilePicUtils;

class PictureTaskCallback implements ProfilePicUtils.ImageLoadListener
{
    final UserOnBoardingFragment fragment;
    final UserOnBoardingFragment.TaskRow picTask;

    PictureTaskCallback(UserOnBoardingFragment fragment, UserOnBoardingFragment.TaskRow picTask)
    {
        this.fragment = fragment;
        this.picTask = picTask;
    }

    @Override
    public void onFailure(Exception ex)
    {
        picTask.markFailed();
    }

    @Override
    public void onSuccess()
    {
        picTask.markPassed();
    }
}
