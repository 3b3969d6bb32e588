// Stand-in for the Firebase Messaging SDK's RemoteMessage, built from the delivering intent's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {

    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data;
    }

    /** The sender: the "from" extra. */
    public String getFrom() {
        return data.getString("from");
    }
}
