package com.dalrolio.lord.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalrolio.lord.GCMHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets a GCM token for the sender ID and sends it to the game. A token refresh starts it with no
 * sender ID, so the last one is kept.
 */
public class GCMRegistrationIntentService extends IntentService {

    public static final String EXTRA_SENDER_ID = "senderId";
    private static final String PREF_SENDER_ID = "gcmSenderId";

    public GCMRegistrationIntentService() {
        super("GCMRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String senderId = intent.getStringExtra(EXTRA_SENDER_ID);
        if (senderId != null) {
            preferences.edit().putString(PREF_SENDER_ID, senderId).apply();
        } else {
            senderId = preferences.getString(PREF_SENDER_ID, null);
        }
        try {
            String token = InstanceID.getInstance(this).getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            GCMHelper.sendMessage("OnGCMRegistered", token);
        } catch (IOException e) {
            GCMHelper.sendMessage("OnGCMError", e.getMessage());
        }
    }
}
