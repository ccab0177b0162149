// Stand-in for Firebase Cloud Messaging: hands out this install's push token, an id made once.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.mibeto.sms.models.DispatchRunnable;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Executor executor = Executors.newSingleThreadExecutor();
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        executor.execute(new DispatchRunnable(this, 16, source));
        return source.getTask();
    }

    /** Fetches the token: made on the first call, the same one after. */
    public synchronized String blockingGetToken() {
        if (token == null) {
            // A random UUID, not a token issued by FCM servers.
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
