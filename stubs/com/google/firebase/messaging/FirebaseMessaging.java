// A stand-in for Firebase Cloud Messaging: topic subscriptions are written to android.util.Log.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging();
    }

    /**
     * Only logs and returns void, where Firebase subscribes and returns a Task.
     */
    public void subscribeToTopic(String topic) {
        Log.i("FirebaseMessaging", "subscribed to " + topic);
    }
}
