package com.prilezo.rooznameh.Firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Both payload parts are read and the results discarded, so receiving a message changes no
        // state here.
        remoteMessage.getData().size();
        remoteMessage.getNotification();
    }
}
