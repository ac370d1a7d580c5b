package cn.jpush.android.utils;

import cn.jpush.android.api.JThirdPlatFormInterface;

import java.net.URI;
import java.util.Locale;

public final class UrlUtils {

    /** The MD5 of the URL as hex; null for no URL. */
    public static String digest(String url) {
        return url == null ? null : JThirdPlatFormInterface.toHash(url);
    }

    /**
     * An http(s) URL with a host; with {@code imageExtensionOnly} its path must also end in an
     * image file extension.
     */
    public static boolean checkValidImageUrl(String url, boolean imageExtensionOnly) {
        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!("http".equals(scheme) || "https".equals(scheme)) || uri.getHost() == null) {
                return false;
            }
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
            return !imageExtensionOnly || path.matches(".*\\.(png|jpe?g|gif|webp|bmp)");
        } catch (Throwable e) {
            return false;
        }
    }
}
