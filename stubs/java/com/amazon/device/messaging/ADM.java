// Stand-in for Amazon Device Messaging registration: makes a local random id, keeps it and broadcasts it to the app.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    private static final String PREFS_NAME = "adm";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private final Context mContext;

    public ADM(Context context) {
        mContext = context;
    }

    /** The id stored by startRegister, or null before registration. */
    public String getRegistrationId() {
        return prefs().getString(KEY_REGISTRATION_ID, null);
    }

    public void startRegister() {
        String id = "adm-" + UUID.randomUUID().toString();
        prefs().edit().putString(KEY_REGISTRATION_ID, id).commit();

        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, id);
        mContext.sendBroadcast(intent);
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
