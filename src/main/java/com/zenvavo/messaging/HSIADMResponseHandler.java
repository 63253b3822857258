/*
 * Receives Amazon Device Messaging callbacks. A new registration id is handed to the App instance
 * through postToken. For incoming messages, the message and time strings are read from the intent
 * extras under keys taken from string resources. The nested receiver routes ADM broadcasts to this
 * handler class.
 */
package com.zenvavo.messaging;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.zenvavo.App;
import com.zenvavo.R;

public class HSIADMResponseHandler extends ADMMessageHandlerBase {

public HSIADMResponseHandler(String name){
        super(name);
        }

/**
 * Android creates services through a no-argument constructor; the class's simple name is passed on
 * as the base-class name.
 */
public HSIADMResponseHandler(){
        super(HSIADMResponseHandler.class.getSimpleName());
        }


@Override
protected void onRegistered(String newRegistrationId) {
                App app = App.getAppInstance();
                app.postToken(newRegistrationId);
                }

@Override
protected void onUnregistered(String registrationId) {

}

@Override
protected void onRegistrationError(String errorId) {

}

@Override
protected void onMessage(Intent intent) {
final String msgKey = getString(R.string.json_data_msg_key);
final String timeKey = getString(R.string.json_data_time_key);

final String MSG_ACTION = getString(R.string.intent_msg_action);

// Extracts the raw ADM message from the intent
final Bundle extras = intent.getExtras();

final String rawMessage = extras.getString(msgKey);
final String sentTime = extras.getString(timeKey);
}

public static class HSIADMReceiver extends ADMMessageReceiver{
    public HSIADMReceiver(){
        super(HSIADMResponseHandler.class);
    }
}
}
