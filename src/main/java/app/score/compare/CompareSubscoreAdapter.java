/*
 * Reuses SubscoreAdapter's binding of subscore items but points it at the compare page's own cell
 * layout and view ids, and turns bar animation off. onCreateViewHolder inflates that cell, and the
 * two id getters tell the base class which views inside it hold the bar and the text.
 */
package app.score.compare;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.score.driver.SubscoreAdapter;

import java.util.List;

public class CompareSubscoreAdapter extends SubscoreAdapter
{
    public CompareSubscoreAdapter(List<Subscore> subscoreItems)
    {
        super(subscoreItems);
    }

    @Override
    protected int getBarViewId()
    {
        // This id must exist in compare_page_subscore_cell, which onCreateViewHolder inflates.
        return R.id.compare_page_subscore_bar;
    }

    @Override
    protected int getTextViewId()
    {
        return R.id.compare_page_subscore_text;
    }

    @Override
    protected boolean isAnimate()
    {
        // Bars are drawn at their final value at once, with no animation.
        return false;
    }

    @NonNull
    @Override
    public SubscoreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.compare_page_subscore_cell, parent, false);
        // The holder is built from the compare cell with null as its second argument.
        return new SubscoreViewHolder(view, null);
    }
}
