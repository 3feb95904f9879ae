/*
 * Lists the SKUs of one in-app billing product from the Checkout library, one row_feature_item row
 * each, showing title, description and price, plus a green purchased label for owned SKUs. The
 * product given to the constructor supplies both the SKU list and the purchase state, which
 * getView and getPurchasedToken read through getPurchaseInState with the PURCHASED state. A caller
 * picks a row's Sku with getItem and can then ask getPurchasedToken for the token of that
 * purchase.
 */
package com.fennovel.servermonitorcore.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennovel.servermonitorlite.R;

import java.util.ArrayList;
import java.util.List;

import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

public class FeatureItemAdapter extends BaseAdapter {

    /**
     * The constructor replaces this with the product's SKU list.
     */
    List<Sku> featuresList    = new ArrayList<Sku>();
    Inventory.Product product = null;
    private static LayoutInflater inflater = null;
    private Context currentContext;

    /**
     * theproduct must not be null, because getSkus is called on it right away.
     */
    public FeatureItemAdapter(Context context,
    		Inventory.Product theproduct) {

        this.currentContext = context;
        this.featuresList = theproduct.getSkus();
        this.product = theproduct;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return featuresList != null ? featuresList.size() : 0;
    }

    public Sku getItem(int position) {
        // Unlike the other adapters, this returns the real Sku, which callers pass on to
        // getPurchasedToken.
        return featuresList != null ? featuresList.get(position) : null;
    }

    /**
     * Get the product for in app
     * 
     * @return The in-app product
     */
    public Inventory.Product getProduct()
    {
    	return this.product;
    }

    /**
     * Get the purchased token for key purchase if any
     * 
     * @return Purchased token for the featured purchased
     */
    public String getPurchasedToken(Sku thesku)
    {
    	// Returns null both when no product is held and when the SKU has no purchase in the
    	// PURCHASED state.
    	if(this.product != null)
    	{        				
			final Purchase purchase = this.product.getPurchaseInState(
					thesku, Purchase.State.PURCHASED);
			return purchase != null ? purchase.token : null;
	    }
	    
	    return null;	
    }    
    
    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0L;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = null;        
        
    	// A null SKU makes the method return a null row view.
    	Sku sku = featuresList.get(position);

    	if(sku != null)
    	{
            vi = convertView;
            if (convertView == null)
                vi = inflater.inflate(R.layout.row_feature_item, null);            

            TextView featureTitle = (TextView) vi.findViewById(R.id.featureItemName);
            featureTitle.setText(sku.title);
            TextView featureDesc = (TextView) vi.findViewById(R.id.featureItemDescription);
            featureDesc.setText(sku.description);
            TextView featurePrice = (TextView) vi.findViewById(R.id.featureItemPrice);
            featurePrice.setText(sku.price);
            TextView featureStatus = (TextView) vi.findViewById(R.id.featureItemStatus);            
		    // The purchase is looked up again on every bind, and a null result means the SKU is
		    // not in the PURCHASED state.
		    final Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);  
		    
		    // Logs the SKU id and the purchase result at error level each time a row is bound,
		    // tagged with the row position.
		    Log.e("FeatureItemAdapter:"+String.valueOf(position), sku.id);
		    Log.e("FeatureItemAdapter:"+String.valueOf(position), purchase != null ? "purchased" : "null");
		    
		    // Status text and color are set only when the SKU is purchased; otherwise the row
		    // keeps the layout's default or, if it is recycled, the previous SKU's label.
		    if(purchase != null)
		    {
		    	//---show that key is purchased
		    	featureStatus.setText(currentContext.getString(R.string.feature_purchased));
		    	featureStatus.setTextColor(currentContext.getResources().getColor(R.color.green_primary));
		    }
    	}//if(!=null)
    	
        return vi;
        
    }

    //END ADAPTER//
}
