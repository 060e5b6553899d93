package app.garlevio.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.AppNavigator;

import com.evvivan.smartfleet.R;
import com.ibm.watson.assistant.v2.model.i_2;

import java.util.List;

/**
 * Shows i_2 elements with the option item layout, displaying each one's getLabel(). items may be
 * null, which shows an empty list.
 */
public class OptionListAdapter extends BaseAdapter {
    
    List items;
    
    public OptionListAdapter(List dataModels) {
        this.items = dataModels;
    }
    
    @Override
    public i_2 getItem(int position)
    {
        // Every element must be an i_2, or the cast throws.
        return (i_2)items.get(position);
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
            // Inflates through the context held by AppNavigator. A recycled convertView is reused
            // rather than inflated again.
            convertView = LayoutInflater.from(AppNavigator.getInstance().getContext()).inflate(R.layout.smart_assist_response_option_item, parent, false);
        }
        TextView text = convertView.findViewById(R.id.response_item_text);
        text.setText(((i_2) items.get(position)).getLabel());
        return convertView;
        
    }
}
