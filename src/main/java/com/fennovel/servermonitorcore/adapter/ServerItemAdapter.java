/*
 * Feeds a list of ServerModel entries into row_server_item rows, showing each server's name, host,
 * time of last request and a status label colored by status. The framework calls getCount and then
 * getView for each position. getView reuses convertView when it is given and sets every field
 * again, because a recycled row still carries the previous server's values. The status switch maps
 * seven status codes to a string resource and a color resource each. getItem and getItemId return
 * placeholders, so callers look up models in the list they passed in.
 */
package com.fennovel.servermonitorcore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennovel.servermonitorcore.model.ServerModel;
import com.fennovel.servermonitorlite.R;

import java.util.ArrayList;
import java.util.List;

public class ServerItemAdapter extends BaseAdapter {

    /**
     * The constructor replaces this with the caller's list and keeps that reference.
     */
    List<ServerModel> serversList    = new ArrayList<ServerModel>();
    /**
     * Static, so every instance shares it, and the most recently built adapter's context supplies
     * it.
     */
    private static LayoutInflater inflater = null;
    private Context currentContext;

    /**
     * The context must not be null, because the inflater is fetched from it right away.
     */
    public ServerItemAdapter(Context context,
    		List<ServerModel> serversList) {

        this.currentContext = context;
        this.serversList = serversList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // Counting a null list as zero rows keeps getView from indexing into it.
        return serversList != null ? serversList.size() : 0;
    }

    public Object getItem(int position) {
        // Returns null for every position, so the list view cannot hand back the server model.
        return null;
    }

    public long getItemId(int position) {
        // Every row reports id 0.
        return 0L;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = null;

    	// A null entry leaves vi null, so null is returned as the row view.
    	ServerModel serverModel = serversList.get(position);

    	if(serverModel != null)
    	{
            vi = convertView;
            // A new row is inflated only when no recycled view is supplied, and it is not attached
            // to the parent.
            if (convertView == null)
                vi = inflater.inflate(R.layout.row_server_item, null);

            TextView serverName = (TextView) vi.findViewById(R.id.serverItemName);
            serverName.setText(serverModel.getName());

            TextView serverIpAddress = (TextView) vi.findViewById(R.id.serverItemIp);
            serverIpAddress.setText(serverModel.getHost());
            
            TextView serverLastActivity = (TextView) vi.findViewById(R.id.serverItemUpdated);
            // Null and empty both count as no last request.
            if(serverModel.getLastRequest() != null 
            		&& !serverModel.getLastRequest().isEmpty())
            {
	            serverLastActivity.setText(serverModel.getLastRequest());
	            // This has to be set explicitly because the else branch below may have hidden this
	            // view on a recycled row.
	            serverLastActivity.setVisibility(View.VISIBLE);
            }
            else
            {
            	//INVISIBLE keeps the space for the element
            	//so the layout does not shift
            	serverLastActivity.setVisibility(View.INVISIBLE);
            }
            
            TextView serverStatus 			= (TextView) vi.findViewById(R.id.serverItemStatus);
            // A status outside the seven cases leaves the text and color from a recycled row as
            // they were.
            switch(serverModel.getStatus())
            {
            case ServerModel.STATUS_NEW:
            {
            	//New
            	serverStatus.setText(R.string.server_item_status_new);
            	// Each status string is paired with the color resource of the same name.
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
            // No connection and no internet are separate statuses with their own string and color.
            case ServerModel.STATUS_NO_CONNECTION:
            {
            	//No Connection
            	serverStatus.setText(R.string.server_item_status_no_connection);
            	serverStatus.setTextColor(
            			currentContext.getResources().getColor(
            					R.color.status_no_connection));
            	break;
            }     
            case ServerModel.STATUS_NO_INTERNET:
            {
            	//No Internet Connection
            	serverStatus.setText(R.string.server_item_status_no_internet);
            	serverStatus.setTextColor(
            			currentContext.getResources().getColor(
            					R.color.status_no_internet));
            	break;
            }            
            }//switch
            
    	}//if(!=null)
    	
        return vi;
        
    }

    //END ADAPTER//
}
