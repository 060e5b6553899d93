/*
 * Keeps one shared instance that looks up the screen host through AppStateListener on every call
 * instead of holding on to it. Navigation goes to the UIProtocol activity and its FragmentManager.
 * Progress, dialogs, snackbars and the keyboard use the current top activity, while toasts use
 * getContext, which can fall back to the application context. The instance carries the state that
 * links calls: dialogs it has shown, tasks waiting for a host to resume, one progress dialog, one
 * snackbar, the type of the last message, the header error status, the back and lock flags and the
 * fonts. Work arriving from other threads reaches the main thread through one Handler on the main
 * looper.
 */
package app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evvivan.framework.ui.BaseFragment;
import com.evvivan.framework.ui.UIProtocol;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.HeaderOptions;
import com.evvivan.framework.util.HeaderStyle;
import com.evvivan.framework.util.HeaderType;
import com.evvivan.smartfleet.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * The UI host of the app: navigation over the fragment stack of the current {@link UIProtocol}
 * activity, progress, dialogs, toasts, snackbars, keyboard, fonts and the current activity.
 * Screens use many names for one act; each act has one implementation here and the other names
 * delegate to it. Texts are given as string resource ids or as text.
 */
public class AppNavigator {

    /**
     * Kind of a message, toast or snackbar; also the state the navigator reports while one is
     * shown.
     */
    public enum MessageType {
        /**
         * LONG, ERROR and NETWORK give a long toast in showMessage, and PERSISTENT keeps a
         * snackbar when a screen is added. HOME, ACTIVE and INACTIVE are reported by
         * getCurrentState and getActivityState as states rather than as message kinds.
         */
        INFO, ERROR, WARNING, SUCCESS, LONG, NETWORK, LOCATING, BT_DISABLED, PAIRING, PERSISTENT, HOME, MAP, SAVE,
        ACTIVE, INACTIVE
    }

    public static boolean skipAnimations = false;
    public static boolean transitionAnimationDisabled = false;

    /**
     * Aliases of the enum values: each is the very same constant, so comparing FAILURE with
     * MessageType.ERROR by == is true.
     */
    public static final MessageType MESSAGE_DEFAULT = MessageType.INFO;
    public static final MessageType MESSAGE_TYPE_INFO = MessageType.INFO;
    public static final MessageType TYPE_INFO = MessageType.INFO;
    public static final MessageType ERROR_TYPE_INFO = MessageType.INFO;
    public static final MessageType DEFAULT_MESSAGE_TYPE = MessageType.INFO;
    public static final MessageType DEFAULT_MESSAGE_STYLE = MessageType.INFO;
    public static final MessageType MESSAGE_STYLE_DEFAULT = MessageType.INFO;
    public static final MessageType DEFAULT_STYLE = MessageType.INFO;
    public static final MessageType DEFAULT_MESSAGE_DURATION = MessageType.INFO;
    public static final MessageType MESSAGE_DURATION = MessageType.INFO;
    public static final MessageType DEFAULT_TOAST_DURATION = MessageType.INFO;
    public static final MessageType TOAST_DURATION = MessageType.INFO;
    public static final MessageType TOAST_LENGTH = MessageType.INFO;
    public static final MessageType TOAST_SHORT = MessageType.INFO;
    public static final MessageType SHORT_TOAST = MessageType.INFO;
    public static final MessageType BANNER_STYLE = MessageType.INFO;
    public static final MessageType LIVE_BANNER = MessageType.INFO;
    public static final MessageType DEFAULT_TITLE = MessageType.INFO;
    public static final MessageType TOAST_LONG = MessageType.LONG;
    public static final MessageType DURATION_LONG = MessageType.LONG;
    public static final MessageType MESSAGE_ERROR = MessageType.ERROR;
    public static final MessageType MESSAGE_TYPE_ERROR = MessageType.ERROR;
    public static final MessageType MSG_TYPE_ERROR = MessageType.ERROR;
    public static final MessageType ERROR_MESSAGE_TYPE = MessageType.ERROR;
    public static final MessageType ERROR_TYPE = MessageType.ERROR;
    public static final MessageType TYPE_ERROR = MessageType.ERROR;
    public static final MessageType ALERT_TYPE_ERROR = MessageType.ERROR;
    public static final MessageType ERROR_STYLE = MessageType.ERROR;
    public static final MessageType STYLE_ERROR = MessageType.ERROR;
    public static final MessageType FAILURE = MessageType.ERROR;
    public static final MessageType MESSAGE_WARNING = MessageType.WARNING;
    public static final MessageType SUCCESS = MessageType.SUCCESS;
    public static final MessageType PAIRED = MessageType.SUCCESS;
    public static final MessageType NOTIFICATION_TYPE_SUCCESS = MessageType.SUCCESS;
    public static final MessageType NETWORK_ERROR = MessageType.NETWORK;
    public static final MessageType NETWORK_ERROR_STATE = MessageType.NETWORK;
    public static final MessageType NO_NETWORK = MessageType.NETWORK;
    public static final MessageType TYPE_NETWORK = MessageType.NETWORK;
    public static final MessageType STATE_LOCATING = MessageType.LOCATING;
    public static final MessageType MESSAGE_BT_DISABLED = MessageType.BT_DISABLED;
    public static final MessageType SNACKBAR_PAIRING = MessageType.PAIRING;
    public static final MessageType SNACKBAR_PERSISTENT = MessageType.PERSISTENT;
    public static final MessageType STATE_HOME = MessageType.HOME;
    public static final MessageType MODE_MAP = MessageType.MAP;
    public static final MessageType SAVE_STATE = MessageType.SAVE;
    public static final MessageType STATE_INACTIVE = MessageType.INACTIVE;

    /**
     * Not final, so an assignment from any screen changes what every later reader of the field
     * sees, across the whole app.
     */
    public static MessageType toastType = MessageType.ERROR;
    public static MessageType toastDuration = MessageType.INFO;
    public static MessageType bannerType = MessageType.INFO;
    public static MessageType defaultIcon = MessageType.SUCCESS;
    public static MessageType errorIcon = MessageType.ERROR;
    public static MessageType errorTitle = MessageType.ERROR;
    public static MessageType defaultStyle = MessageType.INFO;
    public static MessageType dialogStyle = MessageType.INFO;

    /**
     * At home no screen stands above the home screen, so the current screen is this.
     */
    public static final BaseFragment HOME = null;

    public static final HeaderOptions ERROR_HEADER = new HeaderOptions(0, HeaderType.ERROR);
    public static final HeaderOptions NO_NETWORK_HEADER = new HeaderOptions(1, HeaderType.ERROR);
    public static final HeaderOptions NO_NETWORK_STATUS = new HeaderOptions(1, HeaderStyle.DEFAULT);

    /**
     * Runs the navigator's retry of the last screen load.
     */
    public static final DialogInterface.OnClickListener retryListener = (dialog, which) -> getInstance().retryLastAction();
    /**
     * An AlertDialog button given a null listener just closes the dialog when tapped.
     */
    public static final DialogInterface.OnClickListener defaultListener = null;

    /**
     * Cards a stacked card view draws at once.
     */
    private static final int VISIBLE_CARD_COUNT = 3;

