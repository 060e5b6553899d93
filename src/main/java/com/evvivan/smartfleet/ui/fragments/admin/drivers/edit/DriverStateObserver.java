/*
 * Reacts to changes of the edit view model's editing flag for EditDriverWorkFragment. When editing
 * turns off, it drops unsaved tag choices by copying originalTags back into selectedTags and
 * reloads the uploaded document list from the driver record. In both cases it then calls initViews
 * to redraw the page.
 */
package com.evvivan.smartfleet.ui.fragments.admin.drivers.edit;

import androidx.lifecycle.Observer;

import com.evvivan.smartfleet.utility.AppUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import java.util.ArrayList;

class DriverStateObserver implements Observer<Boolean>
{

    final EditDriverWorkFragment fragment;

    DriverStateObserver(EditDriverWorkFragment instance)
    {
        this.fragment = instance;
    }

    public static boolean isNotBlankField(final String value)
    {
        return hasText(value);
    }

    /**
     * @return true if the value is not blank
     */
    private static boolean hasText(final String value)
    {
        return !AppUtils.isBlankString(value);
    }

    @Override
    public void onChanged(Boolean aBoolean)
    {
        onUpdated(aBoolean);
    }

    public void onUpdated(Boolean editing)
    {
        if (!editing) {
            if (fragment.selectedTags != null && fragment.originalTags != null) {
                fragment.selectedTags = new ArrayList<>(fragment.originalTags);
            }
            if (!AppUtils.isBlankString(fragment.driver.getUserDocs())) {
                // For example, a saved list "b.pdf,a.pdf" is split on commas, sorted to [a.pdf,
                // b.pdf] and filtered by NotBlankPredicate before the view model gets it.
                fragment.viewModel.setUploadedDocs((List) Arrays.stream(fragment.driver.getUserDocs().split(",")).sorted().filter(new NotBlankPredicate())
                        .collect(Collectors.toList()));
            } else {
                fragment.viewModel.setUploadedDocs(null);
            }
        }
        fragment.initViews();
    }


}
