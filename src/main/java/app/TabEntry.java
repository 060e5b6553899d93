/*
 * Mutable holder for one tab: its fragment, title, position and selected flag, each set and read
 * directly with no checks.
 */
package app;

import com.evvivan.framework.ui.BaseFragment;

public class TabEntry {
    private BaseFragment fragment;
    /**
     * Position is stored as given; nothing here keeps it unique across entries.
     */
    private int position;
    private boolean selected;
    private String title;

    public String getTitle() {
        return this.title;
    }

    public BaseFragment getFragment() {
        return this.fragment;
    }

    public int getPosition() {
        return this.position;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