    /**
     * Holds the shared instance once getInstance has run.
     */
    private static AppNavigator instance;
    /**
     * Bound to the main looper when the class loads, so anything posted from any thread runs on
     * the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * dialogs holds the AppDialog objects shown by showDialog, and each is removed by its own
     * dismiss listener; pendingTasks holds the Runnables queued by runWhenReady.
     */
    private final List dialogs = new ArrayList();
    private final List pendingTasks = new ArrayList();
    /**
     * At most one progress dialog exists at a time, tied to the activity it was made for;
     * hideProgress sets it back to null.
     */
    private ProgressDialog progressDialog;
    private Snackbar snackbar;
    /**
     * The type of the snackbar currently held; dismissSnackbar resets it to null.
     */
    private MessageType snackbarType;
    /**
     * Type of the last message passed through showMessage, kept until clearState; getCurrentState
     * reports it ahead of the home check.
     */
    private MessageType notice;
    private MessageType mode;
    /**
     * Set by showHeaderError, read by getErrorStatus, and removed only by clearErrorStatus.
     */
    private HeaderOptions errorStatus;
    /**
     * Changed by setBackEnabled, which also redraws the header.
     */
    private boolean backEnabled = true;
    /**
     * Set by lockNavigation and its pair; within this class it only makes isBusy report true.
     */
    private boolean navigationLocked;
    private Typeface regular, italic, semiBold, semiBoldItalic, bold, boldItalic;

    AppNavigator() {
    }

    /**
     * Synchronized, so two threads calling this for the first time at once still end up sharing
     * one instance.
     */
    public static synchronized AppNavigator getInstance() {
        if (instance == null) {
            instance = new AppNavigator();
        }
        return instance;
    }

    public static AppNavigator getNavigator() {
        return getInstance();
    }

    public static AppNavigator get() {
        return getInstance();
    }

    public static AppNavigator current() {
        return getInstance();
    }

    public static AppNavigator getCurrent() {
        return getInstance();
    }

    /**
     * The UIProtocol activity that hosts the screens, or null when there is none.
     */
    public static UIProtocol getUiProtocol() {
        // Looked up again on every call rather than cached, so a host that goes away is not kept
        // alive here.
        return AppStateListener.getInstance().getUiProtocol();
    }

    public static Handler getExecutor() {
        // Not a thread pool: anything posted to this Handler runs on the main thread.
        return mainHandler;
    }

    //
    // Activity and context.
    //

    public Activity getCurrentActivity() {
        return AppStateListener.getInstance().getTopActivity();
    }

    public Activity getActivity() {
        return getCurrentActivity();
    }

    public Activity getTopActivity() {
        return getCurrentActivity();
    }

    public Activity getParentActivity() {
        return getCurrentActivity();
    }

    public Activity getHostActivity() {
        return getCurrentActivity();
    }

    public Context getContext() {
        Activity activity = getCurrentActivity();
        // Falls back to the application context when no activity is on top; that context can show
        // toasts but cannot host dialogs.
        return activity != null ? activity : BaseApplication.getAppContext();
    }

    /**
     * INACTIVE while no activity of the app is in the foreground.
     */
    public MessageType getActivityState() {
        return AppStateListener.isForeground() ? MessageType.ACTIVE : MessageType.INACTIVE;
    }

    /**
     * Turns the Object parameters of the show methods into text. An Integer above 0 is a string
     * resource id, and 0 or below gives null, so that part is left out. A CharSequence or null
     * passes through unchanged, and any other value goes through String.valueOf. Example: 42L
     * gives "42", while the Integer 0 gives null.
     */
    private CharSequence text(Object text) {
        if (text instanceof Integer) {
            int resId = (Integer) text;
            return resId > 0 ? getContext().getString(resId) : null;
        }
        return text instanceof CharSequence || text == null ? (CharSequence) text : String.valueOf(text);
    }

    //
    // Navigation.
    //

    /**
     * Adds the screen on top of the current one; with addToBackStack false it is not kept on the
     * back stack.
     */
    public void showFragment(BaseFragment fragment, boolean addToBackStack) {
        UIProtocol uiProtocol = getUiProtocol();
        // Without a host or a fragment the call is only logged and returns, so callers get no
        // exception.
        if (uiProtocol == null || fragment == null) {
            FileLogger.error("AppNavigator", "No screen host to show " + fragment);
            return;
        }
        uiProtocol.addFragment(fragment, addToBackStack);
    }

    public void navigateTo(BaseFragment fragment) {
        showFragment(fragment, true);
    }

    /**
     * The screen of the given class reloads its data if it is the one shown. The communication
     * tasks call this from their thread once they have stored new data for it, so it runs on the
     * main thread. openFragment(Class) opens a screen.
     */
    public void navigateTo(Class fragmentClass) {
        // Called off the main thread, the refresh is posted and runs after the caller has moved
        // on.
        runOnMainThread(() -> refreshIfVisible(fragmentClass));
    }

    public void navigateTo(String fragmentClassName) {
        try {
            // The named class must be a BaseFragment with a public no-argument constructor; a bad
            // name is logged here, and a failed construction is logged in openFragment.
            openFragment(Class.forName(fragmentClassName));
        } catch (ClassNotFoundException e) {
            FileLogger.error("AppNavigator", "Cannot open " + fragmentClassName, e);
        }
    }

    public void showFragment(BaseFragment fragment) {
        navigateTo(fragment);
    }

    public void addFragment(BaseFragment fragment) {
        navigateTo(fragment);
    }

    public void addFragment(BaseFragment fragment, boolean addToBackStack) {
        showFragment(fragment, addToBackStack);
    }

    public void replaceFragment(BaseFragment fragment, boolean addToBackStack) {
        showFragment(fragment, addToBackStack);
    }

    public void pushFragment(BaseFragment fragment) {
        navigateTo(fragment);
    }

    public void openFragment(BaseFragment fragment) {
        navigateTo(fragment);
    }

    public void openFragment(Class fragmentClass) {
        try {
            // newInstance needs a public no-argument constructor; a failed construction, or a
            // class that is not a BaseFragment, is caught below and only logged.
            navigateTo((BaseFragment) fragmentClass.newInstance());
        } catch (Exception e) {
            FileLogger.error("AppNavigator", "Cannot open " + fragmentClass, e);
        }
    }

    public void navigateToFragment(Class fragmentClass) {
        openFragment(fragmentClass);
    }

    /**
     * Pops the top screen off the back stack; the first screen stays.
     */
    public void goBack() {
        UIProtocol uiProtocol = getUiProtocol();
        // Example: a back stack of 3 entries drops to 2; with 1 entry or none, the call does
        // nothing.
        if (uiProtocol != null && uiProtocol.getBackStackCount() > 1) {
            uiProtocol.popFragmentImmediately();
        }
    }

    public void navigateBack() {
        goBack();
    }

    public void popBackStack() {
        goBack();
    }

    public void popFragment() {
        goBack();
    }

    public void popScreen() {
        goBack();
    }

    public void navigateUp() {
        goBack();
    }

    public void closeScreen() {
        goBack();
    }

    public void dismissFragment() {
        goBack();
    }

    public void finishCurrent() {
        goBack();
    }

    /**
     * Pops the screens above the named one.
     */
    public boolean popBackStackTo(String fragmentName) {
        UIProtocol uiProtocol = getUiProtocol();
        // False without a host; otherwise the host's own answer for the named entry.
        return uiProtocol != null && uiProtocol.popToFragment(fragmentName);
    }

    public boolean popBackStack(String fragmentName) {
        return popBackStackTo(fragmentName);
    }

    public boolean popBackTo(String fragmentName) {
        return popBackStackTo(fragmentName);
    }

