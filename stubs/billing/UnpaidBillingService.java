/*
 * Stand-in for Google Play's in-app billing service (not rebuilt here). Bound in place of the Play
 * Store by the tests and the start launcher. It answers as a store where nothing was paid: billing
 * is supported, SKU details carry only the requested ids (no price), there are no purchases, and
 * every buy or consume request is refused.
 */
package billing;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers 0 for any api version and type, while Play answers 3 for versions it does not
        // support.
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            try {
                details.add(new JSONObject().put("productId", id).put("type", type)
                        .put("title", id).put("description", "").put("price", "").toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
