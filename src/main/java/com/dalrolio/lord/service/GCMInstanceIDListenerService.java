package com.dalrolio.lord.service;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "GCMInstanceIDLS";

    /**
     * Called when the InstanceID token is updated; restarts the registration service.
     */
    @Override
    public void onTokenRefresh() {
        // Each token refresh starts the registration service again; the new token is not passed in
        // the Intent.
        Intent intent = new Intent(this, GCMRegistrationIntentService.class);
        startService(intent);
    }
}