    public boolean popTo(String fragmentName) {
        return popBackStackTo(fragmentName);
    }

    public boolean popTo(Class fragmentClass) {
        // Uses the class's full name, so it matches only entries that were named that way.
        return popBackStackTo(fragmentClass.getName());
    }

    public boolean popToFragment(String fragmentName) {
        return popBackStackTo(fragmentName);
    }

    public boolean popToFragment(Class fragmentClass) {
        return popBackStackTo(fragmentClass.getName());
    }

    public boolean navigateToScreen(String fragmentName) {
        return popBackStackTo(fragmentName);
    }

    /**
     * Pops every screen above the first one of the back stack, the home screen.
     */
    public void popToRoot() {
        UIProtocol uiProtocol = getUiProtocol();
        if (uiProtocol != null && uiProtocol.getBackStackCount() > 1) {
            // Entry 0 is the bottom of the back stack, and popping to its name drops every entry
            // above it: [Home, List, Detail] becomes [Home].
            uiProtocol.popToFragment(uiProtocol.getSupportFragmentManager().getBackStackEntryAt(0).getName());
        }
    }

    /**
     * Pops every screen of the back stack, the first one too.
     */
    public void clearBackStack() {
        UIProtocol uiProtocol = getUiProtocol();
        // After the activity has saved its state, an immediate pop would throw
        // IllegalStateException, so each entry gets one goBack instead; the count is taken before
        // any pop.
        if (uiProtocol != null && uiProtocol.getSupportFragmentManager().isStateSaved()) {
            // Queued like goBack; the pops replay in order when the screen resumes.
            for (int i = uiProtocol.getBackStackCount(); i > 0; i--) {
                uiProtocol.goBack();
            }
        } else if (uiProtocol != null) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry in one step, the bottom
            // one included.
            uiProtocol.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void popAllBackStack() {
        clearBackStack();
    }

    public void clearStack() {
        clearBackStack();
    }

    public void popToHome() {
        popToRoot();
    }

    /**
     * Shows the home screen as the first screen of the back stack: the screens above it go, and
     * when another screen is first the back stack is cleared and the home screen added.
     */
    public void goHome() {
        UIProtocol uiProtocol = getUiProtocol();
        if (uiProtocol == null) {
            return;
        }
        BaseFragment home = uiProtocol.getHomeFragment();
        FragmentManager manager = uiProtocol.getSupportFragmentManager();
        // Trims only when the bottom entry already is the home screen, matched by name; for
        // example, [Home, Map] becomes [Home].
        if (manager.getBackStackEntryCount() > 0 && home.getFragmentName().equals(manager.getBackStackEntryAt(0).getName())) {
            popToRoot();
        }
        BaseFragment shown = getTopFragment();
        // When home is now shown and is alone on the back stack, it only reloads. In any other
        // case, such as home not being at the bottom, the whole stack is cleared and a home screen
        // is added on top.
        if (shown != null && shown.getClass().equals(home.getClass()) && manager.getBackStackEntryCount() == 1) {
            refresh();
        } else {
            clearBackStack();
            uiProtocol.addFragment(home, true);
        }
    }

    public void goToHome() {
        goHome();
    }

    public void navigateHome() {
        goHome();
    }

    public void navigateToHome() {
        goHome();
    }

    public void openHome() {
        goHome();
    }

    public void showHomeScreen() {
        goHome();
    }

    public void startMainScreen() {
        goHome();
    }

    public void finishOnboarding() {
        goHome();
    }

    public void navigateToLanding() {
        goHome();
    }

    public void showMainMenu() {
        goHome();
    }

    public void restartSession() {
        goHome();
    }

    public void openAdminHome() {
        // popBackStackTo returns false when the admin home screen is not on the back stack, and
        // the general home screen is shown instead.
        if (!popBackStackTo("com.evvivan.smartfleet.ui.fragments.admin.AdminHomeFragment")) {
            goHome();
        }
    }

    /**
     * Clears the back stack and shows the login screen, kept off the back stack.
     */
    public void navigateToLogin() {
        UIProtocol uiProtocol = getUiProtocol();
        if (uiProtocol != null) {
            clearBackStack();
            // Added with addToBackStack false, so the back stack stays empty while the login
            // screen is shown.
            uiProtocol.addFragment(uiProtocol.getLoginFragment(), false);
        }
    }

    /**
     * Runs the action of a home tile.
     */
    public void navigateToAction(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    /**
     * Goes back to the named screen when it is on the back stack; false when it is not (its callers
     * then go home).
     */
    public boolean isFragmentInStack(String fragmentName) {
        return popBackStackTo(fragmentName);
    }

    public boolean isInBackStack(String fragmentName) {
        return hasFragment(fragmentName);
    }

    public boolean isOnBackStack(String fragmentName) {
        return hasFragment(fragmentName);
    }

    public boolean isFragmentOnStack(String fragmentName) {
        // Goes through isFragmentInStack, so a match also pops the screens above the named one.
        return isFragmentInStack(fragmentName);
    }

    public boolean isFragmentOnBackStack(String fragmentName) {
        return hasFragment(fragmentName);
    }

    public boolean isFragmentInBackStack(String fragmentName) {
        return hasFragment(fragmentName);
    }

    public boolean hasFragment(String fragmentName) {
        UIProtocol uiProtocol = getUiProtocol();
        return uiProtocol != null && uiProtocol.hasFragment(fragmentName);
    }

    public boolean hasFragmentInBackStack(String fragmentName) {
        return hasFragment(fragmentName);
    }

    public boolean hasBackStackEntry(String fragmentName) {
        return hasFragment(fragmentName);
    }

    public boolean hasScreenInStack(String fragmentName) {
        // Also pops on a match, through isFragmentInStack.
        return isFragmentInStack(fragmentName);
    }

    public boolean isFragmentOpen(String fragmentName) {
        // Also pops on a match, through isFragmentInStack.
        return isFragmentInStack(fragmentName);
    }

    public boolean isScreenOpen(String fragmentName) {
        return hasFragment(fragmentName);
    }

    /**
     * The screen on top of the back stack, or null when the back stack is empty.
     */
    public BaseFragment getCurrentFragment() {
        UIProtocol uiProtocol = getUiProtocol();
        return uiProtocol != null ? uiProtocol.getCurrentFragment() : null;
    }

    /**
     * The screen opened above the home screen; null at home.
     */
    public BaseFragment getCurrentScreen() {
        UIProtocol uiProtocol = getUiProtocol();
        // With fewer than two entries only home, or nothing, is open, and HOME, that is null,
        // comes back: a count of 1 gives null, a count of 3 gives the top screen.
        return uiProtocol != null && uiProtocol.getBackStackCount() > 1 ? getCurrentFragment() : HOME;
    }

    /**
     * The first screen opened above the home screen, where the landing tile goes.
     */
    public BaseFragment getLandingFragment() {
        UIProtocol uiProtocol = getUiProtocol();
        // No host, or fewer than two entries, means nothing sits above home yet.
        if (uiProtocol == null || uiProtocol.getBackStackCount() < 2) {
            return null;
        }
        FragmentManager manager = uiProtocol.getSupportFragmentManager();
        // The entry's name is used as a fragment tag, so the screen must have been added under
        // that same tag; otherwise the result is null.
        return (BaseFragment) manager.findFragmentByTag(manager.getBackStackEntryAt(1).getName());
    }

    /**
     * The screen shown in the container, one kept off the back stack included.
     */
    public BaseFragment getTopFragment() {
        Fragment fragment = getVisibleFragment();
        // Reads the container through findFragmentById; a fragment there that is not a
        // BaseFragment gives null, just like an empty container.
        return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
    }

    private Fragment getVisibleFragment() {
        UIProtocol uiProtocol = getUiProtocol();
        return uiProtocol != null ? uiProtocol.getSupportFragmentManager().findFragmentById(uiProtocol.getFragmentContainerId()) : null;
    }

    /**
     * Reloads the data of the shown screen.
     */
    public void refresh() {
        final BaseFragment fragment = getTopFragment();
        // Only a fragment still added to its activity reloads; off the main thread, loadData is
        // posted.
        if (fragment != null && fragment.isAdded()) {
            runOnUiThread(() -> fragment.loadData());
        }
    }

    /**
     * Reloads the shown screen if it is of the given class (it draws its views again from the data
     * that changed); false when another screen is shown.
     */
    public boolean refreshIfVisible(Class fragmentClass) {
        BaseFragment fragment = getTopFragment();
        if (fragment != null && fragment.getClass().equals(fragmentClass)) {
            // The class must match exactly, and a subclass does not count. initViews is run or
            // posted before refresh, so the views are rebuilt before loadData starts, whichever
            // thread calls. True comes back even when both steps were only posted.
            runOnUiThread(fragment::initViews);
            refresh();
            return true;
        }
        return false;
    }

    public void refresh(Class fragmentClass) {
        refreshIfVisible(fragmentClass);
    }

    public void refreshFragment(Class fragmentClass) {
        refreshIfVisible(fragmentClass);
    }

    public void reloadFragment(Class fragmentClass) {
        refreshIfVisible(fragmentClass);
    }

    public void initChat() {
        refresh();
    }

    public void refreshChat() {
        refresh();
    }

    /**
     * Loads the shown screen again, as after a failure; the message of the failure goes.
     */
    public void retryLastAction() {
        // The notice is cleared first, so getCurrentState stops reporting the failure while the
        // screen reloads.
        clearState();
        refresh();
    }

    /**
     * A back press on a screen the user can't leave backwards (the first setup): the app goes to the
     * background and the screen stays as it was.
     */
    public void handleForeground() {
        // moveTaskToBack(true) sends the whole task to the background, whichever activity is on
        // top.
        getActivity().moveTaskToBack(true);
    }

    /**
     * Called by UIProtocol before a screen is added: the keyboard and messages of the screen
     * being left go.
     */
    public void onBeforeFragmentAdded() {
        hideKeyboard();
        dismissSnackbarUnlessPersistent();
    }

    private void dismissSnackbarUnlessPersistent() {
        // A PERSISTENT snackbar survives the change of screen; any other snackbar is dismissed.
        if (snackbarType != MessageType.PERSISTENT) {
            dismissSnackbar();
        }
    }

    public void lockNavigation() {
        navigationLocked = true;
    }

    public void unlockNavigation() {
        navigationLocked = false;
    }

    public void setNavigationEnabled(boolean enabled) {
        navigationLocked = !enabled;
    }

    /**
     * Busy while a progress is shown or navigation is locked.
     */
    public boolean isBusy() {
        // Only a progress dialog actually on screen counts, while navigationLocked counts whenever
        // it is set.
        return navigationLocked || (progressDialog != null && progressDialog.isShowing());
    }

    public boolean isAvailable() {
        return !isBusy();
    }

    public int getVisibleCardCount() {
        return VISIBLE_CARD_COUNT;
    }

    //
    // Main thread.
    //

    public void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs inline, before this method returns; from any other
        // thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void runOnUi(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public void runOnMainThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public void post(Runnable runnable) {
        // Always queues, even on the main thread, so the runnable runs only after the current work
        // ends.
        mainHandler.post(runnable);
    }

    public void postToUi(Runnable runnable) {
        post(runnable);
    }

    public void postToMain(Runnable runnable) {
        post(runnable);
    }

    /**
     * Runs now when a screen host is resumed, else when the next one resumes.
     */
    public void runWhenReady(Runnable runnable) {
        // Needs both a registered host and an app in the foreground; otherwise the task waits in
        // pendingTasks until the next resume, or until clearPendingNavigation drops it.
        if (getUiProtocol() != null && AppStateListener.isForeground()) {
            runOnUiThread(runnable);
        } else {
            pendingTasks.add(runnable);
        }
    }

    /**
     * A screen host resumed: the tasks waiting for it run.
     */
    void onUiActivityResumed() {
        // Copied and cleared before anything runs, so tasks that add to pendingTasks while running
        // cannot disturb this loop.
        List tasks = new ArrayList(pendingTasks);
        pendingTasks.clear();
        for (Object task : tasks) {
            runOnUiThread((Runnable) task);
        }
    }

    public void clearPendingNavigation() {
        // Queued tasks are dropped without running.
        pendingTasks.clear();
    }

    public void cancelPendingTasks() {
        pendingTasks.clear();
    }

    //
    // Progress.
    //

    /**
     * Shows a modal progress with the message; a shown one gets the new message.
     */
    public ProgressDialog showProgress(Object message) {
        Activity activity = getCurrentActivity();
        // With no activity, or a finishing one, nothing is shown and null comes back, so callers
        // must allow for null.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        // A new dialog is made when none exists or the top activity has changed, after
        // hideProgress closes the old one. Example: progress shown on activity A and then
        // requested on B closes A's dialog and opens one on B.
        if (progressDialog == null || progressDialog.getOwnerActivity() != activity) {
            hideProgress();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setOwnerActivity(activity);
            // Not cancelable by default: the back key cannot remove it unless the overload with a
            // listener is used.
            progressDialog.setCancelable(false);
        }
        // The message is replaced even on a dialog already showing, which is how a running
        // progress gets new text.
        progressDialog.setMessage(text(message));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        return progressDialog;
    }

    public ProgressDialog showProgress(Object message, DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog dialog = showProgress(message);
        if (dialog != null) {
            // Cancelable exactly when a listener is given. Because the dialog is shared, a null
            // listener also clears one set by an earlier call.
            dialog.setCancelable(cancelListener != null);
            dialog.setOnCancelListener(cancelListener);
        }
        return dialog;
    }

    public ProgressDialog showProgressDialog(Object message) {
        return showProgress(message);
    }

    public ProgressDialog showProgressDialog(Object message, DialogInterface.OnCancelListener cancelListener) {
        return showProgress(message, cancelListener);
    }

    public ProgressDialog showProgressMessage(Object message) {
        return showProgress(message);
    }

    public ProgressDialog showLoading(Object message) {
        return showProgress(message);
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public void hideProgress() {
        if (progressDialog != null) {
            try {
                // A dialog that is not showing is not dismissed, and the field is cleared in every
                // case, so the next showProgress builds a fresh one.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // The window went with its activity.
            }
            progressDialog = null;
        }
    }

    public void hideProgressDialog() {
        hideProgress();
    }

    public void dismissProgress() {
        hideProgress();
    }

    public void dismissProgressDialog() {
        hideProgress();
    }

    public void hideLoading() {
        hideProgress();
    }

    public void dismissLoading() {
        hideProgress();
    }

    public void clearProgressDialog() {
        hideProgress();
    }

    //
    // Dialogs.
    //

    /**
     * Shows a dialog. Texts and the icon are resource ids or values; a null or non-positive id
     * leaves the part out. A missing positive text gives an OK button.
     */
    public AppDialog showDialog(Object icon, Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                                Object negative, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // A communication task's thread: the dialog is shown from the main thread.
            mainHandler.post(() -> showDialog(icon, title, message, positive, positiveListener, negative, negativeListener, cancelable));
            // When posted, null comes back at once, so a caller off the main thread never receives
            // the AppDialog and cannot dismiss it through this value.
            return null;
        }
        Activity activity = getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            // Logged instead of shown when no live activity can host the dialog.
            FileLogger.error("AppNavigator", "No activity for dialog: " + text(message));
            return null;
        }
        AppDialog.Builder builder = new AppDialog.Builder(activity);
        // A Drawable is used as it is, and an Integer only when it is above 0; any other value
        // leaves no icon.
        if (icon instanceof Drawable) {
            builder.setIcon((Drawable) icon);
        } else if (icon instanceof Integer && (Integer) icon > 0) {
            builder.setIcon((Integer) icon);
        }
        builder.setTitle(text(title)).setMessage(text(message)).setCancelable(cancelable);
        CharSequence positiveText = text(positive);
        // Example: positive given as null or 0 gives a button with the platform OK text, so every
        // dialog here has at least one button.
        builder.setPositiveButton(positiveText != null ? positiveText : activity.getString(android.R.string.ok), positiveListener);
        // The negative button appears only when its text resolves; a null or 0 negative leaves it
        // out.
        if (text(negative) != null) {
            builder.setNegativeButton(text(negative), negativeListener);
        }
        // create already puts the dialog on screen, so it is recorded in dialogs only after it is
        // showing.
        AppDialog dialog = builder.create();
        // Each dialog removes itself from dialogs when dismissed, so the list holds only dialogs
        // that have not been dismissed.
        dialog.getDialog().setOnDismissListener(d -> dialogs.remove(dialog));
        dialogs.add(dialog);
        return dialog;
    }

