/*
 * Receives Firebase Cloud Messaging callbacks; each incoming message only has its sender logged at
 * debug level, and deleted-message notices trigger no action.
 */
package com.telnolor.puzzle;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService{
    @Override
    public void onDeletedMessages(){

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
        Log.d("FCM Service", "From: "+remoteMessage.getFrom());
    }
}
