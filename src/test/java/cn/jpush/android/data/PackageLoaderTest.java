/*
 * Robolectric tests of PackageLoader. A local HTTP server serves a zip built in memory, the Loader
 * subclass waits for the file, and unpack extracts it under the app's files directory. A request
 * of another type must produce a report log line. A zip entry whose path climbs out of the folder
 * must make unpack fail without writing the file.
 */
package cn.jpush.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PackageLoaderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The app's side of the loader: it is told where the package is. */
    static class Loader extends PackageLoader {
        /**
         * Either callback counts this latch down, so load stops waiting both on a ready file and
         * on a request result.
         */
        final CountDownLatch ready = new CountDownLatch(1);
        String path;

        Loader(Application app, Request request) {
            super(app, request);
        }

        @Override
        public void onFileReady(String filePath, boolean downloaded) {
            path = filePath;
            ready.countDown();
        }

        @Override
        public void onRequestResult(String filePath, Request request) {
            ready.countDown();
        }
    }

    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes());
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private Loader load(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pkg.zip", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            Loader loader = new Loader(app, new DownloadRequest("r1", "http://127.0.0.1:" + server.getAddress().getPort() + "/pkg.zip"));
            // This runs up to 100 rounds of idling the main looper and waiting 50 ms, about 5
            // seconds in all. The looper is idled so that loader work posted to the main thread
            // can run.
            for (int i = 0; i < 100 && loader.ready.getCount() > 0; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                loader.ready.await(50, TimeUnit.MILLISECONDS);
            }
            return loader;
        } finally {
            // The server stops once the wait ends, whether or not the file arrived; later unpack
            // calls work on the downloaded copy.
            server.stop(0);
        }
    }

    @Test
    public void downloadedPackageIsUnpackedIntoTheAppFiles() throws Exception {
        Loader loader = load(zip("pages/index.html", "<p>hi</p>"));
        assertTrue(loader.unpack(loader.path));
        assertEquals("<p>hi</p>", new String(Files.readAllBytes(new File(app.getFilesDir(), "pages/index.html").toPath())));
    }

    @Test
    public void requestOfAnotherTypeIsHandedToTheService() {
        new Loader(app, new Request("r2", 1));
        // The log line with code 996 for msg_id r2 is the only observable sign of this hand-off.
        assertTrue(ShadowLog.getLogsForTag("ReportHelper").stream()
                .anyMatch(l -> l.msg.equals("report msg_id=r2 code=996")));
    }

    @Test
    public void entryThatLeavesTheFolderFailsTheUnpack() throws Exception {
        // An entry named ../escape.txt would land beside the files directory. The test checks that
        // unpack returns false and that no such file appears in the parent directory.
        Loader loader = load(zip("../escape.txt", "x"));
        assertFalse(loader.unpack(loader.path));
        assertFalse(new File(app.getFilesDir().getParentFile(), "escape.txt").exists());
    }
}