    public AppDialog showDialog(Object title, Object message) {
        return showDialog(null, title, message, null, null, null, null, true);
    }

    public AppDialog showDialog(Object title, Object message, MessageType type) {
        return showDialog(title, message);
    }

    public AppDialog showDialog(Object title, Object message, Object button, DialogInterface.OnClickListener listener) {
        return showDialog(null, title, message, button, listener, null, null, true);
    }

    public AppDialog showDialog(Object title, Object message, Object button, DialogInterface.OnClickListener listener, boolean cancelable) {
        return showDialog(null, title, message, button, listener, null, null, cancelable);
    }

    public AppDialog showDialog(Object icon, Object title, Object message, Object button, DialogInterface.OnClickListener listener, boolean cancelable) {
        return showDialog(icon, title, message, button, listener, null, null, cancelable);
    }

    public AppDialog showDialog(Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                                Object negative, DialogInterface.OnClickListener negativeListener) {
        return showDialog(null, title, message, positive, positiveListener, negative, negativeListener, true);
    }

    public AppDialog showDialog(Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                                Object negative, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        return showDialog(null, title, message, positive, positiveListener, negative, negativeListener, cancelable);
    }

    /** The job-change prompts build their message as HTML lines (joined with <br/>). */
    public AppDialog showAlert(Object title, Object message) {
        // Only a String containing the exact "<br/>" tag is parsed as HTML; other text and
        // resource ids pass through unchanged, so "<br>" would stay literal.
        boolean html = message instanceof String && ((String) message).contains("<br/>");
        return showDialog(title, html ? Html.fromHtml((String) message, Html.FROM_HTML_MODE_LEGACY) : message);
    }

