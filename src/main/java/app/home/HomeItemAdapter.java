/*
 * Supplies card views for a list of NavItem entries to an adapter-backed widget. Each getView
 * builds a fresh card and fills its centre with the item's own view or its icon. It sets the
 * title, adjusts the background image, divider and padding by menu id, and shows a tinted badge
 * when the item has a tag. Which layout every card uses depends on the whole list's size, not on
 * the item.
 */
package app.home;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.AppNavigator;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.pojo.NavItem;

import java.util.ArrayList;

public class HomeItemAdapter extends BaseAdapter {
    /**
     * A raw list whose elements getItem casts to NavItem; null is allowed and counts as empty.
     */
    private ArrayList items;
    private final boolean useLargeLayout;

    public HomeItemAdapter(ArrayList items, boolean useLargeLayout) {
        this.items = items;
        this.useLargeLayout = useLargeLayout;
    }

    private View inflateHomeItemView(ViewGroup parent) {
        return LayoutInflater.from(AppNavigator.getInstance().getContext()).inflate(
                R.layout.home_item_view, parent, false);
    }

    private View inflateSubItemView(ViewGroup parent) {
        return LayoutInflater.from(AppNavigator.getInstance().getContext()).inflate(
                R.layout.home_item_sub_view, parent, false);
    }


    private View inflateItemView(ViewGroup parent) {
        View vi;
        // The large layout needs both the flag and at least seven items: six items with the flag
        // still get the sub view.
        if (useLargeLayout && getCount() >= 7) {
            vi = inflateHomeItemView(parent);
        } else {
            vi = inflateSubItemView(parent);
        }
        return vi;
    }

    @Override
    public NavItem getItem(int position) {
        return (NavItem) items.get(position);
    }

    public void setItems(ArrayList items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so each call inflates a new view.
        View vi = inflateItemView(parent);

        NavItem item = getItem(position);

        RelativeLayout container = vi
                .findViewById(R.id.home_item_view_container);
        // Cleared first so only the one centred child added below remains.
        container.removeAllViews();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // A non-null view from createView takes precedence over the icon resource.
        View custom = item.createView(vi.getContext());
        if (custom != null) {
            container.addView(custom, lp);
        } else {
            ImageView iv = new ImageView(vi.getContext());
            iv.setScaleType(ImageView.ScaleType.CENTER);
            iv.setImageResource(item.getIconResId());
            container.addView(iv, lp);
        }

        TextView tv = vi
                .findViewById(R.id.home_item_view_text);
        tv.setText(item.getTitle());
        vi.findViewById(R.id.home_item_view_text)
                .setSelected(true);

        // Stays 0 when the navigator has no context, which removes all content padding below.
        int res = 0;
        if (AppNavigator.getInstance().getContext() != null) {
            res = Math.round(AppNavigator.getInstance().getContext().getResources()
                    .getDimension(R.dimen.home_item_card_view_content_padding));

        }

        // With a positive menu id the padding is only at the bottom; otherwise all sides get res
        // and the bottom twice that, so res 8 gives 8, 8, 8, 16.
        if (item.getMenuId() > 0) {
            ImageView imageView = vi
                    .findViewById(R.id.home_item_view_icon_bg);
            imageView.setImageResource(item.getMenuId());
            vi.findViewById(R.id.home_item_view_divider)
                    .setVisibility(View.GONE);
            CardView cv = vi.findViewById(R.id.card_view);
            cv.setContentPadding(0, 0, 0, res * 2);
        } else {
            ImageView imageView = vi
                    .findViewById(R.id.home_item_view_icon_bg);
            // Resource 0 clears any image set before.
            imageView.setImageResource(0);
            vi.findViewById(R.id.home_item_view_divider)
                    .setVisibility(View.VISIBLE);
            CardView cv = vi.findViewById(R.id.card_view);
            cv.setContentPadding(res, res, res, res * 2);
        }

        TextView txtBadge = vi
                .findViewById(R.id.home_item_view_badge);
        if (!AppUtils.isBlankString(item.getTag())) {
            txtBadge.setText(item.getTag());
            txtBadge.setVisibility(View.VISIBLE);
            // getBadgeCount supplies the colour that tints the badge background and
            // getPendingCount the text colour; either step is skipped when its value is null.
            if (item.getBadgeCount() != null) {
                txtBadge.getBackground().setColorFilter(item.getBadgeCount(),
                        PorterDuff.Mode.SRC_ATOP);
            }

            if (item.getPendingCount() != null) {
                txtBadge.setTextColor(item.getPendingCount());
            }

        } else {
            txtBadge.setVisibility(View.GONE);
        }

        return vi;
    }
}
