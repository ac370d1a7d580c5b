/*
 * Displays a pushed message received as a serializable intent extra, as one of three things: a
 * grid or list of its items, a confirmation dialog, or a view that appears after a delay through
 * the handler. onCreate takes the item-list path when a boolean extra is set. Otherwise it hides
 * the title bar and passes the intent to handleIntent, which onNewIntent also calls so that a
 * reused instance reads the new message. The static showRichPage and showUrlPage take the activity
 * as an argument and fill its shared message, msgId, webView and mediaView fields, and onDestroy
 * releases those views. All extra keys and texts are indexes into the strings table built at class
 * load.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.data.NetworkUtil;
import cn.jpush.android.data.NotificationCallback;
import cn.jpush.android.data.RichPageMessage;
import cn.jpush.android.data.RichPushMessage;
import cn.jpush.android.data.UrlMessage;
import cn.jpush.android.api.PushHelper;
import cn.jpush.android.util.DisplayUtils;
import cn.jpush.android.service.ServiceInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 根据不同消息类型展示富媒体推送内容。
 */
public class PushActivity extends Activity {


    /**
     * Holds the current message. It is replaced on every handleIntent call and cast to
     * RichPushMessage, RichPageMessage or UrlMessage depending on the path taken.
     */
    NotificationCallback message;
    /**
     * Released in onDestroy when non-null, whichever display path created it.
     */
    RichPushView webView;
    MediaPushView mediaView;
    private AlertDialog dialog = null;
    /**
     * Sent with every reportAction and clearNotification call. It is set only in handleIntent, so
     * it stays null on the item-list path of onCreate.
     */
    String msgId;
    /**
     * Chooses the code onBackPressed reports: 1008 when true, 1006 otherwise. Nothing in this
     * class sets it to true.
     */
    boolean backPressed = false;
    /**
     * Dismissed in onDestroy if set; this class never assigns it.
     */
    ProgressDialog progressDialog;

    /**
     * Both helpers are built with a reference to this activity and act on its fields, so they
     * exist for the activity's whole lifetime.
     */
    PushCallback listener = new PushActionListener(this);
    Handler handler = new PushHandler(this);

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (null == getIntent()) {
            return;
        }
        message = (NotificationCallback) getIntent().getSerializableExtra(strings[0]);
        // A message in display state 2 is switched to state 1 with delivery type 3 and saved. This
        // happens before either display path runs.
        if (message != null && message.displayState == 2) {
            message.displayState = 1;
            message.deliveryType = 3;
            PushHelper.saveMessage(this, message);
        }


        // The item-list layout needs both a message and the boolean extra; if either is missing,
        // the single-message path in the else branch runs.
        if (message != null && getIntent().getBooleanExtra(strings[4], false)) {
            final PushActivity activity = this;
            List list = message.items;
            MessageAdapter adapter = new MessageAdapter(activity, Integer.MIN_VALUE, list);
            LinearLayout subContent = new LinearLayout(activity);
            subContent.setOrientation(LinearLayout.VERTICAL);
            subContent.setGravity(Gravity.CENTER);

            // add header
            TextView tv = new TextView(activity);
            tv.setText(strings[3]);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.GREEN);