    public AppDialog showAlert(Object title, Object message, Object button, DialogInterface.OnClickListener listener) {
        return showDialog(title, message, button, listener);
    }

    public AppDialog showAlert(Object title, Object message, Object button, DialogInterface.OnClickListener listener, boolean cancelable) {
        return showDialog(title, message, button, listener, cancelable);
    }

    public AppDialog showAlertDialog(Object title, Object message) {
        return showDialog(title, message);
    }

    public AppDialog showAlertDialog(Object title, Object message, Object button, DialogInterface.OnClickListener listener) {
        return showDialog(title, message, button, listener);
    }

    public AppDialog showAlertDialog(Object title, Object message, Object button, DialogInterface.OnClickListener listener, boolean cancelable) {
        return showDialog(title, message, button, listener, cancelable);
    }

    public AppDialog showAlertDialog(Object icon, Object title, Object message, Object button, DialogInterface.OnClickListener listener, boolean cancelable) {
        return showDialog(icon, title, message, button, listener, cancelable);
    }

    public AppDialog showAlertDialogWithAction(Object icon, Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                                               Object negative, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        return showDialog(icon, title, message, positive, positiveListener, negative, negativeListener, cancelable);
    }

    public AppDialog showAlertById(Object title, Object message) {
        return showDialog(title, message);
    }

    public AppDialog showAlertMessage(Object title, Object message) {
        return showDialog(title, message);
    }

    public AppDialog showAlertMessage(Object title, Object message, Object button, DialogInterface.OnClickListener listener) {
        return showDialog(title, message, button, listener);
    }

    public AppDialog showAlertText(Object title, Object message) {
        return showDialog(title, message);
    }

    public AppDialog showAlertWithAction(Object title, Object message, Object button, DialogInterface.OnClickListener listener) {
        return showDialog(title, message, button, listener);
    }

    public AppDialog showAlertWithListener(Object title, Object message, Object button, DialogInterface.OnClickListener listener) {
        return showDialog(title, message, button, listener);
    }

    public AppDialog showActionAlert(Object title, Object message, Object button, DialogInterface.OnClickListener listener) {
        return showDialog(title, message, button, listener);
    }

    public AppDialog showActionDialog(Object title, Object message, Object button, DialogInterface.OnClickListener listener) {
        return showDialog(title, message, button, listener);
    }

    /**
     * A message with one action, kept on screen until dismissed.
     */
    public Snackbar showActionDialog(Object message, Object action, View.OnClickListener listener, MessageType type) {
        // This overload builds an indefinite snackbar, not a dialog; Java picks it when a
        // View.OnClickListener and a MessageType are passed.
        return showSnackbar(message, action, listener, type);
    }

    public AppDialog showDialogText(Object title, Object message) {
        return showDialog(title, message);
    }

    public AppDialog showDialogWithButton(Object title, Object message, Object button, DialogInterface.OnClickListener listener) {
        return showDialog(title, message, button, listener);
    }

    public AppDialog showDialogWithCancel(Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                                          Object negative, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        return showDialog(title, message, positive, positiveListener, negative, negativeListener, cancelable);
    }

    public AppDialog showDialogWithIcon(Object icon, Object title, Object message) {
        return showDialog(icon, title, message, null, null, null, null, true);
    }

    public AppDialog showIconAlert(Object icon, Object title, Object message) {
        return showDialogWithIcon(icon, title, message);
    }

    public AppDialog showResourceAlert(Object title, Object message) {
        return showDialog(title, message);
    }

    public AppDialog showResourceDialog(Object icon, Object title, Object message, Object button, DialogInterface.OnClickListener listener) {
        return showDialog(icon, title, message, button, listener, true);
    }

    public AppDialog showCustomDialog(Object title, Object message, Object button, DialogInterface.OnClickListener listener, boolean cancelable) {
        return showDialog(title, message, button, listener, cancelable);
    }

    public AppDialog showCustomMessageDialog(Object icon, Object title, Object message, Object button, DialogInterface.OnClickListener listener, boolean cancelable) {
        return showDialog(icon, title, message, button, listener, cancelable);
    }

