// Stand-in for the Amazon In-App Purchasing purchase updates response: status, receipts and paging flag.
package com.amazon.device.iap.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PurchaseUpdatesResponse {

    public enum RequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }

    private final RequestStatus mRequestStatus;
    private final List<Receipt> mReceipts;
    private final boolean mHasMore;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts,
            boolean hasMore) {
        mRequestStatus = requestStatus;
        mReceipts = receipts == null
                ? Collections.<Receipt>emptyList()
                : Collections.unmodifiableList(new ArrayList<Receipt>(receipts));
        mHasMore = hasMore;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public List<Receipt> getReceipts() {
        return mReceipts;
    }

    public boolean hasMore() {
        return mHasMore;
    }
}