            // The header background is a nine-patch loaded from assets, and an IOException falls
            // back to plain white. A bitmap that fails to decode instead throws a
            // RuntimeException, which this catch does not handle, so it leaves onCreate.
            try {
                InputStream input = activity.getResources().getAssets().open(strings[6]);
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                if (bitmap == null)
                    throw new RuntimeException(strings[1]);
                tv.setBackgroundDrawable(new NinePatchDrawable(activity.getResources(),
                        new NinePatch(bitmap, bitmap.getNinePatchChunk(), null)));
                input.close();
            } catch (IOException e) {
                tv.setBackgroundColor(Color.WHITE);
            }
            // The header spans the full width at a fixed 50dp height with a 5dp top margin,
            // converted to pixels for the current screen density.
            LinearLayout.LayoutParams paraLinear = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, DisplayUtils.dpToPx(activity, 50));
            paraLinear.topMargin = DisplayUtils.dpToPx(activity, 5);
            subContent.addView(tv, paraLinear);

            // layoutStyle 0 gives a two-column grid inside a framed wrapper, and 1 gives a plain
            // list. Any other value sets no content view at all.
            if (message.layoutStyle == 0) {
                // add grid
                GridView gridView = new GridView(activity.getApplicationContext());
                gridView.setNumColumns(2);
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(new GridItemClickListener(activity, list));

                // gridview wrapper
                LinearLayout.LayoutParams paraLine = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                RelativeLayout line = new RelativeLayout(activity);
                RelativeLayout.LayoutParams rparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // The margins inset the grid from the wrapper's nine-patch frame: 15dp at the
                // bottom and 4dp on each side.
                rparam.bottomMargin = DisplayUtils.dpToPx(activity, 15);
                rparam.leftMargin = DisplayUtils.dpToPx(activity, 4);
                rparam.rightMargin = DisplayUtils.dpToPx(activity, 4);
                line.addView(gridView, rparam);
                // Loads the wrapper frame with the same fallback rules as the header, but from a
                // different asset entry.
                try {
                    InputStream input = activity.getResources().getAssets().open(strings[5]);
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    if (bitmap == null)
                        throw new RuntimeException(strings[2]);
                    line.setBackgroundDrawable(new NinePatchDrawable(activity.getResources(),
                            new NinePatch(bitmap, bitmap.getNinePatchChunk(), null)));
                    input.close();
                } catch (IOException e) {
                    line.setBackgroundColor(Color.WHITE);
                }
                subContent.addView(line, paraLine);
                activity.setContentView(subContent);

            } else if (message.layoutStyle == 1) {
                // add ListView
                ListView listView = new ListView(activity.getApplicationContext());
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new ListItemClickListener(activity, list));
                activity.setContentView(listView);
            }
        } else {
            // requestWindowFeature must run before any content view is set, so it is called here,
            // ahead of every display method reached through handleIntent.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (message != null && message.fullScreen) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            handleIntent(getIntent());
        }
    }

    private void handleIntent(Intent intent) {

        boolean fromNotification = intent.getBooleanExtra(strings[14], false);
        // The message is read again here, not only in onCreate, so that onNewIntent replaces it
        // for a reused instance.
        message = (NotificationCallback) intent.getSerializableExtra(strings[0]);
        if (message != null) {
            msgId = message.messageId;
        }

        // For a message opened from a notification, its content is shown in a dialog with separate
        // listeners for the positive and negative buttons. The dialog is kept in a field so that
        // onKeyDown can dismiss it.
        if (fromNotification) {

            if (message != null) {
                PushActivity activity = this;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(strings[15] + message.messageContent + "");
                builder.setPositiveButton(strings[16], new PositiveClickListener(activity, message));
                builder.setNegativeButton(strings[17], new NegativeClickListener(activity));
                activity.dialog = builder.create();
                activity.dialog.show();
            }

        } else {

            if (message != null) {
                // Each handled type cancels its two pending handler codes and then posts the first
                // of them 500 ms later, so repeated intents collapse into one delayed display.
                // Type 0 uses codes 4 and 5, type 1 uses 2 and 3, and type 2 uses 0 and 1.
                switch (message.type) {
                    case 0: {
                        handler.removeMessages(4);
                        handler.removeMessages(5);
                        handler.sendEmptyMessageDelayed(4, 500);
                        return;
                    }
                    case 1: {
                        handler.removeMessages(2);
                        handler.removeMessages(3);
                        handler.sendEmptyMessageDelayed(2, 500);
                        return;
                    }
                    case 2: {
                        PushActivity activity = this;
                        RichPushMessage rpm = (RichPushMessage) message;
                        // Because && binds tighter than ||, either condition alone is enough: a
                        // valid resource URL whose state is 1, or a non-empty local path that
                        // names an existing file once a prefix string is removed.
                        if (NetworkUtil.isValidUrl(rpm.resourceUrl)
                                && rpm.resourceState == 1
                                ||
                                !TextUtils.isEmpty(rpm.localPath) && (new File(
                                rpm.localPath.replace(strings[8], ""))).exists()) {
                            activity.handler.removeMessages(0);
                            activity.handler.removeMessages(1);
                            activity.handler.sendEmptyMessageDelayed(0, 500);
                        } else {
                            // Without a usable resource, the notification is cleared and the
                            // activity closes without posting anything.
                            PushHelper.clearNotification(activity, activity.message.messageId, 0);
                            activity.finish();
                        }

                        return;
                    }
                    default: {
                        new StringBuilder(strings[13]).append(message.type).toString();
                        PushHelper.clearNotification(this, msgId, 0);
                    }
                }
            }
            // Reached for a null message or an unknown type, since the three handled types return
            // before this point.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Each view is released only if some display path created it, because any of them may
        // still be null here.
        if (webView != null) {
            webView.destroyWebView();
        }

        if (mediaView != null) {
            mediaView.release();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes an open dialog first, and the default key handling still runs afterwards.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.dialog != null
                && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The report is sent after super.onBackPressed, using whatever msgId holds, which is null
        // on the item-list path.
        if (backPressed)
            ServiceInterface.reportAction(msgId, 1008, this);
        else
            ServiceInterface.reportAction(msgId, 1006, this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when an existing instance is reused. The new message goes through the same
        // dispatch, but the display-state update and item-list path in onCreate do not run again.
        handleIntent(intent);
    }

    /**
     * Shows a rich page message, either from its URL or from its own layout.
     */
    static void showRichPage(PushActivity activity) {
        RichPageMessage pageMessage = (RichPageMessage) activity.message;
        // Action 1000 is reported and a RichPushView is built before the content type is checked,
        // so both happen even when the type ends in finish.
        ServiceInterface.reportAction(activity.msgId, 1000, activity);
        activity.webView = new RichPushView(activity, activity.message);
        // contentType 1 loads a page by URL, 0 binds the page's own fields into the view, and any
        // other value clears the notification and finishes.
        if (pageMessage.contentType == 1) {
            String url = pageMessage.page.url;
            new StringBuilder(strings[11]).append(url).toString();
            if (NetworkUtil.isValidUrl(url)) {
                String localPath = pageMessage.page.localPath;
                // A full-screen page goes to MediaPushView and returns early. The webView created
                // above is then never set as content and gets no listeners, but onDestroy still
                // destroys it.
                if (pageMessage.fullScreen) {
                    activity.mediaView = new MediaPushView(activity, pageMessage);
                    activity.setContentView(activity.mediaView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // A local copy is preferred when its path, with the prefix string removed,
                    // names an existing file; otherwise the remote URL is shown.
                    if (!TextUtils.isEmpty(localPath) && new File(localPath.replace(strings[8], "")).exists()) {
                        activity.mediaView.showUrl(localPath);
                        return;
                    }
                    activity.mediaView.showUrl(url);
                    return;
                }
                if (!TextUtils.isEmpty(localPath) && new File(localPath.replace(strings[8], "")).exists()) {
                    activity.webView.showWebPage(localPath, true, true);
                } else {
                    activity.webView.showWebPage(url, true, true);
                }
            } else {
                new StringBuilder(strings[12]).append(url).toString();
                PushHelper.clearNotification(activity, activity.msgId, 0);
                activity.finish();
            }
        } else {
            if (pageMessage.contentType != 0) {
                new StringBuilder(strings[9]).append(pageMessage.contentType).toString();
                PushHelper.clearNotification(activity, activity.msgId, 0);
                activity.finish();
                return;
            }
            new StringBuilder(strings[10]).append(pageMessage.page).toString();
            activity.webView.setTitle(pageMessage.page.title);
            activity.webView.bindHeader(pageMessage.page);
            activity.webView.bindBody(pageMessage.page);
            activity.webView.setContent(pageMessage.page.content);
            activity.webView.setImageUrl(pageMessage.page.imageUrl);
            activity.webView.setPositiveText(pageMessage.page.positiveText);
            activity.webView.setNegativeText(pageMessage.page.negativeText);
            activity.webView.setBackgroundStyle(pageMessage.page.backgroundStyle);
        }
        // Only the non-full-screen URL case and contentType 0 reach here. Listeners are attached
        // after the view becomes the content.
        activity.setContentView(activity.webView);
        activity.webView.setActionListener(new RichPageActionListener(activity, pageMessage));
        activity.webView.setPageListener(new RichPageListener(activity));
    }

    /**
     * Shows a URL message inside the app, or hands it to an external viewer.
     */
    static void showUrlPage(PushActivity activity) {
        UrlMessage urlMessage = (UrlMessage) activity.message;
        String url = urlMessage.url;
        // openMode 0 displays the page inside this activity. Any other mode reports 1000, opens
        // the URL with an intent whose action comes from the strings table, and finishes.
        if (urlMessage.openMode == 0) {
            if (NetworkUtil.isValidUrl(url)) {
                String localPath = urlMessage.localPath;
                if (urlMessage.fullScreen) {
                    activity.mediaView = new MediaPushView(activity, urlMessage);
                    // Only the full-screen media view gets FullScreenUrlListener; the web view
                    // below gets UrlPageListener instead.
                    activity.mediaView.setPageListener(new FullScreenUrlListener(activity));
                    activity.setContentView(activity.mediaView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    if (!TextUtils.isEmpty(localPath) && new File(localPath.replace(strings[8], "")).exists()) {
                        activity.mediaView.showUrl(localPath);
                    } else {
                        activity.mediaView.showUrl(url);
                    }
                } else {
                    activity.webView = new RichPushView(activity, activity.message);
                    if (!TextUtils.isEmpty(localPath) && new File(localPath.replace(strings[8], "")).exists()) {
                        activity.webView.showWebPage(localPath, false, true);
                    } else {
                        activity.webView.showWebPage(url, false, true);
                    }
                    activity.setContentView(activity.webView);
                    activity.webView.setPageListener(new UrlPageListener(activity));
                }
                // Reported only after a view has been chosen for a valid URL. An invalid URL
                // clears the notification and finishes without any report.
                ServiceInterface.reportAction(activity.msgId, 1000, activity);
                return;
            }
            PushHelper.clearNotification(activity, activity.msgId, 0);
            activity.finish();
            return;
        }
        ServiceInterface.reportAction(activity.msgId, 1000, activity);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(strings[7], uri);
        // The same flags as the rich-link case: a new task, clearing anything above an existing
        // instance of the target.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    // Constants
    static final String[] strings;
    static {
        // Each entry passes through decode once when the class loads, so strings is complete
        // before any instance method reads it by index.
        String[] encoded = {
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        // The output keeps the input order, so an index into strings refers to the same position
        // in encoded.
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    /**
     * XOR-decodes an obfuscated string constant.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int position = 0;
        do {
            int key;
            // The key depends only on the position modulo 5, so characters 0, 5, 10 and so on
            // share one key and the pattern repeats every five characters.
            switch (position % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 113;
                    break;
            }
            // XOR with the same key is its own inverse, so each character is restored in place in
            // the array.
            chars[position] = (char) (chars[position] ^ key);
            position++;
        } while (position < chars.length);
        // intern returns the pooled instance, so equal results from separate calls are the same
        // String object.
        return new String(chars).intern();
    }
}
