/*
 * Tracks the app's activities through the platform lifecycle callbacks and is registered once as a
 * singleton. Static counters of started, stopped, resumed and paused callbacks answer whether the
 * app is visible and in front. Instance fields keep the activity list, the latest UIProtocol
 * activity, the latest other activity and the activity last resumed. When a UIProtocol activity is
 * created and a tracked activity of the same class lives in another task, every tracked activity
 * is finished first. The counters restart from zero whenever no UIProtocol or other activity
 * reference is held.
 */
package app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.evvivan.framework.ui.UIProtocol;
import com.evvivan.framework.util.FileLogger;

import java.util.ArrayList;
import java.util.Iterator;

public class AppStateListener implements Application.ActivityLifecycleCallbacks {
    private static AppStateListener instance = null;
    /**
     * Counters are static and only compared in pairs, so their difference matters, not their size;
     * onActivityCreated resets all four together.
     */
    private static int pausedCount = 0;
    private static int resumedCount = 0;
    private static int stoppedCount = 0;
    private static int startedCount = 0;
    /**
     * Holds activities from creation until destruction, in creation order.
     */
    private ArrayList activities = new ArrayList();
    private UIProtocol uiProtocol = null;
    private Activity lastNonUiActivity = null;
    /**
     * Set on each resume and cleared only when that activity is destroyed, so it stays set while
     * the activity is paused.
     */
    private Activity currentActivity = null;

    private AppStateListener() {
    }

    public static synchronized AppStateListener getInstance() {
        if (instance == null) {
            instance = new AppStateListener();
        }
        return instance;
    }

    public static boolean isForeground() {
        // Worked example, A opens B: A paused (paused 1), B started (started 2), B resumed
        // (resumed 2), A stopped (stopped 1); started 2 > stopped 1 and resumed 2 > paused 1, so
        // the app still counts as in front.
        return isStarted() && !isPaused() && getInstance().currentActivity != null;
    }

    public static boolean isStarted() {
        return startedCount > stoppedCount;
    }

    public static boolean isPaused() {
        return resumedCount <= pausedCount;
    }

    Activity getTopActivity() {
        Activity activity = this.currentActivity;
        if (activity != null) {
            return activity;
        }
        UIProtocol uIProtocol = this.uiProtocol;
        // Falls back to the UIProtocol activity, then to the last other activity; null when none
        // is held.
        return uIProtocol != null ? uIProtocol : this.lastNonUiActivity;
    }

    public ArrayList getActivities() {
        return this.activities;
    }

    public Activity getCurrentActivity() {
        return this.currentActivity;
    }

    UIProtocol getUiProtocol() {
        return this.uiProtocol;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        FileLogger.debug("AppStateListener", "onActivityCreated");
        if (activity instanceof UIProtocol) {
            Iterator it = this.activities.iterator();
            while (true) {
                if (it.hasNext()) {
                    Activity previousActivity = (Activity) it.next();
                    // Needs the same class in a different task id; an instance of the same class
                    // in the same task does not trigger the clear.
                    if ((previousActivity instanceof UIProtocol) && activity.getClass().equals(previousActivity.getClass()) && activity.getTaskId() != previousActivity.getTaskId()) {
                        FileLogger.debug("AppStateListener", "onActivityCreated : Activity from different task. Clear previous task.");
                        Iterator tracked = this.activities.iterator();
                        while (tracked.hasNext()) {
                            ((Activity) tracked.next()).finishAndRemoveTask();
                        }
                        this.uiProtocol = null;
                        this.lastNonUiActivity = null;
                        this.currentActivity = null;
                        // References and list are dropped after finishing, so the reset check
                        // below sees nothing held and zeroes the counters.
                        this.activities.clear();
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        // True on the first creation in the process, after the clear above, and after both
        // references were destroyed.
        if (this.uiProtocol == null && this.lastNonUiActivity == null) {
            stoppedCount = 0;
            startedCount = 0;
            pausedCount = 0;
            resumedCount = 0;
        }
        if (activity instanceof UIProtocol) {
            this.uiProtocol = (UIProtocol) activity;
        } else {
            this.lastNonUiActivity = activity;
        }
        this.activities.add(activity);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
        FileLogger.debug("AppStateListener", "onActivityDestroyed activity " + activity);
        if (activity == this.uiProtocol) {
            this.uiProtocol = null;
        } else if (activity == this.lastNonUiActivity) {
            this.lastNonUiActivity = null;
        }
        if (this.currentActivity == activity) {
            this.currentActivity = null;
        }
        this.activities.remove(activity);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
        FileLogger.debug("AppStateListener", "onActivityPaused");
        pausedCount++;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
        FileLogger.debug("AppStateListener", "onActivityResumed");
        resumedCount++;
        this.currentActivity = activity;
        if (activity instanceof UIProtocol) {
            this.uiProtocol = (UIProtocol) activity;
            UiEvents.onUiActivityResumed();
        } else {
            this.lastNonUiActivity = activity;
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
        FileLogger.debug("AppStateListener", "onActivityStarted");
        startedCount++;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
        FileLogger.debug("AppStateListener", "onActivityStopped");
        stoppedCount++;
    }
}