    public AppDialog showInfoDialog(Object title, Object message) {
        return showDialog(title, message);
    }

    public AppDialog showInfoDialog(Object title, Object message, Object button, DialogInterface.OnClickListener listener) {
        return showDialog(title, message, button, listener);
    }

    public AppDialog showInfoDialog(Object title, Object message, Object button, DialogInterface.OnClickListener listener, boolean cancelable) {
        return showDialog(title, message, button, listener, cancelable);
    }

    public AppDialog showMessageAlert(Object title, Object message) {
        return showDialog(title, message);
    }

    public AppDialog showMessageDialog(Object message) {
        return showDialog(null, message);
    }

    public AppDialog showMessageDialog(Object title, Object message) {
        return showDialog(title, message);
    }

    public AppDialog showMessageDialog(Object title, Object message, Object button, DialogInterface.OnClickListener listener) {
        return showDialog(title, message, button, listener);
    }

    public AppDialog showMessageDialog(Object icon, Object title, Object message, Object button, DialogInterface.OnClickListener listener, boolean cancelable) {
        return showDialog(icon, title, message, button, listener, cancelable);
    }

    public AppDialog showMessageWithAction(Object title, Object message, Object button, DialogInterface.OnClickListener listener) {
        return showDialog(title, message, button, listener);
    }

    public AppDialog showOneButtonDialog(Object title, Object message, Object button, DialogInterface.OnClickListener listener, boolean cancelable) {
        return showDialog(title, message, button, listener, cancelable);
    }

    public AppDialog showSingleButtonDialog(Object title, Object message, Object button, DialogInterface.OnClickListener listener, boolean cancelable) {
        return showDialog(title, message, button, listener, cancelable);
    }

    public AppDialog showRationaleDialog(Object title, Object message, Object button, DialogInterface.OnClickListener listener, boolean cancelable) {
        return showDialog(title, message, button, listener, cancelable);
    }

    public AppDialog showRetryDialog(Object title, Object message, Object button, DialogInterface.OnClickListener listener, boolean cancelable) {
        return showDialog(title, message, button, listener, cancelable);
    }

    public AppDialog showSuccessDialog(Object title, Object message, Object button, DialogInterface.OnClickListener listener, boolean cancelable) {
        return showDialog(title, message, button, listener, cancelable);
    }

    public AppDialog showTextAlert(Object title, Object message) {
        return showDialog(title, message);
    }

    public AppDialog showTextAlertDialog(Object title, Object message, Object button, DialogInterface.OnClickListener listener) {
        return showDialog(title, message, button, listener);
    }

    public AppDialog showTextDialog(Object title, Object message) {
        return showDialog(title, message);
    }

    public AppDialog showTextDialog(Object title, Object message, Object button, DialogInterface.OnClickListener listener) {
        return showDialog(title, message, button, listener);
    }

    public AppDialog showTextDialog(Object title, Object message, Object button, DialogInterface.OnClickListener listener, boolean cancelable) {
        return showDialog(title, message, button, listener, cancelable);
    }

    public AppDialog showConfirmDialog(Object title, Object message, Object button, DialogInterface.OnClickListener listener) {
        return showDialog(title, message, button, listener);
    }

    /**
     * A snackbar, chosen over the dialog forms by a View.OnClickListener and a MessageType
     * argument.
     */
    public Snackbar showConfirmDialog(Object message, Object action, View.OnClickListener listener, MessageType type) {
        return showSnackbar(message, action, listener, type);
    }

    public AppDialog showConfirmDialog(Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                                       Object negative, DialogInterface.OnClickListener negativeListener) {
        return showDialog(title, message, positive, positiveListener, negative, negativeListener);
    }

    public AppDialog showConfirmDialog(Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                                       Object negative, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        return showDialog(title, message, positive, positiveListener, negative, negativeListener, cancelable);
    }

    public AppDialog showConfirm(Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                                 Object negative, DialogInterface.OnClickListener negativeListener) {
        return showDialog(title, message, positive, positiveListener, negative, negativeListener);
    }

    public AppDialog showConfirm(Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                                 Object negative, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        return showDialog(title, message, positive, positiveListener, negative, negativeListener, cancelable);
    }

    public AppDialog showConfirmation(Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                                      Object negative, DialogInterface.OnClickListener negativeListener) {
        return showDialog(title, message, positive, positiveListener, negative, negativeListener);
    }

    public AppDialog showConfirmationDialog(Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                                            Object negative, DialogInterface.OnClickListener negativeListener) {
        return showDialog(title, message, positive, positiveListener, negative, negativeListener);
    }

    public AppDialog showConfirmationDialog(Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                                            Object negative, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        return showDialog(title, message, positive, positiveListener, negative, negativeListener, cancelable);
    }

    public AppDialog showConfirmAlert(Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                                      Object negative, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        return showDialog(title, message, positive, positiveListener, negative, negativeListener, cancelable);
    }

    public AppDialog showConfirmAlertMessage(Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                                             Object negative, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        return showDialog(title, message, positive, positiveListener, negative, negativeListener, cancelable);
    }

    public AppDialog showChoiceDialog(Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                                      Object negative, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        return showDialog(title, message, positive, positiveListener, negative, negativeListener, cancelable);
    }

    public AppDialog showTwoButtonDialog(Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                                         Object negative, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        return showDialog(title, message, positive, positiveListener, negative, negativeListener, cancelable);
    }

    public AppDialog showSettingsDialog(Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                                        Object negative, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        return showDialog(title, message, positive, positiveListener, negative, negativeListener, cancelable);
    }

    public AppDialog showPermissionDialog(Object title, Object message, Object positive, DialogInterface.OnClickListener positiveListener,
                                          Object negative, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        return showDialog(title, message, positive, positiveListener, negative, negativeListener, cancelable);
    }

    public AppDialog showErrorDialog(Object title, Object message) {
        return showDialog(title, message);
    }

    public AppDialog showErrorDialog(Object title, Object message, MessageType type) {
        return showDialog(title, message);
    }

    /**
     * An error message whose button runs the listener.
     */
    public AppDialog showErrorDialog(Object message, DialogInterface.OnClickListener listener) {
        // No title and no button text, so the default OK button is the one that runs the listener.
        return showDialog(null, message, null, listener);
    }

    public AppDialog showErrorDialog(Object title, Object message, Object button, DialogInterface.OnClickListener listener) {
        return showDialog(title, message, button, listener);
    }

    public AppDialog showErrorAlert(Object title, Object message) {
        return showDialog(title, message);
    }

    public AppDialog showFeatureUnavailable() {
        // Both ids are string resources, resolved through text when the dialog is built.
        return showDialog(R.string.error, R.string.feature_disabled_error);
    }

    public AppDialog showMessagingDisabled() {
        return showFeatureUnavailable();
    }

    /**
     * Dismisses every dialog the navigator shows.
     */
    public void dismissDialogs() {
        // Iterates over a copy, because dismissing can fire the listener that removes a dialog
        // from dialogs; the final clear drops anything left.
        for (Object dialog : new ArrayList(dialogs)) {
            ((AppDialog) dialog).dismiss();
        }
        dialogs.clear();
    }

    public void dismissDialog() {
        dismissDialogs();
    }

    public void hideDialog() {
        dismissDialogs();
    }

    public void dismissAlertDialog() {
        dismissDialogs();
    }

    public void clearDialogs() {
        dismissDialogs();
    }

