/*
 * Exercises storage helpers on the test application's files folder: making a subfolder prunes the
 * oldest folder when there are too many, written bytes read back, a deleted folder takes its
 * contents with it, and the JSON report cache is kept under a small limit but cleared under a
 * larger one.
 */
package cn.jpush.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void messageFolderIsMadeAndTheOldestOfTooManyIsDropped() {
        File files = app.getFilesDir();
        // Eleven folders with modification times one million ms apart, so old0 is the oldest.
        for (int i = 0; i < 11; i++) {
            File dir = new File(files, "old" + i);
            dir.mkdirs();
            dir.setLastModified(1_000_000L * (i + 1));
        }
        String dir = StoragePathHelper.getAppSubDir(app, "m7");
        assertTrue(new File(dir).isDirectory());
        // Only the oldest is dropped: old0 goes, old1 stays.
        assertFalse(new File(files, "old0").exists());
        assertTrue(new File(files, "old1").exists());
    }

    @Test
    public void filesAreWrittenAndFoldersDeletedWithTheirContent() throws Exception {
        File root = new File(app.getFilesDir(), "tree");
        new File(root, "a/b").mkdirs();
        File file = new File(root, "a/b/data.bin");
        assertTrue(FileUtils.writeBytesToFile(file.getPath(), new byte[]{1, 2, 3}));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
        // The folder is not empty, so this checks that contents are deleted too.
        FileUtils.deleteDir(root.getPath());
        assertFalse(root.exists());
    }

    @Test
    public void cachedReportsAreDroppedWhenNewDataFillsTheCache() throws Exception {
        JSONObject cached = new JSONObject().put("reports", new JSONArray().put(new JSONObject().put("n", 1)));
        // Sets the static cache contents directly.
        JsonFileCache.pendingJson = cached;
        JsonFileCache.trimCache(app, 1000);
        assertEquals(cached, JsonFileCache.pendingJson);
        JsonFileCache.trimCache(app, 204800);
        assertNull(JsonFileCache.pendingJson);
    }
}
