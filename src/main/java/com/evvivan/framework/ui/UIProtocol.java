package com.evvivan.framework.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.AppNavigator;
import app.TabEntry;

import com.evvivan.framework.util.HeaderOptions;
import com.evvivan.framework.util.Logger;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Activity that runs fragment navigation in one container. Navigation that arrives while the
 * fragment manager cannot take it is queued and replayed in onPostResume.
 */
public abstract class UIProtocol extends FragmentActivity
{

    /**
     * Tag of the last fragment added without a back stack entry.
     */
    private String currentFragmentTag;

    /*
     * Fragment transactions deferred until the activity resumes.
     */
    private Queue pendingTransactions;

    public abstract int getMenuLayoutId();

    public abstract int getHeaderLayoutId();

    public abstract void setTitle(String title);

    public abstract void clearHeader();

    public abstract int getContainerId();

    public abstract int getFragmentContainerId();

    public abstract HeaderOptions getHeaderOptions();

    public abstract int getHeaderHeight();

    public abstract void hideHeader();

    public abstract void showHeader();

    public abstract void setHeaderVisible(boolean isVisible);

    public abstract void setupHeader(int headerLayoutResourceId, String titleName, String textLeft,
                                   String textRight, View.OnClickListener clickListener, HeaderOptions headerOptions, long type);

    public abstract void setHeaderButton(View view, View.OnClickListener clickListener);

    /**
     * The screen shown at the root when the user is at home.
     */
    public abstract BaseFragment getHomeFragment();

    /**
     * The screen shown at the root when no user is logged in.
     */
    public abstract BaseFragment getLoginFragment();

    /**
     * Replays a queued TabEntry. Its fields carry the request: position is the type, fragment and
     * selected are the add arguments, and title is the fragment name to pop to. Types other than 0
     * to 3 are ignored.
     */
    private void executeTransaction(TabEntry transactionInfo)
    {
        final int position = transactionInfo.getPosition();
        Logger.debug("UIProtocol", "Transaction type :" + position);
        switch (position)
        {
            case 0:
                addFragment(transactionInfo.getFragment(), transactionInfo.isSelected());
                break;
            case 1:
                popToFragment(transactionInfo.getTitle());
                break;
            case 2:
                goBack();
                break;
            case 3:
                popFragmentImmediately();
                break;
        }
    }

    /**
     * Queues the transaction when the fragment manager cannot run it now. Types: 0 add fragment, 1 pop to fragment, 2 go back, 3 pop fragment
     * immediately.
     *
     * @param type       the transaction type
     * @param fragment   the fragment to add
     * @param isSelected whether the fragment goes on the back stack
     * @param title      the fragment name to pop to
     * @return true if the transaction was deferred
     */
    private boolean deferIfBusy(int type, BaseFragment fragment, boolean isSelected, String title)
    {
        if (getSupportFragmentManager().isStateSaved())
        {
            Logger.debug("UIProtocol", "deferredFragmentTransaction called");
            final TabEntry tabEntry = new TabEntry();
            tabEntry.setPosition(type);
            tabEntry.setFragment(fragment);
            tabEntry.setTitle(title);
            tabEntry.setSelected(isSelected);
            // Queue order is kept, so deferred navigation replays in the order it was requested.
            pendingTransactions.add(tabEntry);
            return true;
        }
        return false;
    }

    private boolean deferNavigation(int type, String title)
    {
        return deferIfBusy(type, null, false, title);
    }

    /**
     * Adds a fragment to the container.
     *
     * @param baseFragment   the fragment to be added.
     * @param addToBackStack whether the fragment is added to the back stack
     */
    public void addFragment(final BaseFragment baseFragment, final boolean addToBackStack)
    {
        if (AppNavigator.getInstance().getCurrentActivity() == null)
        {
            Logger.error("UIProtocol", "Activity is null while trying to add fragment. Abort.");
            return;
        }
        if (deferIfBusy(0, baseFragment, addToBackStack, null))
        {
            return;
        }
        // A fragment added without a back stack entry is tracked by tag. Before the next add it is
        // looked up and handled in its own transaction with animations off, and then the tag is
        // cleared.
        if (!com.evvivan.framework.util.StringUtils2.isNullOrEmpty(this.currentFragmentTag))
        {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(this.currentFragmentTag);
            if (fragment != null)
            {
                final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(0, 0, 0, 0);
                fragmentTransaction.hide(fragment);
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commit();
                getSupportFragmentManager().executePendingTransactions();
                this.currentFragmentTag = null;
            }
        }
        // Only adds without a back stack entry are tracked; an add onto the back stack clears the
        // tag.
        if (!addToBackStack)
        {
            currentFragmentTag = baseFragment.getFragmentName();
        }
        else
        {
            currentFragmentTag = null;
        }
        AppNavigator.getInstance().onBeforeFragmentAdded();
        // Read before the new fragment is committed, so this is the top back stack fragment being
        // covered. It is null when the back stack is empty.
        BaseFragment currentFragment = getCurrentFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(baseFragment.getEnterAnimation(), baseFragment.getExitAnimation(), baseFragment.getPopEnterAnimation(), baseFragment.getPopExitAnimation());
        if (currentFragment != null)
        {
            fragmentTransaction.hide(currentFragment);
        }

        // The fragment name serves as the tag here and as the back stack name below, and
        // getCurrentFragment relies on both being the same.
        fragmentTransaction.replace(getFragmentContainerId(), baseFragment, baseFragment.getFragmentName());
        if (addToBackStack)
        {
            fragmentTransaction.addToBackStack(baseFragment.getFragmentName());
        }
        // Returns without committing, so the transaction built above is dropped, although
        // onBeforeFragmentAdded has already run.
        if (AppNavigator.getInstance().getCurrentActivity() == null)
        {
            Logger.error("UIProtocol", "Activity is null while trying to commit add fragment transaction. Abort.");
            return;
        }
        fragmentTransaction.commit();
        getSupportFragmentManager().executePendingTransactions();
        onFragmentCommitted();
    }

