// Stand-in for Firebase: only the members this project calls. The app's Firebase id is read from
// its manifest's meta-data google_app_id; without it the app is not initialized (null), as
// Firebase does when its settings are missing.
package com.google.firebase;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;
    private final String appId;

    private FirebaseApp(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    /** Initializes the app and starts messaging, which hands a new token to the app's service. */
    public static FirebaseApp initializeApp(Context context) {
        String appId = null;
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            appId = meta == null ? null : meta.getString("google_app_id");
        } catch (Throwable ignored) {
        }
        if (TextUtils.isEmpty(appId)) {
            Log.w("FirebaseApp", "google_app_id missing, FirebaseApp not initialized");
            return null;
        }
        instance = new FirebaseApp(context.getApplicationContext(), appId);
        FirebaseMessaging.getInstance();
        return instance;
    }

    public static FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }
}
