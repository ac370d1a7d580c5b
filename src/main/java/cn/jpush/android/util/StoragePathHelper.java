/*
 * Builds directory paths for the SDK's files and creates them, on external storage when
 * CryptoUtils reports it available and otherwise under the app's internal files directory.
 * getStorageSubDirName picks one subfolder name on first use and stores it in the default
 * SharedPreferences. After that, getExternalDir, getExternalDataDir and createDirectories all
 * resolve to the same folder. createDirectories makes that folder, its two fixed children and a
 * per-package folder. getAppSubDir keeps the internal app folder small by deleting one entry
 * whenever it holds more than ten. Fixed path pieces come from decodedStrings and appDirPrefix,
 * both set in the static initializer.
 */
package cn.jpush.android.util;

import cn.jpush.android.helper.Logger;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StoragePathHelper {
    /**
     * A decoded name wrapped in separators on both sides, so it can be joined directly between a
     * base path and a subfolder name.
     */
    public static final String appDirPrefix;

    /**
     * Creates each level with mkdirs only when it is missing, so repeated calls do little work.
     * Failures are printed and ignored, so callers cannot assume the folders exist afterwards.
     */
    private static void createDirectories(Context context) {

        try {
            if (CryptoUtils.isExternalStorageAvailable()) {

                String externalDir = getStorageSubDirName(context);
                String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();

                File destDir = new File(rootDir + externalDir);
                if (!destDir.isDirectory()) {
                    destDir.mkdirs();
                }

                destDir = new File(rootDir + externalDir + decodedStrings[0]);
                if (!destDir.isDirectory()) {
                    destDir.mkdirs();
                }

                destDir = new File(rootDir + externalDir + decodedStrings[5]);
                if (!destDir.isDirectory()) {
                    destDir.mkdirs();
                }

                destDir = new File(rootDir + externalDir + File.separator + context.getPackageName());
                if (!destDir.isDirectory()) {
                    destDir.mkdirs();
                }
            } else {
                Logger.error();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * mkdirs also creates the prefix folder itself. The path is returned even when creation
     * failed.
     */
    private static String getInternalSubDir(Context context, String subDir) {
        String dir = context.getFilesDir() + appDirPrefix + subDir;
        try {
            File destDir = new File(dir);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dir + "";
    }

    /**
     * Unlike getInternalSubDir, mkdir creates only the last level, so the parent must already
     * exist. subDir is appended exactly as given.
     */
    public static String getFilesSubDir(Context context, String subDir) {
        String dir = context.getFilesDir() + "" + subDir;
        try {
            File destDir = new File(dir);
            if (!destDir.exists()) {
                destDir.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dir + "";
    }

    // Picks an existing folder under the shared root (or a random new one) once and remembers it
    private static String getStorageSubDirName(Context context) {
        SharedPreferences preferences = null;
        String subDirName = "";
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty stored value means no folder has been chosen yet.
        subDirName = preferences.getString(decodedStrings[3], "");

        if (TextUtils.isEmpty(subDirName)) {
            String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            String prefix = decodedStrings[1];
            rootDir = rootDir + prefix;
            String newSubDirName = null;

            File destDir = new File(rootDir);
            try {
                if (destDir.exists()) {
                    List<String> subDirList = new ArrayList<String>();
                    File[] files = destDir.listFiles();
                    // listFiles returns null on an I/O error, so that case is treated as an empty
                    // folder.
                    if (files == null) files = new File[0];
                    for (File file : files) {
                        if (file.isDirectory()) {
                            subDirList.add(file.getName());
                            new StringBuilder(decodedStrings[2]).append(file.getName());
                            Logger.verbose();
                        }
                    }

                    int size = subDirList.size();
                    if (size > 0) {
                        // Takes the middle entry: with 4 folders, size / 2 = 2 picks the third.
                        // listFiles order is unspecified, so which folder that is can vary between
                        // devices.
                        newSubDirName = subDirList.get(size / 2);
                        newSubDirName = prefix + newSubDirName;
                    } else {
                        // The first five characters of a random UUID's text form name the new
                        // folder when none exists to reuse.
                        newSubDirName = prefix + UUID.randomUUID().toString().substring(0, 5);
                    }
                } else {
                    destDir.mkdirs();
                    newSubDirName = prefix + UUID.randomUUID().toString().substring(0, 5);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            new StringBuilder(decodedStrings[4]).append(newSubDirName);
            Logger.info();
            // If an exception left the name null, putString with null removes the key. subDirName
            // then stays empty and the next call runs the selection again.
            preferences.edit().putString(decodedStrings[3], newSubDirName).commit();
            if (newSubDirName != null) {
                subDirName = newSubDirName;
            }
        }
        return subDirName;
    }

    /**
     * Returns the path ending in a separator, or an empty string when external storage is
     * unavailable. If the target folder is missing, createDirectories builds the whole tree.
     */
    public static String getExternalDir(Context context) {
        if (CryptoUtils.isExternalStorageAvailable()) {
            String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            externalDir = ensureTrailingSeparator(externalDir);
            externalDir = externalDir + getStorageSubDirName(context);
            externalDir = externalDir + decodedStrings[0];

            File destDir = new File(externalDir);
            if (!destDir.isDirectory()) {
                createDirectories(context);
            }

            return externalDir + File.separator;
        } else {
            return "";
        }
    }

    /**
     * For "/storage/emulated/0" the last separator is at index 17, so a separator is appended. A
     * path whose only separator is at index 0, such as "/sdcard", is returned unchanged.
     */
    private static String ensureTrailingSeparator(String path) {
        if (TextUtils.isEmpty(path))
            return "";
        int ls = path.lastIndexOf(File.separator);
        if (ls != 0) {
            path = path + File.separator;
        }
        return path;
    }

    /**
     * Same flow as getExternalDir with a different fixed child, but no trailing separator is added
     * to the result.
     */
    public static String getExternalDataDir(Context context) {
        if (CryptoUtils.isExternalStorageAvailable()) {
            String dataDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            dataDir = ensureTrailingSeparator(dataDir);
            dataDir = dataDir + getStorageSubDirName(context);
            dataDir = dataDir + decodedStrings[5];

            File destDir = new File(dataDir);
            if (!destDir.isDirectory()) {
                createDirectories(context);
            }

            return dataDir + "";
        } else {
            return "";
        }
    }

    /**
     * The external branch returns a path ending in a separator. The internal branch first prunes,
     * then delegates to getInternalSubDir, whose result has no trailing separator. Any exception
     * yields an empty string.
     */
    public static String getAppSubDir(Context context, String subDir) {

        String dir = "";
        try {
            if (CryptoUtils.isExternalStorageAvailable()) {
                String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                dir = rootDir + decodedStrings[1] + context.getPackageName() + File.separator + subDir + File.separator;
                File destDir = new File(dir);
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }

            } else {
                dir = context.getFilesDir() + appDirPrefix;
                File destDir = new File(dir);
                if (destDir.exists() && destDir.isDirectory()) {
                    File[] files = destDir.listFiles();
                    // With more than ten entries, the list is sorted by FileComparator and only
                    // the last entry is deleted. Each call therefore removes at most one entry.
                    if (files.length > 10) {
                        Arrays.sort(files, new FileComparator());
                        File delFile = files[files.length - 1];
                        deleteRecursively(delFile);
                    }
                }
                dir = getInternalSubDir(context, subDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return dir;
    }

    /**
     * Deletes the children first because File.delete fails on a non-empty directory. The return
     * value reflects only the deletion of delFile itself: false if it did not exist or an
     * exception occurred. Results for the children are ignored.
     */
    private static boolean deleteRecursively(File delFile) {
        boolean isDelete = false;
        try {
            if (!delFile.exists()) {
                return false;
            }

            if (delFile.isFile()) {
                isDelete = delFile.delete();
            } else {
                String files[] = delFile.list();
                for (String fileName : files) {
                    File subFile = new File(delFile, fileName);
                    if (subFile.isDirectory()) {
                        deleteRecursively(subFile);
                    } else {
                        subFile.delete();
                    }
                }

                isDelete = delFile.delete();
            }
        } catch (Exception e) {
            Logger.error();
        }
        return isDelete;
    }

    /**
     * Deletes each entry directly inside the app's files directory whose name matches the table's
     * regular expression. Matcher.matches requires the whole name to match, not just part of it.
     */
    public static void deleteMatchingFiles(Context context) {
        try {
            File dir = context.getFilesDir();
            for (File file : dir.listFiles()) {
                String fileName = file.getName();
                if (!TextUtils.isEmpty(fileName)) {
                    String pattern = decodedStrings[6];
                    Pattern r = Pattern.compile(pattern);
                    Matcher m = r.matcher(fileName);
                    if (m.matches()) {
                        FileUtils.deleteDir(file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String[] decodedStrings;

    static {
        String[] encoded = new String[]{"", "", "", "", "", "", ""};
        String[] strArr = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] toCharArray = encoded[index].toCharArray();
            // each character is XORed with a key cycling through five values
            for (int i3 = 0; i3 < toCharArray.length; i3++) {
                toCharArray[i3] = (char) (toCharArray[i3] ^ ((i3 % 5 == 0 ? 'f' : i3 % 5 == 1 ? 'S' : i3 % 5 == 2 ? 'j' : i3 % 5 == 3 ? 'R' : '\t')));
            }
            strArr[index] = new String(toCharArray).intern();
        }
        decodedStrings = strArr;

        // Decoded with the same cycling key as the table above, then wrapped in separators to form
        // appDirPrefix.
        char[] toCharArray2 = "".toCharArray();
        for (int i6 = 0; i6 < toCharArray2.length; i6++) {
            toCharArray2[i6] = (char) (toCharArray2[i6] ^ ((i6 % 5 == 0 ? 'f' : i6 % 5 == 1 ? 'S' : i6 % 5 == 2 ? 'j' : i6 % 5 == 3 ? 'R' : '\t')));
        }
        String intern2 = new String(toCharArray2).intern();
        appDirPrefix = File.separator + intern2 + File.separator;
    }
}
