package com.evvivan.sendbird.utils;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.widget.EditText;

import com.evvivan.smartfleet.auth.UserManager;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.User;

import java.util.List;

public class ChannelUtils
{
    private ChannelUtils()
    {
    }

    /**
     * Returns getName() unless it is empty or one of the default labels "Group Channel" or "Open
     * Channel". In that case a name is built from the other members' getNickname() values.
     */
    public static String getChannelName(GroupChannel groupChannel)
    {
        if(TextUtils.isEmpty(groupChannel.getName()) || groupChannel.getName().equals("Group Channel") ||
                groupChannel.getName().equals("Open Channel"))
        {
            List<? extends User> members = groupChannel.getMembers();

            String currentUserId = UserManager.getCurrentUser().userId;

            // A non-null SendBird.getCurrentUser() overrides the id taken from UserManager.
            if(SendBird.getCurrentUser() != null)
            {
                currentUserId = SendBird.getCurrentUser().getUserId();
            }

            // Fewer than two members, or no known current user, gives the fixed text "No Members".
            if(members.size() < 2 || currentUserId == null)
            {
                return "No Members";
            }
            else if(members.size() == 2)
            {
                StringBuilder names = new StringBuilder();

                for(User member : members)
                {
                    if(member.getUserId().equals(currentUserId))
                    {
                        continue;
                    }

                    names.append(", ").append(member.getNickname());
                }

                //remove the first ", "
                names.delete(0, 2);

                return names.toString();
            }
            else
            {
                StringBuilder names = new StringBuilder();
                int cnt = 0;

                // At most 10 other members are named. For example, with 15 others only the first
                // 10 in list order appear, joined by ", ".
                for(User member : members)
                {
                    if(member.getUserId().equals(currentUserId))
                    {
                        continue;
                    }

                    cnt++;

                    names.append(", ").append(member.getNickname());

                    if(cnt >= 10)
                    {
                        break;
                    }
                }

                //remove the first ", "
                names.delete(0, 2);

                return names.toString();
            }
        }

        return groupChannel.getName();
    }

    /**
     * Function to handle tint for edit text
     */
    public static void tintEditText(EditText editText, int color)
    {
        // SRC_ATOP paints the color only over the background's visible pixels, so its shape is
        // kept.
        editText.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
