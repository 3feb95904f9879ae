/*
 * Lists StatModel records in row_stat_item rows, showing when each request happened and a colored
 * status label, while the message view is filled but kept hidden. getView reuses convertView when
 * one is given and sets the timestamp and status on every call, so a recycled row does not keep
 * the previous record's values. Status codes are matched against the ServerModel constants, so a
 * stat gets a label only when its code equals one of those. The labels and colors are the same
 * server_item resources that ServerItemAdapter uses.
 */
package com.fennovel.servermonitorcore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennovel.servermonitorcore.model.ServerModel;
import com.fennovel.servermonitorcore.model.StatModel;
import com.fennovel.servermonitorlite.R;

import java.util.ArrayList;
import java.util.List;

public class StatItemAdapter extends BaseAdapter {

    /**
     * The constructor replaces this with the caller's list.
     */
    List<StatModel> statsList    = new ArrayList<StatModel>();
    /**
     * Static, so all instances share it, and each constructor overwrites it.
     */
    private static LayoutInflater inflater = null;
    private Context currentContext;

    /**
     * The context must not be null, because the inflater is fetched from it right away.
     */
    public StatItemAdapter(Context context,
    		List<StatModel> statsList) {

        this.currentContext = context;
        this.statsList = statsList;
        inflater 		= (LayoutInflater) context
        					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // A null list counts as zero rows, so getView is never called on it.
        return statsList != null ? statsList.size() : 0;
    }

    public Object getItem(int position) {
        // Returns null for every position, so models must come from the caller's list.
        return null;
    }

    public long getItemId(int position) {
        // Every row reports id 0.
        return 0L;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = null;

    	// A null record makes the method return a null view.
    	StatModel statModel = statsList.get(position);

    	if(statModel != null)
    	{
            vi = convertView;
            // The inflated row is not attached to the parent; the list view adds it itself.
            if (convertView == null)
                vi = inflater.inflate(R.layout.row_stat_item, null);

            TextView serverMessage 		= (TextView) vi.findViewById(R.id.statItemMessage);
            
            // Null and empty messages skip this step and leave any text from a recycled row in
            // place.
            if(statModel.getMessage() != null 
            		&& !statModel.getMessage().isEmpty())
            {
            	//Error Log Message For Server
            	serverMessage.setText(statModel.getMessage());
            }
            // The message view is hidden whether or not text was set above, so it never shows.
            serverMessage.setVisibility(View.GONE);
            
            
            TextView statLastActivity	= (TextView) vi.findViewById(R.id.statItemUpdated);
            
            // An empty or null timestamp clears whatever text a recycled row already had.
            if(statModel.getLastRequest() != null 
            		&& !statModel.getLastRequest().isEmpty())
            {            	
            	statLastActivity.setText(statModel.getLastRequest());
            } else {
            	statLastActivity.setText("");
            }
            
            TextView serverStatus 			= (TextView) vi.findViewById(R.id.statItemStatus);
            // The status is compared against ServerModel codes; a code outside the seven cases
            // leaves the text and color untouched.
            switch(statModel.getStatus())
            {
            case ServerModel.STATUS_NEW:
            {
            	//New
            	serverStatus.setText(R.string.server_item_status_new);
            	// Each status string is paired with the color resource of the same name, the same
            	// pairing ServerItemAdapter uses.
            	serverStatus.setTextColor(
            			currentContext.getResources().getColor(
            					R.color.status_new));
            	break;
            }
            case ServerModel.STATUS_ACTIVE:
            {
            	//Active            	
            	serverStatus.setText(R.string.server_item_status_active);
            	serverStatus.setTextColor(
            			currentContext.getResources().getColor(
            					R.color.status_active));
            	break;
            }
            case ServerModel.STATUS_ERROR:
            {
            	//Error
            	serverStatus.setText(R.string.server_item_status_error);
            	serverStatus.setTextColor(
            			currentContext.getResources().getColor(
            					R.color.status_error));
            	break;
            } 
            case ServerModel.STATUS_REFRESHING:
            {
            	//Refreshing
            	serverStatus.setText(R.string.server_item_status_refreshing);
            	serverStatus.setTextColor(
            			currentContext.getResources().getColor(
            					R.color.status_refreshing));
            	break;
            }            
            case ServerModel.STATUS_INACTIVE:
            {
            	//Inactive
            	serverStatus.setText(R.string.server_item_status_inactive);
            	serverStatus.setTextColor(
            			currentContext.getResources().getColor(
            					R.color.status_inactive));
            	break;
            }  
            case ServerModel.STATUS_NO_CONNECTION:
            {
            	//No Connection
            	serverStatus.setText(R.string.server_item_status_no_connection);
            	serverStatus.setTextColor(
            			currentContext.getResources().getColor(
            					R.color.status_no_connection));
            	break;
            }  
            // No internet has its own string and color, separate from no connection above.
            case ServerModel.STATUS_NO_INTERNET:
            {
            	//No Internet Connection
            	serverStatus.setText(R.string.server_item_status_no_internet);
            	serverStatus.setTextColor(
            			currentContext.getResources().getColor(
            					R.color.status_no_internet));
            	break;
            }            
            }            
			
    	}//if(!=null)
    	
        return vi;
        
    }

    //END ADAPTER//
}
