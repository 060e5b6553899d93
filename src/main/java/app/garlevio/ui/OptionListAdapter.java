package app.garlevio.ui;

import com.ibm.watson.assistant.v2.model.DialogNodeOutputOptionsElement;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.AppNavigator;

import com.evvivan.smartfleet.R;
import java.util.List;

/**
 * Shows DialogNodeOutputOptionsElement elements with the option item layout, displaying each one's getLabel(). items may be
 * null, which shows an empty list.
 */
public class OptionListAdapter extends BaseAdapter {
    
    List items;
    
    public OptionListAdapter(List dataModels) {
        this.items = dataModels;
    }
    
    @Override
    public DialogNodeOutputOptionsElement getItem(int position)
    {
        // Every element must be an DialogNodeOutputOptionsElement, or the cast throws.
        return (DialogNodeOutputOptionsElement)items.get(position);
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
        text.setText(((DialogNodeOutputOptionsElement) items.get(position)).getLabel());
        return convertView;
        
    }
}
