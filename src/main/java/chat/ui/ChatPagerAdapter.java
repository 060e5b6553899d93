/*
 * Supplies a two-page pager: the titles are read once from string resources when the adapter is
 * built, the page count follows the title list, and each page gets a new conversations or contacts
 * fragment.
 */
package chat.ui;

import androidx.fragment.app.Fragment;

import app.BaseApplication;

import com.evvivan.sendbird.ui.SBChatConversationsFragment;
import com.evvivan.sendbird.ui.SBContactListFragment;
import com.evvivan.smartfleet.R;

import java.util.ArrayList;

public class ChatPagerAdapter extends androidx.viewpager2.adapter.FragmentStateAdapter
{
    private final ArrayList tabTitles;

    public ChatPagerAdapter(Fragment fragment)
    {
        super(fragment);
        tabTitles = new ArrayList<>();
        tabTitles.add(BaseApplication.getAppContext().getString(R.string.chat_messages_tab));
        tabTitles.add(BaseApplication.getAppContext().getString(R.string.chat_contacts_tab));
    }

    @Override
    public int getItemCount()
    {
        return tabTitles.size();
    }

    @Override
    public Fragment createFragment(int position)
    {
        // Position 0 is the conversations page; every other position, here only 1, gets the
        // contact list.
        if (position == 0)
        {
            return new SBChatConversationsFragment();
        }
        else
        {
            return new SBContactListFragment();
        }
    }

    /**
     * Returns the adapter's own list, so a caller that edits it also changes getItemCount().
     */
    public ArrayList getTabTitles()
    {
        return tabTitles;
    }
}
