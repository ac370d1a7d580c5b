/*
 * Wraps a WebView with JavaScript turned on for one message. Page errors reach a listener only
 * after setPageListener replaces the first client.
 */
package cn.jpush.android.ui;

import android.content.Context;
import android.webkit.WebView;

import cn.jpush.android.data.NotificationCallback;

/**
 * Shows a full-screen message's page or media URL.
 */
final class MediaPushView extends WebView {

    private final NotificationCallback message;

    MediaPushView(Context context, NotificationCallback message) {
        super(context);
        this.message = message;
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebPageClient(message));
    }

    void showUrl(String url) {
        loadUrl(url);
    }

    void release() {
        destroy();
    }

    void setPageListener(RichPageListener listener) {
        // Builds a new client for the same message, so the earlier client and its listener are
        // dropped.
        setWebViewClient(new WebPageClient(message, listener));
    }
}
