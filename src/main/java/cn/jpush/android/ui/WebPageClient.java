package cn.jpush.android.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.data.NotificationCallback;

/**
 * Keeps a message's pages in its web view and tells the page listener when one fails to load.
 */
final class WebPageClient extends WebViewClient {

    final NotificationCallback message;
    final RichPageListener pageListener;

    WebPageClient(NotificationCallback message) {
        this(message, null);
    }

    WebPageClient(NotificationCallback message, RichPageListener pageListener) {
        this.message = message;
        this.pageListener = pageListener;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (pageListener != null) {
            pageListener.onPageError(failingUrl);
        }
    }
}
