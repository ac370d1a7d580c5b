package cn.jpush.android.data;

import android.webkit.URLUtil;

public final class NetworkUtil {

    private NetworkUtil() {
    }

    /** True for an http or https URL. */
    public static boolean isValidUrl(String url) {
        return URLUtil.isNetworkUrl(url);
    }
}
