/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), the push token service.
 * The served library needs an initialised FirebaseApp and Google's servers; here each instance of the
 * app gets a random token of its own, kept for the life of the process, as the app's push registration asks.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String id = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        // Built locally and never throws; Firebase's getToken fetches the token from its servers.
        return id + ":" + scope + ":" + authorizedEntity;
    }
}
