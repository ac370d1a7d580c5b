package cn.jpush.android.data;

/**
 * The settings an app hands to JPushInterface.init(Context, JPushConfig). Not the static
 * cn.jpush.android.JPushConfig, which is another thing.
 */
public class JPushConfig {
}
