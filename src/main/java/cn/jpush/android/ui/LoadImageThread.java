/*
 * Downloads one image on its own thread and stores the decoded bitmap in the matching field of the
 * RichPushView. It then posts a message whose what is the image kind, so RichPushHandler sets the
 * bitmap on the main looper.
 */
package cn.jpush.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.jpush.android.helper.Logger;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches an image of a RichPushView from its URL and hands it to the view's handler: 0 the icon, 1 the banner.
 */
final class LoadImageThread extends Thread {

    private final RichPushView view;
    private final String url;
    private final int which;

    LoadImageThread(RichPushView view, String url, int which) {
        this.view = view;
        this.url = url;
        this.which = which;
    }

    @Override
    public void run() {
        Bitmap bitmap;
        try (InputStream in = new URL(url).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.w("LoadImageThread", "load failed: " + url + " " + e);
            return;
        }
        // An undecodable stream gives null; nothing is stored or posted then.
        if (bitmap == null) {
            return;
        }
        // Any kind other than 0 stores the banner, yet RichPushHandler acts only on 0 and 1.
        if (which == 0) {
            view.iconBitmap = bitmap;
        } else {
            view.bannerBitmap = bitmap;
        }
        view.handler.sendEmptyMessage(which);
    }
}
