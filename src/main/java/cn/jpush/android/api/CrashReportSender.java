/*
 * Background thread that uploads the cached crash reports once CrashHandler.uncaughtException
 * starts it. run takes the handler's send lock, builds the payload, wraps it in a one-element
 * array and passes it to JsonFileCache.sendReports with itself as the callback, then releases the
 * lock. onResult deletes the cached file only when the result code is 0.
 */
package cn.jpush.android.api;

import cn.jpush.android.util.JsonFileCache;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.util.ReportCallback;

import org.json.JSONArray;
import org.json.JSONObject;

final class CrashReportSender extends Thread implements ReportCallback {

    /**
     * Handler whose context, locks and cache file this thread uses.
     */
    final CrashHandler owner;

    // XOR-obfuscated message prefix.
    private static final String SEND_RESULT_PREFIX;

    static {
        // Builds SEND_RESULT_PREFIX by XORing each character with a key cycled by index mod 5.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        SEND_RESULT_PREFIX = new String(chars).intern();
    }

    CrashReportSender(CrashHandler crashHandler) {
        super();
        this.owner = crashHandler;
    }

    @Override
    public final void run() {
        // Context is null until init runs; nothing is sent.
        if (owner.context == null) {
            Logger.d();
            return;
        }

        if (owner.tryLock(owner.context)) {
            JSONObject cacheObj = CrashHandler.createUploadPayload(owner.context);
            if (cacheObj != null) {
                JSONArray cacheArray = new JSONArray();
                cacheArray.put(cacheObj);

                JsonFileCache.sendReports(owner.context, cacheArray, this);
            }
            owner.releaseLock();
        } else {
            // Another sender holds the lock, so nothing is uploaded.
            Logger.w();
        }
    }

    @Override
    public final void onResult(int result) {
        StringBuilder sb = new StringBuilder(SEND_RESULT_PREFIX);
        sb.append(result);
        Logger.d();
        // Any nonzero result keeps the cached file, so a later sendCachedReport can try again.
        if (result == 0) {
            CrashHandler.clearReport(owner.context);
        }
    }
}
