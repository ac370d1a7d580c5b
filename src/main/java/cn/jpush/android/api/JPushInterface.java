package cn.jpush.android.api;

/**
 * The SDK's public interface (issue 7 writes only the notification-builder members).
 */
public class JPushInterface {

    private static final PushNotificationBuilder DEFAULT_BUILDER = new PushNotificationBuilder();

    /** The builder for a message's builder id; the build holds only the default builder. */
    public static PushNotificationBuilder getNotificationBuilder(int builderId) {
        return DEFAULT_BUILDER;
    }

    /** Whether the app set its own builder for the id; no call in the build sets one. */
    public static boolean isCustomBuilder(int builderId) {
        return getNotificationBuilder(builderId) != DEFAULT_BUILDER;
    }
}
