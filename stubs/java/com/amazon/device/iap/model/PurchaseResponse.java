// Stand-in for the Amazon In-App Purchasing purchase response: status and receipt (null when not bought).
package com.amazon.device.iap.model;

public class PurchaseResponse {

    public enum RequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED
    }

    private final RequestStatus mRequestStatus;
    private final Receipt mReceipt;

    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt) {
        mRequestStatus = requestStatus;
        mReceipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public Receipt getReceipt() {
        return mReceipt;
    }
}
