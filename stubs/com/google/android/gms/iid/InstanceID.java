package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' InstanceID, with no network: each call makes a new token
 * for the sender ID and scope, and fails without a sender ID.
 */
public class InstanceID {
    private static final InstanceID instance = new InstanceID();

    public static InstanceID getInstance(Context context) {
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("MISSING_SENDER_ID");
        }
        return authorizedEntity + ":" + scope + ":" + UUID.randomUUID();
    }
}
