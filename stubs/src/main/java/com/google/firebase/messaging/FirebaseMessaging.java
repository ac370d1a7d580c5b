// Stand-in for Firebase messaging: only the members this project calls. The token is made from the
// app's package and Firebase id; when messaging starts it is handed to the app's
// FirebaseMessagingService, later, as Firebase does.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

import standin.AppServices;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final FirebaseApp app;
    private String token;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseMessaging(app);
            final String token = instance.token();
            AppServices.deliver(app.getApplicationContext(), FirebaseMessagingService.class, service -> service.onNewToken(token));
        }
        return instance;
    }

    public Task<String> getToken() {
        return new Task<>(token(), null);
    }

    public Task<Void> deleteToken() {
        token = null;
        return new Task<>(null, null);
    }

    private String token() {
        if (token == null) {
            token = UUID.nameUUIDFromBytes((app.getApplicationContext().getPackageName() + ":" + app.getAppId()).getBytes()).toString();
        }
        return token;
    }
}
