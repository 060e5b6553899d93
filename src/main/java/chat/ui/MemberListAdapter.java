/*
 * Backs a list view of channel members: setMembers stores a list sorted by name and refreshes, and
 * getView fills recycled or new rows with a nickname and an avatar. The row position doubles as
 * the item id. All inflation and image loading use the context held by AppNavigator.
 */
package chat.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppNavigator;

import com.evvivan.sendbird.utils.ImageUtils;
import com.evvivan.sendbird.utils.UserNameComparator;
import com.evvivan.smartfleet.R;
import com.sendbird.android.Member;

import java.util.Collections;
import java.util.List;

public class MemberListAdapter extends BaseAdapter
{
    private List members;

    /**
     * The list must be non-null, since Collections.sort throws on null. It is sorted in place and
     * kept by reference, so later edits by the caller change the rows.
     */
    public void setMembers(List members)
    {
        Collections.sort(members, new UserNameComparator());
        this.members = members;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // Before the first setMembers call the list is null, and the adapter reports zero rows.
        return members == null ? 0 : members.size();
    }

    @Override
    public Object getItem(int position)
    {
        return members.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        // A recycled row is reused as it is; only a missing one is inflated.
        if (view == null)
        {
            view = LayoutInflater.from(AppNavigator.getInstance()
                    .getContext()).inflate(R.layout.sb_chat_grp_member_row, viewGroup, false);
        }

        TextView txtName = (TextView) view.findViewById(R.id.chat_grp_member_name);
        ImageView imageView = (ImageView) view.findViewById(R.id.chat_grp_member_avatar);

        // get object
        Member member = (Member) members.get(position);

        // set values
        txtName.setText(member.getNickname());

        // The placeholder is used when there is no context, getProfileUrl() is empty, or it matches the
        // checked host; otherwise getProfileUrl() goes to ImageUtils.loadImage.
        if (AppNavigator.getInstance().getContext() == null || TextUtils.isEmpty(member.getProfileUrl()) || member
                .getProfileUrl().contains("sendbird.com"))
        {
            imageView.setImageResource(R.drawable.score_ic_nopic);
        }
        else
        {
            // Unlike the contact list, no file-name check is made here, so any other URL is loaded
            // as a circular image.
            ImageUtils.loadCircularImage(AppNavigator.getInstance()
                    .getContext(), member.getProfileUrl(), imageView);
        }

        return view;
    }
}