    public void goBack()
    {
        if (deferNavigation(2, null))
        {
            return;
        }
        // Pops only the top back stack entry.
        getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Gets the fragment of the top back stack entry.
     *
     * @return the current fragment, or null if the back stack is empty
     */
    public BaseFragment getCurrentFragment()
    {
        // Fragments added without a back stack entry are never returned here.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            return null;
        }
        String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
        return (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Returns the number of back stack entries.
     *
     * @return back stack count
     */
    public int getBackStackCount()
    {
        return getSupportFragmentManager().getBackStackEntryCount();
    }

    public boolean hasFragment(String fragmentName)
    {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentName);
        return fragment != null;
    }

    /**
     * Pops the top back stack entry; returns false if the pop was deferred.
     */
    public boolean popFragmentImmediately()
    {
        if (deferNavigation(3, null))
        {
            return false;
        }
        return getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Pops the back stack down to the named fragment.
     *
     * @param fragmentName the tag of the fragment to pop to
     */
    public boolean popToFragment(String fragmentName)
    {
        // Returns false when the pop is queued or when no fragment has that tag.
        if (deferNavigation(1, fragmentName))
        {
            return false;
        }
        if (hasFragment(fragmentName))
        {
            // Flag 0 pops the entries above the most recent entry with this name and leaves that
            // entry on top.
            return getSupportFragmentManager().popBackStackImmediate(fragmentName, 0);
        }
        return false;
    }

    public boolean popToFragmentClass(Class fragmentClass)
    {
        return popToFragment(fragmentClass.getName());
    }

    public boolean popToFragmentByName(String fragmentName)
    {
        return popToFragment(fragmentName);
    }

    /**
     * Whether the named fragment is the one shown in the fragment container.
     */
    public boolean isFragmentShown(String fragmentName)
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(getFragmentContainerId());
        return fragment != null && fragmentName.equals(fragment.getTag());
    }

    public void showAlert(String title, String message)
    {
        AppNavigator.getInstance().showAlert(title, message);
    }

    public void showMessage(String message)
    {
        AppNavigator.getInstance().showMessage(message);
    }

    public void showMessageDialog(String title, String message, String button, DialogInterface.OnClickListener listener)
    {
        AppNavigator.getInstance().showMessageDialog(title, message, button, listener);
    }

    public void showDialog(Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                           Object negative, DialogInterface.OnClickListener negativeListener)
    {
        AppNavigator.getInstance().showDialog(title, message, positive, positiveListener, negative, negativeListener);
    }

    public void showConfirmDialog(Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                                  Object negative, DialogInterface.OnClickListener negativeListener)
    {
        AppNavigator.getInstance().showConfirmDialog(title, message, positive, positiveListener, negative, negativeListener);
    }

    /*
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created here and nulled in onDestroy; onPostResume checks for null before draining.
        pendingTransactions = new LinkedList<>();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Transactions still queued are dropped with the activity.
        pendingTransactions = null;
    }

    /*
     * @see android.app.Activity#onPostResume()
     */
    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        Logger.debug("UIProtocol", "onPostResume called : ," + "DeferredFragmentTransaction :" + pendingTransactions);
        // Drains in arrival order once the activity has resumed. Each replay goes through the same
        // public method and its checks.
        while (pendingTransactions != null && !pendingTransactions.isEmpty())
        {
            executeTransaction((TabEntry) pendingTransactions.remove());
        }
    }

    public abstract void onTransactionsDone();

    public abstract void onFragmentCommitted();
}
