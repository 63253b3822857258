// Stand-in for the Play Store billing service: answers unpaid, owns nothing unless a test says so, sells nothing.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class BillingStandIn extends IInAppBillingService.Stub {
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final ArrayList<String> mOwnedSkus = new ArrayList<String>();
    private String mLastBuySku;

    /** Marks a SKU as owned (for tests). */
    public synchronized void own(String sku) {
        if (!mOwnedSkus.contains(sku)) {
            mOwnedSkus.add(sku);
        }
    }

    /** The SKU of the last getBuyIntent call, or null (for tests). */
    public synchronized String getLastBuySku() {
        return mLastBuySku;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // Only SKUs are filled in; the Play Store service also returns INAPP_PURCHASE_DATA_LIST
        // and INAPP_DATA_SIGNATURE_LIST, which callers get as null here.
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwnedSkus));
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        mLastBuySku = sku;
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        return result;
    }
}
