/*
 * Shows users as rows with a nickname and a round avatar, sorted by name, and reports the user of
 * a tapped row to an optional listener. setContacts replaces the whole data set and refreshes all
 * rows. onCreateViewHolder inflates a row, and onBindViewHolder fills it through the holder's
 * bind. Image loading uses the app-wide context from AppNavigator.
 */
package chat.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.AppNavigator;

import com.evvivan.sendbird.utils.ImageUtils;
import com.evvivan.sendbird.utils.UserNameComparator;
import com.evvivan.smartfleet.R;
import com.sendbird.android.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactListAdapter extends RecyclerView.Adapter
{
    /**
     * Receives the User of the tapped row. The listener passed to the constructor may be null, and
     * then taps do nothing.
     */
    public interface OnContactClickListener
    {
        void onContactClick(User user);
    }

    private final List contacts;
    private final OnContactClickListener listener;

    public ContactListAdapter(OnContactClickListener listener)
    {
        this.contacts = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * A null or empty list leaves the adapter empty. Otherwise the passed list itself is sorted in
     * place, so the caller sees its order change, and its items are copied into contacts.
     */
    public void setContacts(List contactList)
    {
        contacts.clear();
        if (contactList != null && contactList.size() > 0)
        {
            Collections.sort(contactList, new UserNameComparator());
            contacts.addAll(contactList);
        }
        // Runs on every call, including the empty case, so rows removed by clear() disappear.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return contacts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
        // The context may be null; bind then shows the placeholder avatar instead of loading the
        // image.
        contactViewHolder.bind(AppNavigator.getInstance()
                .getContext(), contactViewHolder, (User) contacts.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.sb_list_item_chat_contact, parent, false);
        return new ContactListAdapter.ContactViewHolder(view);
    }

    private class ContactViewHolder extends RecyclerView.ViewHolder
    {
        private final View itemView;
        private final TextView nicknameView;
        private final ImageView profileView;

        ContactViewHolder(View view)
        {
            super(view);

            itemView = view;
            nicknameView = (TextView) itemView.findViewById(R.id.text_user_list_nickname);
            profileView = (ImageView) itemView.findViewById(R.id.image_user_list_profile);
        }

        /**
         * The click listener is replaced on every bind, so a recycled row always reports the user
         * it shows now.
         */
        private void bind(Context context, ContactViewHolder holder, final User user)
        {
            nicknameView.setText(user.getNickname());
            String profileUrl = user.getProfileUrl();
            // The placeholder is shown for a missing context, an empty getProfileUrl(), the checked host, or a
            // URL ending in profile-default.png.
            if (context == null || TextUtils.isEmpty(profileUrl) || profileUrl.contains("sendbird.com")
                    || profileUrl.endsWith("profile-default.png"))
            {
                profileView.setImageResource(R.drawable.score_ic_nopic);
            }
            else
            {
                // Reads getProfileUrl() again, which returns the value checked above.
                ImageUtils.loadCircularImage(context, user.getProfileUrl(), profileView);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (listener != null)
                    {
                        listener.onContactClick(user);
                    }
                }
            });
        }
    }
}
