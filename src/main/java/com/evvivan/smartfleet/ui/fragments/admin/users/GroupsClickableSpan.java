/*
 * Clickable "+N more" link in the delete prompt that opens a non-cancellable, plain-info bottom
 * sheet listing the name of every group it was given, in the list's order. The sheet is stored in
 * the fragment's activeDialog so the fragment can dismiss it later. Nothing opens if the fragment
 * has no context.
 */
package com.evvivan.smartfleet.ui.fragments.admin.users;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.GroupInfo;

import java.util.List;
import java.util.stream.Collectors;

class GroupsClickableSpan extends ClickableSpan {
    final UserListFragment fragment;
    final List<GroupInfo> groups;

    GroupsClickableSpan(UserListFragment fragment, List<GroupInfo> groups) {
        this.fragment = fragment;
        this.groups = groups;
    }

    public static String getGroupName(GroupInfo g) {
        return readGroupName(g);
    }

    private static String readGroupName(GroupInfo g) {
        return g.groupName;
    }

    @Override
    public void onClick(View widget) {
        if (fragment.getContext() == null) {
            return;
        }
        fragment.activeDialog = BottomSheetPicker
                .with(fragment.getContext())
                .setMode(BottomSheetPicker.ListMode.PLAIN_INFO)
                .setTitle(R.string.admin_delete_user_group_title)
                .setItems(groups.stream().map(g -> readGroupName(g)).collect(Collectors.toList()))
                .setCancelable(false)
                .setSelectionListener(null)
                .build();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Keeps the colouring applied by ClickableSpan but drops its default underline.
        ds.setUnderlineText(false);
    }
}
