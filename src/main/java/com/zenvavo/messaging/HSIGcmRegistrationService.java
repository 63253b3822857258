/*
 * Runs on the IntentService worker thread, so the blocking token request and the post to the
 * server can run one after the other. The outcome is stored under sentTokenToServer in the default
 * preferences on every run: true only when the server answered 200, and false when the token could
 * not be obtained or sent.
 */
package com.zenvavo.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zenvavo.App;
import com.zenvavo.R;
import com.zenvavo.helpers.LoggerHelper;

import java.io.IOException;

/**
 * Gets the GCM token and sends it to the content server; sentTokenToServer tells whether it got
 * there.
 */
public class HSIGcmRegistrationService extends IntentService {

    public HSIGcmRegistrationService() {
        super(HSIGcmRegistrationService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean sent = false;
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.GcmSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            sent = App.getAppInstance().postToken(token);
        } catch (IOException e) {
            LoggerHelper.e(this, "no token: " + e.getMessage());
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sentTokenToServer", sent).apply();
    }
}
