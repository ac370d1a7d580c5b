package cn.jpush.android.common;

/**
 * Stands for the decoder of the code's hidden strings. By the project's rule those stay hidden:
 * this decodes none and answers an empty string, so each caller falls back to its setting.
 */
public class StringCodec {

    public static String decode(byte[] data) {
        return "";
    }
}
