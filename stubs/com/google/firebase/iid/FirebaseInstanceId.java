// Stand-in for the Firebase Instance ID SDK's FirebaseInstanceId: the token is a random UUID made
// once per process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The instance token. */
    public String getToken() {
        return token;
    }
}
