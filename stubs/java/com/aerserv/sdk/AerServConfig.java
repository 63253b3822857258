// Stand-in for the AerServ ad SDK placement settings.
package com.aerserv.sdk;

import android.content.Context;

public class AerServConfig {
    private final Context mContext;
    private final String mPlacementId;
    private AerServEventListener mEventListener;
    private boolean mPreload;

    public AerServConfig(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
    }

    public AerServConfig setEventListener(AerServEventListener listener) {
        mEventListener = listener;
        return this;
    }

    public AerServConfig setPreload(boolean preload) {
        mPreload = preload;
        return this;
    }

    AerServEventListener getEventListener() {
        return mEventListener;
    }

    boolean isPreload() {
        return mPreload;
    }
}
