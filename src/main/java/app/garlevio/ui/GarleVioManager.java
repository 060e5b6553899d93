/*
 * Lazily creates one shared manager that builds a GarleVioView for a fragment and forwards resume,
 * pause and release calls to it. attachMap registers both the view and the manager as observers of
 * that fragment's lifecycle. On ON_DESTROY the manager clears the static instance, so the next
 * getInstance call builds a fresh manager. The tag string is kept here and pushed to the attached
 * button, whether setTag runs before or after attachButton.
 */
package app.garlevio.ui;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import watson.assistant.ViewMode;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.garleVio.view.GarleVioButton;

import java.util.List;

public class GarleVioManager implements LifecycleEventObserver
{
    /**
     * Set to null again on ON_DESTROY, so its lifetime follows the last attached fragment.
     */
    private static GarleVioManager instance = null;

    private GarleVioView mapObserver;
    private GarleVioButton garleVioButton;
    private String tag;

    private GarleVioManager()
    {

    }

    /**
     * Builds the manager on the first call, and again after a destroy event has cleared the
     * instance.
     */
    public static GarleVioManager getInstance()
    {
        if (instance == null)
        {
            instance = new GarleVioManager();
        }
        return instance;
    }

    public void releaseMap()
    {
        if (mapObserver != null)
        {
            mapObserver.dismissTagDialog();
        }
    }

    public void attachMap(Fragment fragment, ViewMode viewMode, List<String> libraryTag,
                          GarleVioView.ResponseCallback responseCallback)
    {
        // the view is created in the mode that is passed in
        mapObserver = new GarleVioView(fragment, viewMode, libraryTag, responseCallback);
        // The view observes the lifecycle itself, and the manager also observes it so it can drop
        // the singleton on destroy.
        fragment.getLifecycle().addObserver(mapObserver);
        fragment.getLifecycle().addObserver(this);
    }

    /**
     * attachMap must have run first, because mapObserver is used here without a null check;
     * pauseMap has the same requirement.
     */
    public void resumeMap()
    {
        mapObserver.show();
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event)
    {
        if (event == Lifecycle.Event.ON_DESTROY)
        {
            FileLogger.debug("SmartViewManager", "cleanup");
            instance = null;
        }
    }

    public void pauseMap()
    {
        mapObserver.showTagDialog();
    }

    /**
     * Applies the stored tag at once, so a tag set earlier reaches a button attached later.
     */
    public void attachButton(GarleVioButton buttonView)
    {
        garleVioButton = buttonView;
        buttonView.setTag(tag);
    }

    public void setTag(String tag)
    {
        this.tag = tag;
        if (garleVioButton != null)
        {
            garleVioButton.setTag(tag);
        }
    }
}
