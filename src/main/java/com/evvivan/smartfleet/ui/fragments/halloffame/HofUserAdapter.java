/*
 * Feeds Hall of Fame users into a list view, one recycled row per user. setUsers swaps in a new
 * list and triggers a redraw; getCount and getItem read from it, giving zero rows when no list was
 * set. Each bound row is colored green for drivers and blue for everyone else, filled with picture
 * and text, and hides text fields whose values are blank. Tapping a row's chat button reports that
 * row's position to the listener given at construction.
 */
package com.evvivan.smartfleet.ui.fragments.halloffame;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.utils.ProfilePicUtils;
import com.evvivan.smartfleet.ui.widget.CircularImageView;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.Utils;

import java.util.ArrayList;

/*
    List adapter for HOF list screen
 */
public class HofUserAdapter extends BaseAdapter {

    // User list
    private ArrayList users;
    /**
     * Declared non-null by the constructor annotation; the click handler still checks it.
     */
    private final ChatClickListener chatListener;

    HofUserAdapter(@NonNull ChatClickListener listener) {
        chatListener = listener;
    }

    @Override
    public HofUser getItem(int position) {
        if (users != null) {
            // The raw list is cast per item, so it has to hold only HofUser objects; a position
            // outside the list throws from get.
            return (HofUser) users.get(position);
        }
        return null;
    }

    public void setUsers(ArrayList users) {
        // The adapter keeps the caller's list, so later changes to it appear only after another
        // notifyDataSetChanged.
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (users == null) {
            return 0;
        }
        return users.size();
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so they change meaning when the list is replaced.
        return i;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        // Rows are recycled, so every view below is set on each bind, visibility included, to
        // clear what a previous user left behind.
        if (v == null) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.hof_driver_row_item, parent, false);
        }

        HofUser user_ = getItem(position);

        // Row background by user type
        ImageView bkgd = v.findViewById(R.id.hof_bg_type);

        // User image
        CircularImageView personImage = v.findViewById(R.id.hof_users_pic);

        // Chat button
        TextViewWithCustomFont connectButton = v.findViewById(R.id.hof_user_chat);
        // A fresh click listener is attached on each bind so the captured position matches the
        // row's current user.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chatListener != null) {
                    FileLogger.log("HofUserAdapter", "chat item clicked");
                    chatListener.onChatClick(position);
                }
            }
        });

        // Set appropriate borders, background based on the user type
        if(user_.getUserTypeId() == UserType.DRIVER.getId()) {
            bkgd.setImageResource(R.drawable.hof_row_bg_green);
            personImage.setBorderColor(ContextCompat.getColor(parent.getContext(), R.color.hof_green));
            connectButton.setBackground(ContextCompat.getDrawable(parent.getContext(), R.drawable.hof_curved_border_green));
        } else {
            bkgd.setImageResource(R.drawable.hof_row_bg_blue);
            personImage.setBorderColor(ContextCompat.getColor(parent.getContext(), R.color.hof_blue));
            connectButton.setBackground(ContextCompat.getDrawable(parent.getContext(), R.drawable.hof_curved_border_blue));
        }

        // Load the user image
        ProfilePicUtils.displayImage(personImage, user_.getProfilePictureUrl(), R.drawable.score_ic_nopic);

        // User details
        TextViewWithCustomFont skill = v.findViewById(R.id.hof_person_skill);
        if (Utils.isBlankString(user_.getTagline())) {
            skill.setVisibility(View.GONE);
        } else {
            // Resetting to visible matters because a recycled row may have been hidden for an
            // earlier user with no tagline.
            skill.setVisibility(View.VISIBLE);
            skill.setText(user_.getTagline());
        }

        TextViewWithCustomFont name = v.findViewById(R.id.hof_person_name);
        if (Utils.isBlankString(user_.getFullName())) {
            name.setVisibility(View.GONE);
        } else {
            name.setVisibility(View.VISIBLE);
            name.setText(user_.getFullName());
        }

        TextViewWithCustomFont company = v.findViewById(R.id.hof_company_name);
        if (Utils.isBlankString(user_.getCompanyName())) {
            company.setVisibility(View.GONE);
        } else {
            company.setVisibility(View.VISIBLE);
            company.setText(user_.getCompanyName());
        }

        TextViewWithCustomFont location = v.findViewById(R.id.hof_person_location);
        // Hidden only when both parts are blank; otherwise they are joined, e.g. "Austin" and "TX"
        // give "Austin, TX".
        if (Utils.isBlankString(user_.getCity()) && Utils.isBlankString(user_.getState())) {
            location.setVisibility(View.GONE);
        } else {
            location.setVisibility(View.VISIBLE);
            location.setText(user_.getCity() + ", " + user_.getState());
        }

        return v;
    }

    /*
        Interface for chat click in list item
     */
    public interface ChatClickListener {
        void onChatClick(int position);
    }
}
