// Stand-in for an Amazon In-App Purchasing receipt: just the SKU.
package com.amazon.device.iap.model;

public class Receipt {
    private final String mSku;

    public Receipt(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
