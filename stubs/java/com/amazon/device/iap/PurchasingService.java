// Stand-in for Amazon In-App Purchasing: answers unpaid on the main looper; owns only what a test sets, sells nothing.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.List;

public final class PurchasingService {
    private static Context sContext;
    private static PurchasingListener sListener;
    private static final List<String> sOwnedSkus = new ArrayList<String>();
    private static volatile String sLastPurchaseSku;

    private PurchasingService() {
    }

    public static synchronized void registerListener(Context context, PurchasingListener listener) {
        sContext = context;
        sListener = listener;
    }

    /**
     * Returns void, whereas Amazon's getUserData returns a RequestId that matches the later
     * response.
     */
    public static void getUserData() {
        final UserDataResponse response =
                new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL);
        final PurchasingListener listener = currentListener();
        post(listener, new Runnable() {
            @Override
            public void run() {
                listener.onUserDataResponse(response);
            }
        });
    }

    /**
     * The reset flag is ignored: every call lists all owned SKUs in one response, with no further
     * pages. Amazon's service returns only receipts since the last call unless reset is true.
     */
    public static void getPurchaseUpdates(boolean reset) {
        List<Receipt> receipts = new ArrayList<Receipt>();
        synchronized (PurchasingService.class) {
            for (String sku : sOwnedSkus) {
                receipts.add(new Receipt(sku));
            }
        }
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts, false);
        final PurchasingListener listener = currentListener();
        post(listener, new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(response);
            }
        });
    }

    public static void purchase(String sku) {
        sLastPurchaseSku = sku;
        final PurchaseResponse response =
                new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null);
        final PurchasingListener listener = currentListener();
        post(listener, new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(response);
            }
        });
    }

    /** Sets the SKUs whose receipts getPurchaseUpdates returns (for tests). */
    public static synchronized void setOwnedSkusForTest(String... skus) {
        sOwnedSkus.clear();
        if (skus != null) {
            for (String sku : skus) {
                sOwnedSkus.add(sku);
            }
        }
    }

    /** The SKU of the last purchase call, or null (for tests). */
    public static String getLastPurchaseSkuForTest() {
        return sLastPurchaseSku;
    }

    /** Forgets the listener, the context, the owned SKUs and the last purchase (for tests). */
    public static synchronized void reset() {
        sContext = null;
        sListener = null;
        sOwnedSkus.clear();
        sLastPurchaseSku = null;
    }

    private static synchronized PurchasingListener currentListener() {
        return sListener;
    }

    private static void post(PurchasingListener listener, Runnable callback) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