    public void clearOverlays() {
        dismissDialogs();
        // Dialogs go first, then the progress.
        hideProgress();
    }

    public void hideOverlay() {
        clearOverlays();
    }

    public void cleanUpScreen() {
        clearOverlays();
        hideKeyboard();
    }

    //
    // Messages: a short notice on screen whose type the navigator reports while it stands.
    //

    /**
     * Shows the text as a toast and keeps its type as the current state until it is cleared.
     */
    public void showMessage(Object message, MessageType type) {
        CharSequence text = text(message);
        // The type is stored even when there is no text, so a null message still changes the
        // reported state.
        notice = type;
        if (text == null) {
            return;
        }
        // LONG, ERROR and NETWORK give a long toast, and every other type a short one; SUCCESS,
        // for example, is short.
        final int length = type == MessageType.LONG || type == MessageType.ERROR || type == MessageType.NETWORK ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        // text and length are captured now, while getContext is read when the toast runs, falling
        // back to the application context if no activity is on top.
        runOnUiThread(() -> Toast.makeText(getContext(), text, length).show());
    }

    public void showMessage(Object message) {
        showMessage(message, MessageType.INFO);
    }

    public void showMessage(Object message, MessageType type, long duration) {
        showMessage(message, type);
    }

    public AppDialog showMessage(Object title, Object message) {
        // With a plain second Object this overload builds a dialog, not a toast; a MessageType
        // second argument picks the toast form instead.
        return showDialog(title, message);
    }

    public AppDialog showMessage(Object message, DialogInterface.OnClickListener listener) {
        // A DialogInterface.OnClickListener argument picks this dialog form, whose OK button runs
        // the listener.
        return showDialog(null, message, null, listener);
    }

    public AppDialog showMessage(Object title, Object message, MessageType type) {
        // Unlike showDialog, this also stores the type as the current notice.
        notice = type;
        return showDialog(title, message);
    }

    /**
     * A message with an action; its type stands as the current message until it is cleared.
     */
    public void showMessage(Object message, Object action, View.OnClickListener listener, MessageType type) {
        showSnackbar(message, action, listener, type);
        // Set after the snackbar call, so the type stands even when no snackbar appeared because
        // the text or the activity was missing.
        notice = type;
    }

    public void showMessageText(Object message) {
        showMessage(message);
    }

    public void showSuccessMessage(Object message) {
        showMessage(message, MessageType.SUCCESS);
    }

    public void showNotification(Object title, Object message, MessageType type, long duration) {
        showMessage(message, type);
    }

    public void showToast(Object message) {
        showMessage(message, MessageType.INFO);
    }

    public void showToast(Object message, MessageType type) {
        showMessage(message, type);
    }

    public void showToast(Object title, Object message) {
        showMessage(message, MessageType.INFO);
    }

    public void showToastText(Object message) {
        showToast(message);
    }

    public void showToastError(Object message) {
        showMessage(message, MessageType.ERROR);
    }

    public void showErrorToast(Object message) {
        showMessage(message, MessageType.ERROR);
    }

    public void showError(Object message) {
        showMessage(message, MessageType.ERROR);
    }

    public void showError(Object message, MessageType type) {
        showMessage(message, MessageType.ERROR);
    }

    public AppDialog showError(Object title, Object message) {
        return showDialog(title, message);
    }

    public AppDialog showError(Object title, Object message, Object button, DialogInterface.OnClickListener listener) {
        return showDialog(title, message, button, listener);
    }

    public void showErrorMessage(Object message) {
        showMessage(message, MessageType.ERROR);
    }

    public void showErrorMessage(Object message, MessageType type) {
        // INFO is raised to ERROR, so the toast is long; other types, for example NETWORK or
        // SUCCESS, are kept.
        showMessage(message, type == MessageType.INFO ? MessageType.ERROR : type);
    }

    public AppDialog showErrorMessage(Object title, Object message) {
        return showDialog(title, message);
    }

    public void showErrorNotice(Object message) {
        showErrorMessage(message);
    }

    public void showErrorText(Object message) {
        showErrorMessage(message);
    }

    public void showErrorWithIcon(Object message, MessageType type) {
        showMessage(message, MessageType.ERROR);
    }

    public void showErrorWithTitle(Object message, MessageType type) {
        showMessage(message, MessageType.ERROR);
    }

    public void showBanner(Object message, MessageType type) {
        showMessage(message, type);
    }

    public void showBannerMessage(Object message, MessageType type) {
        showMessage(message, type);
    }

    /**
     * A banner: the message with an action when the listener is given.
     */
    public void showBanner(Object icon, Object title, Object message, Object action, View.OnClickListener listener, MessageType type, long duration) {
        if (listener != null) {
            // With a listener the message becomes an indefinite snackbar whose action label falls
            // back to the title; without one it is a toast.
            showMessage(message, action != null ? action : title, listener, type);
        } else {
            showMessage(message, type);
        }
    }

    public void showStatusNotification(Object icon, Object title, Object message, Object action, View.OnClickListener listener, MessageType type, long duration) {
        showBanner(icon, title, message, action, listener, type, duration);
    }

    /**
     * An error of the screen's header: the message is shown and its options stand as the error
     * status until cleared.
     */
    public void showHeaderError(Object message, HeaderOptions options) {
        // Stored before the message is shown, so getErrorStatus reports it at once. It lasts until
        // clearErrorStatus, independently of the notice that clearState removes.
        errorStatus = options;
        showMessage(message, MessageType.ERROR);
    }

    public void showHeaderOptions(Object message, HeaderOptions options) {
        showHeaderError(message, options);
    }

    /** The header's error status; code 0 while none is shown. */
    public HeaderOptions getErrorStatus() {
        // A fresh object is made on each call when none is set, so it is never the same object as
        // ERROR_HEADER or any other preset.
        return errorStatus != null ? errorStatus : new HeaderOptions(0, HeaderStyle.DEFAULT);
    }

    public void clearErrorStatus() {
        errorStatus = null;
    }

    /**
     * The type of the message on screen; HOME at home with none; null otherwise.
     */
    public MessageType getCurrentState() {
        // A stored notice wins. Without one, HOME is reported only when a host exists and holds at
        // most one entry: a count of 1 gives HOME, a count of 2 gives null.
        if (notice != null) {
            return notice;
        }
        return getUiProtocol() != null && getCurrentScreen() == HOME ? MessageType.HOME : null;
    }

    public MessageType getState() {
        return getCurrentState();
    }

    public MessageType getMessageType() {
        return notice;
    }

    public MessageType getCurrentMessageId() {
        return notice;
    }

    public void clearState() {
        notice = null;
    }

    public void dismissMessage() {
        clearState();
        // The type is cleared first and then the snackbar; a toast already on screen runs out on
        // its own.
        dismissSnackbar();
    }

    public void dismissMessages() {
        dismissMessage();
    }

    public void hideMessage() {
        dismissMessage();
    }

    public void dismissBanner() {
        dismissMessage();
    }

    public MessageType getMode() {
        return mode;
    }

    public void resetMode() {
        mode = null;
    }

    /**
     * The navigator keeps no user of its own; what it would save is kept by the screens.
     */
    public Object getUser() {
        return null;
    }

    public void save() {
    }

    //
    // Snackbar.
    //

