package cn.jpush.android.cache;

/**
 * A typed entry of the SDK's preferences: its name, the value read when nothing is stored, and the
 * value that {@link Sp#set} writes.
 */
public class Key<T> {
    final String name;
    final T defaultValue;
    T value;

    private Key(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public static Key<String> ThirdPush_ClearFlag() {
        return new Key<>("ThirdPush_ClearFlag", "");
    }

    public static Key<String> ThirdPush_RegID(byte platform) {
        return new Key<>("ThirdPush_RegID" + platform, "");
    }

    public static Key<Integer> VoipStatus(byte platform) {
        return new Key<>("VoipStatus" + platform, 1);
    }

    public static Key<Integer> PushStopped() {
        return new Key<>("PushStopped", 0);
    }

    public Key<T> set(T value) {
        this.value = value;
        return this;
    }
}
