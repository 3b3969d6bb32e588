/*
 * On each instance-ID token refresh, reads the current token from FirebaseInstanceId, logs it at
 * debug level under the FirebaseIDService tag and passes it to sendRegistrationToServer.
 */
package com.telnolor.puzzle;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshed_token = FirebaseInstanceId.getInstance().getToken();
        Log.d("FirebaseIDService","Refreshed token: "+refreshed_token);

        sendRegistrationToServer(refreshed_token);
    }

    private void sendRegistrationToServer(String refreshed_token) {
    }
}
