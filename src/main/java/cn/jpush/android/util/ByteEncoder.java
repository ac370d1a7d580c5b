/*
 * Base64-encodes a byte array to a string, passing the caller's flags to android.util.Base64.
 */
package cn.jpush.android.util;

import android.util.Base64;

final class ByteEncoder {

    private ByteEncoder() {
    }

    /** Base64 with android.util.Base64's flags. */
    static String encode(byte[] bytes, int flags) {
        return Base64.encodeToString(bytes, flags);
    }
}
