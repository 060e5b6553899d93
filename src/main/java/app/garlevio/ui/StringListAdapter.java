/*
 * Shows a list of strings in the multiline item layout, one row per element; a null list shows no
 * rows.
 */
package app.garlevio.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.AppNavigator;

import com.evvivan.smartfleet.R;

import java.util.List;

public class StringListAdapter extends BaseAdapter {
    
    List items;
    
    public StringListAdapter(List dataModels) {
        this.items = dataModels;
    }
    
    @Override
    public String getItem(int position)
    {
        return (String)items.get(position);
    }
    
    @Override
    public int getCount()
    {
        return items == null? 0 : items.size();
    }
    
    @Override
    public long getItemId(int pos)
    {
        return pos;
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        
        if (convertView == null)
        {
            // Rows are recycled: the layout is inflated only when no convertView is offered, using
            // the navigator's context.
            convertView = LayoutInflater.from(AppNavigator.getInstance().getContext()).inflate(R.layout.smart_assist_response_multiline_item, parent, false);
        }
        TextView text = convertView.findViewById(R.id.multiline_item_text);
        // Each element must be a CharSequence, or this cast throws.
        text.setText((CharSequence) items.get(position));
        return convertView;
        
    }
}
