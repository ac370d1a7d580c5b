package cn.jpush.android.util;

import java.io.File;
import java.util.Comparator;

/** Orders files newest first, so the oldest comes last. */
final class FileComparator implements Comparator<File> {

    @Override
    public int compare(File a, File b) {
        return Long.compare(b.lastModified(), a.lastModified());
    }
}
