/*
 * Makes the "+N more" text in the delete prompt clickable. A tap opens a read-only bottom sheet
 * that names every group the user administers, not just the four shown inline.
 */
package com.evvivan.smartfleet.ui.fragments.admin.users.edit;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.GroupInfo;

import java.util.stream.Collectors;

import java.util.List;

class AdminGroupLinkSpan extends ClickableSpan {
    final EditUserFragment fragment;
    final List groups;
    AdminGroupLinkSpan(EditUserFragment fragment, List groups) {
        super();
        this.fragment = fragment;
        this.groups = groups;
    }

    /**
     * Used as a method reference in onClick to turn each GroupInfo into the text of one row.
     */
    public static String getGroupName(GroupInfo groupInfo) {
        return extractGroupName(groupInfo);
    }

    private static String extractGroupName(GroupInfo groupInfo) {
        return groupInfo.groupName;
    }

    @Override
    public void onClick(View widget) {
        // The sheet is stored on the fragment so EditUserFragment can dismiss it. It has no item
        // listener and cannot be cancelled, so it closes only through its own controls.
        fragment.groupsDialog = BottomSheetPicker.newBuilder(widget.getContext()).setMode(BottomSheetPicker.ListMode.PLAIN_INFO).setTitle(R.string.admin_delete_user_group_title).setItems((List) ((List<GroupInfo>) groups).stream().map(AdminGroupLinkSpan::getGroupName).collect(Collectors.toList())).setCancelable(false).setOnItemClickListener(null).show();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Keeps the link colour set by the base span but drops its underline.
        ds.setUnderlineText(false);
    }
}
