// Stand-in for the push service: it only records the topics subscribed.
package com.google.firebase.messaging;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    public final Set<String> topics = ConcurrentHashMap.newKeySet();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Only records the topic; Firebase subscribes remotely and returns a Task.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
