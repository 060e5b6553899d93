/*
 * A selector data source for the groups that can become the parent of the group with this id. load
 * enqueues a comm task. The task's handler stores the returned list, sorted by name without regard
 * to case, and calls whichever callback was passed to load last. Until that succeeds, getData
 * returns just the current selection. Afterwards the selection is merged into the fetched list, so
 * it is always offered as long as one is set.
 */
package com.evvivan.smartfleet.ui.fragments.admin;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.groups.FleetGroupParentListCommTask;
import com.evvivan.smartfleet.communication.commTasks.groups.FleetGroupParentListCommTask.Parent;

import app.BaseApplication;
import app.fetch.SelectorHelper;
import app.fetch.SelectorSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ParentGroupDataProvider implements SelectorSource {
    private List<Parent> parents;
    private Parent selectedParent;
    private FleetGroupParentListCommTask commTask;
    /**
     * Sent with each request, so the server can answer for this particular group.
     */
    private String groupId;

    private boolean loading;
    private Callback pendingCallback;

    public ParentGroupDataProvider(String groupId, Parent selectedParent) {
        this.groupId = groupId;
        this.selectedParent = selectedParent;
    }

    @Override
    public void load(final Callback callback) {
        // A call while a request is in flight starts nothing; the request reports to its callback.
        pendingCallback = callback;
        if (loading) {
            return;
        }
        // Cleared only when the handler sees message code 0 or 1. Until then, further load calls
        // only replace pendingCallback.
        loading = true;
        commTask = new FleetGroupParentListCommTask(groupId, new CommunicationHandler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        pendingCallback.onError();
                        loading = false;
                        break;
                    }
                    case 1: {
                        // Replaces any earlier list. Code 0 leaves parents as it was, so a failed
                        // first load keeps needsLoad true.
                        parents = commTask.getParentList();
                        Collections.sort(parents, new Comparator<Parent>() {
                            @Override public int compare(
                                    Parent p1, Parent p2) {
                                return p1.getParentName().toUpperCase(Locale.US)
                                        .compareTo(p2.getParentName().toUpperCase(Locale.US));
                            }
                        });
                        pendingCallback.onLoaded();
                        loading = false;
                        break;
                    }
                }
            }
        });
        CommunicationService.getInstance().enqueue(commTask);
    }

    @Override
    public boolean needsLoad() {
        // There is no feature-flag check, unlike the other providers. Once a fetch succeeds, this
        // never asks for another load.
        return parents == null;
    }

    @Override
    public int getViewType() {
        return SelectorHelper.defaultViewType(this);
    }

    @Override
    public String getLoadingMessage() {
        return BaseApplication.getAppContext().getString(R.string.edit_group_loading_parent_groups);
    }

    @Override
    public String getErrorMessage() {
        return BaseApplication.getAppContext().getString(R.string.edit_vehicle_driver_loading_error);
    }

    @Override
    public List<Parent> getData() {
        // Before a fetch, only the current selection is shown, as a one-item list. The result is
        // null when there is neither a selection nor a fetched list.
        if (parents == null && selectedParent != null) {
            ArrayList<Parent> partialParents = new ArrayList<>();
            partialParents.add(selectedParent);
            return partialParents;
        } else if (parents != null) {

            // The selection is added to the fetched list itself if equals finds no match, then the
            // list is re-sorted. For example, fetched [Zeta, Alpha] with selection Mid gives
            // [Alpha, Mid, Zeta].
            if (selectedParent != null && !parents.contains(selectedParent)) {
                parents.add(selectedParent);
            }
            Collections.sort(parents, new Comparator<Parent>() {
                @Override public int compare(Parent p1, Parent p2) {
                    return p1.getParentName().toUpperCase(Locale.US)
                            .compareTo(p2.getParentName().toUpperCase(Locale.US));
                }
            });
        }

        return parents;
    }

    /**
     * Used at the next getData call. A selection that was already merged stays in the list.
     */
    public void setSelectedParent(Parent selectedParent) {
        this.selectedParent = selectedParent;
    }
}
