// Stand-in for the AerServ interstitial ad: shows no ads; reports a preload as ready and every show as dismissed.
package com.aerserv.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class AerServInterstitial {
    private final AerServConfig mConfig;

    public AerServInterstitial(AerServConfig config) {
        mConfig = config;
        if (config.isPreload()) {
            postEvent(AerServEvent.PRELOAD_READY);
        }
    }

    public void show() {
        // There is no ad to show, so it is dismissed straight away.
        postEvent(AerServEvent.AD_DISMISSED);
    }

    private void postEvent(final AerServEvent event) {
        final AerServEventListener listener = mConfig.getEventListener();
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAerServEvent(event, new ArrayList<Object>());
            }
        });
    }
}
