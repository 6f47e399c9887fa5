// Plain stand-in for Google's Firebase Cloud Messaging, so the app runs here: the push service
// delivers a message as an intent with action com.google.firebase.MESSAGING_EVENT whose extras are
// the message's data ("gcm.notification.title" and "gcm.notification.body", when present, are its
// notification part); the service hands it to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseMessagingService extends Service {
    private static final String TITLE = "gcm.notification.title", BODY = "gcm.notification.body";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                if (!TITLE.equals(key) && !BODY.equals(key))
                    data.put(key, String.valueOf(extras.get(key)));
            }
            RemoteMessage.Notification notification = extras.containsKey(TITLE) || extras.containsKey(BODY)
                    ? new RemoteMessage.Notification() : null;
            onMessageReceived(new RemoteMessage(data, notification));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
