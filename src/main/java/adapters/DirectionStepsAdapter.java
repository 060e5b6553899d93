/*
 * Builds ViewPager pages in code, one padded TextView per route step. Each page's view is also its
 * key object: instantiateItem creates the view, adds it to the container and returns it;
 * isViewFromObject matches by identity; destroyItem removes the same view. Every page shares the
 * one click listener passed to the constructor.
 */
package adapters;

import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.evvivan.smartfleet.utility.pojo.DirectionsResponse;

import java.util.List;

/**
 * One card per step of a walking route: the step's instruction and its distance. A tap on a card
 * goes to the given listener.
 */
public class DirectionStepsAdapter extends PagerAdapter {

    private final List<DirectionsResponse.Step> steps;
    private final View.OnClickListener clickListener;

    public DirectionStepsAdapter(List<DirectionsResponse.Step> steps, View.OnClickListener clickListener) {
        this.steps = steps;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        // A null step list yields zero pages, so instantiateItem is never asked for a position and
        // never touches the null list.
        return steps == null ? 0 : steps.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        DirectionsResponse.Step step = steps.get(position);
        TextView card = new TextView(container.getContext());
        // 16 dp converted to pixels; at density 2.0 the padding is 32 px on each side.
        int padding = (int) (16 * container.getResources().getDisplayMetrics().density);
        card.setPadding(padding, padding, padding, padding);
        card.setGravity(Gravity.CENTER_VERTICAL);
        // Instructions arrive as HTML and are rendered in compact mode; a step without
        // instructions starts from empty text.
        CharSequence text = step.htmlInstructions == null ? "" : Html.fromHtml(step.htmlInstructions, Html.FROM_HTML_MODE_COMPACT);
        // The distance is added only when both the distance object and its text exist; otherwise
        // the card holds the instruction alone.
        if (step.distance != null && step.distance.text != null) {
            text = text + "\n" + step.distance.text;
        }
        card.setText(text);
        card.setOnClickListener(clickListener);
        container.addView(card);
        return card;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem returned, so it can be removed from the
        // container directly.
        container.removeView((View) object);
    }
}
