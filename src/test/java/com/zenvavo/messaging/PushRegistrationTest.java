/*
 * Checks that a token refresh in HSIInstanceIDListenerService starts HSIGcmRegistrationService.
 * When that service runs, it must post the InstanceID token to the content server and then set
 * sentTokenToServer in the default preferences.
 */
package com.zenvavo.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zenvavo.Device;
import com.zenvavo.R;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @Test
    public void tokenRefreshRegistersTheTokenWithTheServer() throws Exception {
        ContentServer server = Device.server();
        // setupService creates the listener service, and onTokenRefresh is called on it directly.
        Robolectric.setupService(HSIInstanceIDListenerService.class).onTokenRefresh();
        Intent started = shadowOf(Device.app()).getNextStartedService();
        assertEquals(HSIGcmRegistrationService.class.getName(), started.getComponent().getClassName());

        // The started service is not run on its own, so the captured intent is handed to it by
        // hand.
        Robolectric.buildIntentService(HSIGcmRegistrationService.class, started).create().startCommand(0, 1);
        Device.waitFor("the token sent", () -> PreferenceManager.getDefaultSharedPreferences(Device.app())
                .getBoolean("sentTokenToServer", false));
        String token = InstanceID.getInstance(Device.app()).getToken(Device.app().getString(R.string.GcmSenderId),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        // The token is read back with the same sender id and scope. The server must hold exactly
        // that one token, so a second post fails the test.
        assertEquals(java.util.List.of(token), server.postedTokens());
    }
}
