/*
 * Backs a list view of AppModel entries. The framework asks getCount for the row count, then calls
 * getView for each position, which fills a cell_app_item row with the app's name, its info text
 * and a colored status label. Rows are recycled through convertView, so each field getView touches
 * has to be set on every call or the previous app's value shows through. getItem and getItemId
 * return fixed placeholders, so callers must reach the models through the list they passed in.
 */
package com.fennovel.servermonitorcore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennovel.servermonitorcore.model.AppModel;
import com.fennovel.servermonitorlite.R;

import java.util.ArrayList;
import java.util.List;

public class AppItemAdapter extends BaseAdapter {

    /**
     * The constructor replaces this with the caller's list and stores that reference, so changes
     * the caller makes to the list appear after notifyDataSetChanged.
     */
    List<AppModel> appsList    = new ArrayList<AppModel>();
    /**
     * Static, so every instance shares one inflater, and each constructor overwrites it with one
     * taken from its own context.
     */
    private static LayoutInflater inflater = null;
    /**
     * Used to build the app info text and to resolve the status colors.
     */
    private Context currentContext;

    /**
     * The context must not be null, because the inflater is fetched from it right away; a null
     * list is allowed and counts as zero rows.
     */
    public AppItemAdapter(Context context,
    		List<AppModel> appsList) {

        this.currentContext = context;
        this.appsList = appsList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // Counting a null list as zero rows keeps getView from being called on it.
        return appsList != null ? appsList.size() : 0;
    }

    public Object getItem(int position) {
        // Returns null for every position, so click handlers cannot get the model from the
        // adapter.
        return null;
    }

    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0L;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Stays null when the model at this position is null, and in that case null is returned as
        // the row view.
        View vi = null;

    	AppModel appModel = appsList.get(position);

    	if(appModel != null)
    	{
            vi = convertView;
            // A recycled row is reused as it is; a new one is inflated only when none is given,
            // and it is not attached to the parent.
            if (convertView == null)
                vi = inflater.inflate(R.layout.cell_app_item, null);

            TextView appName = (TextView) vi.findViewById(R.id.appItemName);
            appName.setText(appModel.getName());

            //
            //Info text for the app, or a placeholder when there is none
            //
            TextView appDetails = (TextView) vi.findViewById(R.id.appItemInfo);            
            // The model builds this text from the context, and both null and empty fall back to
            // the placeholder below.
            String description  = appModel.getInfo(currentContext);
            
            if( description != null 
            	&& !description.isEmpty() )
            {
            	appDetails.setText(description);
            }//if(description ...
            else
            {
            	//show placeholder text if nothing is in description
            	appDetails.setText(R.string.details_item_empty);
            }   
            
            TextView appStatus = (TextView) vi.findViewById(R.id.appItemStatus);
            // A status that matches none of the cases changes neither the text nor the color, so a
            // recycled row keeps its previous label.
            switch(appModel.getStatus())
            {
            case AppModel.STATUS_NEW:
            {
            	//New
            	appStatus.setText(R.string.app_item_status_new);
            	// Each case pairs a status string with the color resource of the same name, so
            	// adding a status needs both resources and a new case.
            	appStatus.setTextColor(
            			currentContext.getResources().getColor(
            					R.color.status_new));
            	break;
            }
            case AppModel.STATUS_ACTIVE:
            {
            	//Active            	
            	appStatus.setText(R.string.app_item_status_active);
            	appStatus.setTextColor(
            			currentContext.getResources().getColor(
            					R.color.status_active));
            	break;
            }
            case AppModel.STATUS_ERROR:
            {
            	//Error
            	appStatus.setText(R.string.app_item_status_error);
            	appStatus.setTextColor(
            			currentContext.getResources().getColor(
            					R.color.status_error));
            	break;
            } 
            case AppModel.STATUS_REFRESHING:
            {
            	//Refreshing
            	appStatus.setText(R.string.app_item_status_refreshing);
            	appStatus.setTextColor(
            			currentContext.getResources().getColor(
            					R.color.status_refreshing));
            	break;
            }             
            case AppModel.STATUS_INACTIVE:
            {
            	//Inactive
            	appStatus.setText(R.string.app_item_status_inactive);
            	appStatus.setTextColor(
            			currentContext.getResources().getColor(
            					R.color.status_inactive));
            	break;
            }  
            case AppModel.STATUS_STOPPED:
            {
            	//Stopped
            	appStatus.setText(R.string.app_item_status_stopped);
            	appStatus.setTextColor(
            			currentContext.getResources().getColor(
            					R.color.status_stopped));
            	break;
            } 
            }
            
            
            
    	}//if(!=null)
    	
        return vi;
        
    }


    //END ADAPTER//
}
