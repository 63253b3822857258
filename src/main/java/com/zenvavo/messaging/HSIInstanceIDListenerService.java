/*
 * When the instance ID token is refreshed, starts HSIGcmRegistrationService with an explicit
 * intent and does no other work.
 */
package com.zenvavo.messaging;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class HSIInstanceIDListenerService extends InstanceIDListenerService {
    public HSIInstanceIDListenerService() {
    }

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, HSIGcmRegistrationService.class);
        startService(intent);
    }
}
