package com.evvivan.framework.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

import app.AppNavigator;

import com.evvivan.framework.util.Logger;

/**
 * Base for screens. It logs lifecycle callbacks under getFragmentName() and supplies default
 * navigation settings that subclasses override.
 */
public abstract class BaseFragment extends Fragment
{

    /**
     * Returns the title of the screen.
     *
     * @return the screen title.
     */
    protected abstract String getScreenTitle();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.debug(getFragmentName(), "onCreate");
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        // When set, a zero-duration Animation is returned, so the transition still has an
        // animation object but nothing is shown. Otherwise the fragment's default applies.
        if (AppNavigator.skipAnimations)
        {
            Animation anim = new Animation()
            {
            };
            anim.setDuration(0); // disable animation
            return anim;
        }
        else
        {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.debug(getFragmentName(), "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.debug(getFragmentName(), "onDestroy");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Logger.debug(getFragmentName(), "onPause");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.debug(getFragmentName(), "onResume");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Logger.debug(getFragmentName(), "onStart");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Logger.debug(getFragmentName(), "onStop");
    }

    public boolean isFullScreen()
    {
        return false;
    }

    public boolean isBackStackEnabled()
    {
        return true;
    }

    public void onReturnedToForeground()
    {
    }

    public boolean isModal()
    {
        return false;
    }

    /**
     * Zero means no animation resource. UIProtocol.addFragment passes these four values to
     * setCustomAnimations in enter, exit, pop enter, pop exit order.
     */
    public int getEnterAnimation()
    {
        return 0;
    }

    public int getExitAnimation()
    {
        return 0;
    }

    public int getPopEnterAnimation()
    {
        return 0;
    }

    public int getPopExitAnimation()
    {
        return 0;
    }

    /**
     * Returns the Fragment name to be used in backstack.
     *
     * @return Fragment name
     */
    public String getFragmentName()
    {
        // UIProtocol uses this both as the fragment tag and as the back stack name, and
        // getCurrentFragment only finds the fragment while the two agree. Two instances of one
        // class share the same name.
        return getClass().getName();
    }

    /**
     * Returns whether this fragment shows the same content as the given instance.
     *
     * @param currentInstance Instance of a Fragment that is to be compared with the implementing Fragment.
     * @return whether the content to be displayed is the same.
     */
    public boolean isSameContent(Object currentInstance)
    {
        // By default every instance counts as showing the same content. Subclasses whose content
        // depends on per-instance data override this.
        return true;
    }

    /**
     * Called to initialize the views.
     */
    public abstract void initViews();

    /**
     * Called to load data for items on the screen.
     */
    public abstract void loadData();

}
