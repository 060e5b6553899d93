/*
 * Shows attachment options in a RecyclerView, one row per AttachmentItem with an icon, a label and
 * a tinted icon background. onCreateViewHolder inflates each row, and onBindViewHolder hands the
 * item at a position to its holder. A tap on a row passes that holder's current item to the
 * listener given at construction.
 */
package chat.ui;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvivan.smartfleet.R;

import java.util.List;

public class AttachmentAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference, not copied; getItemCount reads its size on every call, so changes to the
     * list show up in the count.
     */
    private final List items;
    private final OnAttachmentClickListener listener;

    public interface OnAttachmentClickListener {
        void onAttachmentSelected(AttachmentItem attachmentItem);
    }

    public class AttachmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AttachmentItem attachment;
        private final ImageView iconView;
        private final TextView textView;

        public AttachmentViewHolder(View view) {
            super(view);
            // The whole row is clickable, not just the icon or the text.
            view.setOnClickListener(this);
            iconView = (ImageView) view.findViewById(R.id.attachment_bottom_sheet_icon);
            textView = (TextView) view.findViewById(R.id.attachment_bottom_sheet_text);
        }

        public void bind(AttachmentItem attachment) {
            // Kept so onClick reports the item this recycled holder last showed; before the first
            // bind it is null.
            this.attachment = attachment;
            iconView.setImageResource(attachment.getIconRes());
            textView.setText(attachment.getLabel());
            // Only the background drawable is tinted, so the icon view in the layout must have a
            // background; SRC_ATOP keeps the drawable's shape and replaces its colour.
            iconView.getBackground().setColorFilter(attachment.getColor(), PorterDuff.Mode.SRC_ATOP);
        }

        public void onClick(View v) {
            // With a null listener, taps do nothing.
            if (listener != null) {
                listener.onAttachmentSelected(attachment);
            }
        }
    }

    public AttachmentAdapter(List items, OnAttachmentClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AttachmentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sb_message_attachment_bottom_sheet_item, parent, false));
    }

    public void bindItem(AttachmentViewHolder holder, int position) {
        holder.bind((AttachmentItem) items.get(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only creates AttachmentViewHolder instances.
        bindItem((AttachmentViewHolder) viewHolder, position);
    }

    public int getItemCount() {
        return items.size();
    }
}
