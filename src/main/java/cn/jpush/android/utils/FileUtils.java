package cn.jpush.android.utils;

import android.content.Context;

import cn.jpush.android.helper.Logger;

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
            Logger.w("FileUtils", "writeFile failed, " + e.getMessage());
            return false;
        }
    }

    /**
     * A file of the SDK in the app's files folder; null when that folder can't be had.
     */
    public static File getFile(Context context, String name) {
        File dir = context == null ? null : context.getFilesDir();
        return dir == null ? null : new File(dir, name);
    }

    /**
     * Writes the text as UTF-8 over the file at path; false when it can't be written.
     */
    public static boolean writeString(String path, String content) {
        try {
            return writeFile(path, content.getBytes("UTF-8"));
        } catch (Throwable e) {
            return false;
        }
    }
}
