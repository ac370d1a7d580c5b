package cn.jpush.android.utils;

import cn.jpush.android.util.JsonFileCache;
import cn.jpush.android.util.StreamUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils {

    /** Reads the stream to its end. */
    public static byte[] readBytes(InputStream in) throws IOException {
        return StreamUtils.readBytes(in);
    }

    /** Closes quietly; null is skipped. */
    public static void close(Closeable closeable) {
        JsonFileCache.closeQuietly(closeable);
    }
}