    /**
     * Shows a snackbar on the current screen with an action, kept until dismissed.
     */
    public Snackbar showSnackbar(Object message, Object action, View.OnClickListener listener, MessageType type) {
        Activity activity = getCurrentActivity();
        if (activity == null || text(message) == null) {
            return null;
        }
        // Only one snackbar at a time: the earlier one is dismissed and its type reset before the
        // new one is made.
        dismissSnackbar();
        // Anchored to the activity's content view; LENGTH_INDEFINITE keeps it on screen until it
        // is dismissed or replaced.
        snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text(message), Snackbar.LENGTH_INDEFINITE);
        // Without a listener no action button is added, whatever action holds.
        if (listener != null) {
            snackbar.setAction(text(action), listener);
        }
        snackbarType = type;
        snackbar.show();
        return snackbar;
    }

    public Snackbar showSnackbar(Object message, MessageType type, int duration) {
        Activity activity = getCurrentActivity();
        if (activity == null || text(message) == null) {
            return null;
        }
        dismissSnackbar();
        // duration is a Snackbar length constant or a time in milliseconds, both of which
        // Snackbar.make accepts.
        snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text(message), duration);
        snackbarType = type;
        snackbar.show();
        return snackbar;
    }

    public Snackbar showSnackbar(Object message) {
        return showSnackbar(message, MessageType.INFO, Snackbar.LENGTH_LONG);
    }

    /**
     * A snackbar anchored at the view, for a message about it.
     */
    public Snackbar showSnackbar(View view, Object message) {
        if (view == null || text(message) == null) {
            return null;
        }
        dismissSnackbar();
        // Snackbar.make walks up from the given view to a suitable parent, so any view in the
        // layout can serve as the anchor.
        snackbar = Snackbar.make(view, text(message), Snackbar.LENGTH_LONG);
        snackbarType = MessageType.INFO;
        snackbar.show();
        return snackbar;
    }

    public void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        // Reset even when no snackbar exists, so an old type never outlives its snackbar.
        snackbarType = null;
    }

    public MessageType getSnackbarType() {
        // A snackbar that timed out on its own is still referenced, so isShownOrQueued decides,
        // and a snackbar that is gone reports null.
        return snackbar != null && snackbar.isShownOrQueued() ? snackbarType : null;
    }

    //
    // Keyboard.
    //

    public void hideKeyboard() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        // With no focused view, the decor view's window token is used, which still reaches the
        // same window.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Flags 0 hide the keyboard however it was opened.
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void dismissKeyboard() {
        hideKeyboard();
    }

    public void hideSoftKeyboard() {
        hideKeyboard();
    }

    public void clearFocus() {
        Activity activity = getCurrentActivity();
        if (activity != null && activity.getCurrentFocus() != null) {
            // Focus is cleared before hiding, so hideKeyboard then falls back to the decor view's
            // token.
            activity.getCurrentFocus().clearFocus();
        }
        hideKeyboard();
    }

    public void showKeyboard() {
        Activity activity = getCurrentActivity();
        View view = activity != null ? activity.getCurrentFocus() : null;
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT is a soft request that the system may decline; without a focused view
            // nothing happens.
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    //
    // Header.
    //

    public void setTitle(String title) {
        UIProtocol uiProtocol = getUiProtocol();
        if (uiProtocol != null) {
            uiProtocol.setTitle(title);
        }
    }

    /**
     * Whether the header shows its back button for the current screen.
     */
    public void setBackEnabled(boolean enabled) {
        backEnabled = enabled;
        // The header is redrawn at once, so the new flag shows without waiting for the next screen
        // change.
        refreshHeader();
    }

    public boolean isBackEnabled() {
        return backEnabled;
    }

    /**
     * The header shows the state of the current screen again.
     */
    public void refreshHeader() {
        UIProtocol uiProtocol = getUiProtocol();
        if (uiProtocol != null) {
            uiProtocol.onTransactionsDone();
        }
    }

    public void refreshToolbar() {
        refreshHeader();
    }

    public void updateNavigation() {
        refreshHeader();
    }

    public void resetActionBar() {
        UIProtocol uiProtocol = getUiProtocol();
        if (uiProtocol != null) {
            uiProtocol.clearHeader();
        }
    }

    /**
     * Puts the view in the right corner of the header.
     */
    public void setRightNavView(View view, View.OnClickListener listener) {
        UIProtocol uiProtocol = getUiProtocol();
        if (uiProtocol != null) {
            uiProtocol.setHeaderButton(view, listener);
        }
    }

    public void setActionView(TextView view, View.OnClickListener listener) {
        setRightNavView(view, listener);
    }

    public void setToolbarAction(TextView view, View.OnClickListener listener) {
        setRightNavView(view, listener);
    }

    public void showHeaderAction(TextView view, View.OnClickListener listener) {
        setRightNavView(view, listener);
    }

    public void clearActionView() {
        setRightNavView(null, null);
    }

    public void hideHeader() {
        UIProtocol uiProtocol = getUiProtocol();
        if (uiProtocol != null) {
            uiProtocol.hideHeader();
        }
    }

    public void hideToolbar() {
        hideHeader();
    }

    public void showToolbar() {
        UIProtocol uiProtocol = getUiProtocol();
        if (uiProtocol != null) {
            uiProtocol.showHeader();
        }
    }

    /**
     * The header view of the screen host, or null without one.
     */
    public View getToolbar() {
        UIProtocol uiProtocol = getUiProtocol();
        return uiProtocol != null ? uiProtocol.findViewById(uiProtocol.getContainerId()) : null;
    }

    /**
     * The status bar takes the colour of the theme again.
     */
    public void resetStatusBarColor() {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            TypedValue value = new TypedValue();
            // resolveAttribute returns false when the theme lacks the attribute, and the colour
            // then stays; when the attribute resolves to a plain colour, value.data holds it as
            // ARGB.
            if (activity.getTheme().resolveAttribute(android.R.attr.statusBarColor, value, true)) {
                activity.getWindow().setStatusBarColor(value.data);
            }
        }
    }

    public int getActionBarHeight() {
        UIProtocol uiProtocol = getUiProtocol();
        // 0 without a host, so getContentHeight is then the full screen height.
        return uiProtocol != null ? uiProtocol.getHeaderHeight() : 0;
    }

    public int getScreenHeight() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Pixels from the current display metrics; with no activity on top they come from the
        // application context.
        return metrics.heightPixels;
    }

    public int getScreenWidth() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * Height left for a screen below the header.
     */
    public int getContentHeight() {
        // Example: a 2000 px screen with a 168 px header leaves 1832 px.
        return getScreenHeight() - getActionBarHeight();
    }

    public void logClick() {
        BaseFragment fragment = getTopFragment();
        // Logs null when the container holds no BaseFragment.
        FileLogger.debug("AppNavigator", "Click on " + (fragment != null ? fragment.getFragmentName() : null));
    }

    //
    // Fonts.
    //

    public void setFonts(Typeface regular, Typeface italic, Typeface semiBold, Typeface semiBoldItalic, Typeface bold, Typeface boldItalic) {
        this.regular = regular;
        this.italic = italic;
        this.semiBold = semiBold;
        this.semiBoldItalic = semiBoldItalic;
        this.bold = bold;
        this.boldItalic = boldItalic;
    }

    public Typeface getTypeface() {
        // Same face as getRegularTypeface; null until setFonts has run.
        return regular;
    }

    public Typeface getRegularTypeface() {
        return regular;
    }

    public Typeface getMediumTypeface() {
        // Medium maps to the semi-bold face given to setFonts.
        return semiBold;
    }

    public Typeface getBoldTypeface() {
        return bold;
    }
}
