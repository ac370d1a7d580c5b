package cn.jpush.android.utils;

import android.content.Context;

import cn.jpush.android.helper.Logger;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtils {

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
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes("UTF-8"));
            return true;
        } catch (Throwable e) {
            Logger.w("FileUtils", "writeString failed, " + e.getMessage());
            return false;
        }
    }
}
