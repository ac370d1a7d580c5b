/*
 * Checks RichPushView against a real local HTTP server. setUp renders a 7 by 5 PNG, serves it at
 * /banner.png on an ephemeral loopback port, records the base URL and starts a plain activity to
 * host the view. The find helper walks the view tree so tests can reach WebViews, Buttons and
 * TextViews in tree order. Tests cover which pages get the native JS bridge, binding text, buttons
 * and listener, loading the banner image asynchronously, and rejecting image URLs whose scheme is
 * neither file nor web.
 */
package cn.jpush.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import cn.jpush.android.data.RichPageMessage;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RichPushViewTest {

    private HttpServer server;
    private String base;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free port, read back from the server address to build
        // base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request writes the whole PNG with its exact length, then closes the exchange.
        server.createContext("/banner.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stopping with delay 0 frees the port immediately between tests.
        server.stop(0);
    }

    /**
     * Depth-first, parent before children, so list indexes follow tree order; that is why
     * buttons.get(0) and get(1) are stable.
     */
    private static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    @Test
    public void loadsAPageInItsWebViewWithTheJsBridgeForLocalPagesOnly() throws Exception {
        RichPageMessage message = new RichPageMessage();
        RichPushView view = new RichPushView(activity, message);
        // The bridge name is read from the view's static strings array at index 3 via reflection,
        // so the test uses the same value the view registers.
        Field names = RichPushView.class.getDeclaredField("strings");
        names.setAccessible(true);
        String bridgeName = ((String[]) names.get(null))[3];

        view.showWebPage("file:///data/page.html", false, true);
        WebView local = find(view, WebView.class, new ArrayList<>()).get(0);
        // A file page gets the WebJsBridge under that name.
        assertTrue(shadowOf(local).getJavascriptInterface(bridgeName) instanceof WebJsBridge);

        view.showWebPage(base + "/page.html", false, true);

        WebView web = find(view, WebView.class, new ArrayList<>()).get(0);
        assertEquals(base + "/page.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // A page loaded from the local server gets JavaScript but no bridge, and of the two
        // buttons the first is hidden and the second shown.
        assertNull("a remote page gets no native bridge", shadowOf(web).getJavascriptInterface(bridgeName));
        List<Button> buttons = find(view, Button.class, new ArrayList<>());
        assertEquals(View.GONE, buttons.get(0).getVisibility());
        assertEquals(View.VISIBLE, buttons.get(1).getVisibility());
    }

    @Test
    public void showsARichPagesTextImageAndButtons() throws Exception {
        RichPageMessage.Page page = new RichPageMessage.Page();
        page.title = "Sale";
        page.content = "Half price today";
        RichPushView view = new RichPushView(activity, new RichPageMessage());
        List<String> actions = new ArrayList<>();

        view.setTitle(page.title);
        view.bindHeader(page);
        view.bindBody(page);
        view.setContent(page.content);
        view.setImageUrl(base + "/banner.png");
        view.setPositiveText("Open");
        view.setNegativeText("Close");
        view.setActionListener(new PushCallback() {
            public void onCancel() { actions.add("cancel"); }
            public void onFinish() { actions.add("finish"); }
            public void onAcknowledge() { actions.add("acknowledge"); }
            public void onOpenLink() { actions.add("open"); }
        });

        List<String> texts = new ArrayList<>();
        for (TextView text : find(view, TextView.class, new ArrayList<>())) {
            texts.add(text.getText().toString());
        }
        assertTrue(texts.contains("Sale"));
        assertTrue(texts.contains("Half price today"));
        List<Button> buttons = find(view, Button.class, new ArrayList<>());
        assertEquals("Close", buttons.get(0).getText().toString());
        assertEquals("Open", buttons.get(1).getText().toString());
        // The first button carries the negative text and fires onCancel; the second carries the
        // positive text and fires onAcknowledge, in that order.
        buttons.get(0).performClick();
        buttons.get(1).performClick();
        assertEquals(List.of("cancel", "acknowledge"), actions);

        // The image loads off the main thread, so the loop polls for up to five seconds, sleeping
        // 20 ms and idling the main looper so the posted result can set the drawable.
        long end = System.currentTimeMillis() + 5000;
        while (view.bannerView.getDrawable() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(view.bannerBitmap);
        // Width 7 matches the PNG built in setUp, proving the served image was decoded.
        assertEquals(7, ((BitmapDrawable) view.bannerView.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void imagesNeedAFileOrAWebUrl() {
        RichPageMessage.Page page = new RichPageMessage.Page();
        // An ftp URL is neither file nor web, so the icon is refused; the banner is refused as
        // well for this page.
        page.iconUrl = "ftp://127.0.0.1/icon.png";
        RichPushView view = new RichPushView(activity, new RichPageMessage());

        assertFalse(view.showIcon(page));
        assertFalse(view.showBanner(page));
    }
}
