/*
 * Holds one group under edit, a flat map of its form fields, and an observable edit-mode flag.
 * setGroup must run first, because it creates the map that the refresh methods fill. Each refresh
 * copies the group's current values into the map before it changes the flag, so observers reading
 * the map see fresh values. Flag writes use setValue on the main thread and postValue on any other
 * thread.
 */
package com.evvivan.smartfleet.ui.fragments.admin.groups.edit;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import com.evvivan.smartfleet.dbobjects.UserGroup;

import java.util.HashMap;

public class GroupEditViewModel extends ViewModel
{
	private HashMap formMap;
	private UserGroup group;
	private final MutableLiveData<Boolean> editing = new MutableLiveData<>(Boolean.FALSE);

	private void populateFormMap()
	{
		// Clearing removes any extra keys a caller added through getFormMap, so after a refresh
		// the map holds only these nine keys.
		formMap.clear();

		formMap.put("groupName", group.getName());
		formMap.put("description", group.getDescription());
		formMap.put("administrators", group.getUserList());
		formMap.put("parentGroupId", group.getParentId());
		formMap.put("parentGroupName", group.getParentName());
		formMap.put("configId", group.getConfigId());
		formMap.put("configName", group.getConfigName());
		formMap.put("textColor", group.getColor());
		formMap.put("bgColor", group.getBgColor());
	}

	public HashMap getFormMap()
	{
		return formMap;
	}

	public UserGroup getGroup()
	{
		return group;
	}

	public void setGroup(UserGroup group)
	{
		this.group = group;
		// Each new group gets an empty map, and it stays empty until refreshAndStartEditing or
		// refreshAndStopEditing fills it.
		this.formMap = new HashMap();
	}

	public void observeEditing(LifecycleOwner owner, Observer<Boolean> observer)
	{
		editing.observe(owner, observer);
	}

	boolean isEditing()
	{
		// A null value counts as not editing.
		return editing.getValue() != null && editing.getValue();
	}

	public void refreshAndStartEditing()
	{
		populateFormMap();
		// LiveData allows setValue only on the main thread. From another thread, postValue hands
		// the change to the main thread, so observers are notified later, not during this call.
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			editing.setValue(Boolean.TRUE);
		}
		else
		{
			editing.postValue(Boolean.TRUE);
		}
	}

	public void refreshAndStopEditing()
	{
		populateFormMap();
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			editing.setValue(Boolean.FALSE);
		}
		else
		{
			editing.postValue(Boolean.FALSE);
		}
	}

	public void stopEditing()
	{
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			editing.setValue(Boolean.FALSE);
		}
		else
		{
			editing.postValue(Boolean.FALSE);
		}
	}

	// Other names the screen uses: refill the form from the group and leave edit mode.
	public void reset() { refreshAndStopEditing(); }
	public void clearEdits() { refreshAndStopEditing(); }
}
