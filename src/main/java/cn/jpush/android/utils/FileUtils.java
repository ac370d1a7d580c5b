package cn.jpush.android.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Files in the app's storage.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** The folder {@code name} in the app's cache, made when missing, with a trailing separator; null when it can't be made. */
    public static String getCacheDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir.getAbsolutePath() + File.separator;
    }

    public static boolean writeFile(String path, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
