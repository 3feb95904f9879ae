/*
 * Shows a list of KeyModel entries, one row_key_item row per key, with its name, details and
 * creation date. getCount sets how many rows the framework asks for through getView, which reuses
 * convertView when one is given and otherwise inflates a new row. getItem and getItemId return
 * fixed placeholders, so the models can be reached only through the list given to the constructor.
 */
package com.fennovel.servermonitorcore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennovel.servermonitorcore.model.KeyModel;
import com.fennovel.servermonitorlite.R;

import java.util.ArrayList;
import java.util.List;

public class KeyItemAdapter extends BaseAdapter {

    List<KeyModel> keysList    = new ArrayList<KeyModel>();
    /**
     * Static and shared by all instances, and each constructor replaces it with one from its own
     * context.
     */
    private static LayoutInflater inflater = null;
    private Context currentContext;

    public KeyItemAdapter(Context context,
    		List<KeyModel> keysList) {

        this.currentContext = context;
        this.keysList = keysList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // A null list counts as zero rows, so getView is never asked for one.
        return keysList != null ? keysList.size() : 0;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0L;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = null;

    	// If the entry at this position is null, the method returns a null view.
    	KeyModel keyModel = keysList.get(position);

    	if(keyModel != null)
    	{
            vi = convertView;
            if (convertView == null)
                vi = inflater.inflate(R.layout.row_key_item, null);

            
            
               
            TextView keyTitle    	= (TextView) vi.findViewById(R.id.keyItemName);
            TextView keyDetails 	= (TextView) vi.findViewById(R.id.keyItemDetails);
            
            keyTitle.setText(keyModel.getName());
            // The model builds the details text from the context.
            keyDetails.setText(keyModel.getDetails(currentContext));           
                
            
            TextView keyCreated    	= (TextView) vi.findViewById(R.id.keyItemCreated);
            
            keyCreated.setText(keyModel.getDateCreated());
            
    	}//if(!=null)
    	
        return vi;
        
    }

    //END ADAPTER//
}
