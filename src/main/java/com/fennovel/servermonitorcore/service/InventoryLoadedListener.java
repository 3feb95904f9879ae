package com.fennovel.servermonitorcore.service;

import com.fennovel.servermonitorlite.BaseActivity;

import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;

/**
 * Enables the features whose in-app products the loaded inventory holds as purchased
 */
public class InventoryLoadedListener implements Inventory.Listener {

    private final BaseActivity activity;

    public InventoryLoadedListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded(Inventory.Products products) {
        for (Purchase purchase : products.get(ProductTypes.IN_APP).getPurchases()) {
            if (purchase.state == Purchase.State.PURCHASED) {
                FeaturesService.enableFeature(activity, purchase.sku);
            }
        }
    }
}
