/*
 * Shows suggestion chips as text views built in code, one for each string in a raw list, and
 * reports the text of a tapped chip to a listener given at construction. setSuggestions swaps in a
 * new list and redraws every row. Each bound chip gets a click handler that looks its string up
 * again when tapped. Until a list is set, the adapter reports zero items.
 */
package com.evvivan.smartfleet.voiceAssist.view;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.FontFace;

import java.util.List;

public class SuggestionsAdapter extends RecyclerView.Adapter<SuggestionsAdapter.SuggestionViewHolder>
{
    /**
     * Raw list whose elements are cast to String on bind and on click. It is null until
     * setSuggestions is first called.
     */
    private List suggestions;
    private final OnSuggestionClickListener listener;

    SuggestionsAdapter(OnSuggestionClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // setMargins takes pixels, so each chip gets 15 px of space on its left and right.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(15, 0, 15, 0);

        // The view's context is the activity that AppNavigator reports as current, while the text
        // colour and background drawable are resolved from the application context.
        TextViewWithCustomFont textView = new TextViewWithCustomFont(AppNavigator.getInstance().getCurrentActivity());
        textView.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent));
        textView.setTextSize(20);
        textView.setBackground(ContextCompat.getDrawable(BaseApplication.getAppContext(), R.drawable.chatbot_suggestion_bg));
        textView.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.LEFT);

        return new SuggestionViewHolder(textView);
    }

    public void setSuggestions(List suggestions)
    {
        this.suggestions = suggestions;
        // Every row is redrawn, because no per-item difference between the old and new list is
        // computed.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(SuggestionViewHolder holder, final int position)
    {
        bindSuggestion(holder, position);
    }

    public void bindSuggestion(SuggestionViewHolder viewHolder, final int position)
    {
        viewHolder.textView.setText((String) suggestions.get(position));
        viewHolder.textView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    // The list is read again at tap time, so the reported text is whatever the
                    // current list holds at the bound position.
                    listener.onSuggestionSelected((String) suggestions.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        // Returns zero before the first setSuggestions call, so the view can be attached to an
        // empty RecyclerView.
        return (suggestions == null) ? 0 : suggestions.size();
    }

    public static class SuggestionViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView textView;
        SuggestionViewHolder(View view) {
            super(view);
            // The holder's root view is the text view itself, as created in onCreateViewHolder.
            textView = (TextView) view;
        }

    }

    interface OnSuggestionClickListener
    {
        void onSuggestionSelected(String suggestion);
    }
}
