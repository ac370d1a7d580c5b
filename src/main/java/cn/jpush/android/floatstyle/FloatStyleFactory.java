package cn.jpush.android.floatstyle;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.data.PushEntity;
import cn.jpush.android.floatcontent.StyleUtils;
import cn.jpush.android.floatmessage.style.IFloatMessageStyle;
import cn.jpush.android.helper.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 内置弹窗样式工厂。
 * <p>
 * 负责 styleId → IFloatMessageStyle 的映射；遇到未注册的 sty_id 时，按 {@code _jg_po_noti} 中的样式配置热加载。
 */
public final class FloatStyleFactory {

    /**
     * Concurrent map, so lookups and registrations may happen on different threads.
     */
    private static final Map<String, StyleFactory> factories = new ConcurrentHashMap<>();

    public static abstract class StyleFactory {
        public abstract IFloatMessageStyle create();
    }

    static {
        registerBuiltin("jg_float_copywriting", new StyleFactory() {
            @Override
            public IFloatMessageStyle create() {
                return new CopywritingStyle();
            }
        });
        registerBuiltin("jg_float_news", new StyleFactory() {
            @Override
            public IFloatMessageStyle create() {
                return new AdaptiveNewsFloatStyle();
            }
        });
        registerBuiltin("jg_float_fengmen", new StyleFactory() {
            @Override
            public IFloatMessageStyle create() {
                return new FengmenStyle();
            }
        });
        registerBuiltin("jg_float_event", new StyleFactory() {
            @Override
            public IFloatMessageStyle create() {
                return new EventStyle();
            }
        });
    }

    private static void registerBuiltin(String styleId, StyleFactory factory) {
        if (styleId == null || factory == null) {
            return;
        }
        // put replaces any earlier factory for the same id.
        factories.put(styleId, factory);
    }


    public static IFloatMessageStyle create(String styleId) {
        if (styleId == null) {
            return null;
        }
        StyleFactory factory = factories.get(styleId);
        // A new style instance is returned on every call. Unknown ids give null.
        return factory != null ? factory.create() : null;
    }

    public static void register(String styleId, StyleFactory factory) {
        if (styleId == null || factory == null) {
            Logger.warn("JgBuiltinFloatMsgStyleFactory", "registerFloatMessageStyle: styleId or factory is null");
            return;
        }
        // An existing entry, built-in or not, is overwritten.
        factories.put(styleId, factory);
    }

    public static boolean isRegistered(String styleId) {
        return styleId != null && factories.containsKey(styleId);
    }

    /**
     * 遇到未注册的 styleId 时，按样式配置（sty_url）热加载对应样式。
     *
     * @return {@code 0} 表示本地已注册或热加载后已注册；非 0 为失败码。
     */
    public static long loadHotStyle(Context context, JSONObject jgPoNoti, PushEntity pushEntity) {
        String styleId = getStyleId(jgPoNoti);
        if (TextUtils.isEmpty(styleId)) {
            Logger.warn("JgBuiltinFloatMsgStyleFactory", "showMessage(PushEntity): 未配置 sty_id，不展示");

            return 3002L;
        }
        // Already-registered styles return 0 without downloading. Past this point styleId is
        // unregistered, so needsUpdate returns true whenever sty_url is set.
        if (isRegistered(styleId)) {
            Logger.debug("JgBuiltinFloatMsgStyleFactory", "hot: 本地已注册 sty_id=" + styleId + "，跳过热更下载");
            return 0L;
        }
        Context appContext = context.getApplicationContext();
        JSONObject styleObject = StyleUtils.getStyleConfig(jgPoNoti);
        if (needsUpdate(styleId, styleObject)) {
            long hotCode = StyleUtils.hotLoad(appContext, styleId, styleObject, pushEntity);
            // Any non-zero hot-load code is returned as it stands.
            if (hotCode != 0L) {
                Logger.warn("JgBuiltinFloatMsgStyleFactory", "hot: 热加载失败 sty_id=" + styleId + " code=" + hotCode);
                return hotCode;
            }
        }
        // Success is judged by registration, not by the hot-load code. Without a registration the
        // result is 3003 if sty_url is configured and 3004 if it is not.
        if (!isRegistered(styleId)) {
            if (hasStyleUrl(jgPoNoti)) {
                Logger.warn("JgBuiltinFloatMsgStyleFactory", "hot: sty_url 已配置但样式仍未注册 sty_id=" + styleId);
                return 3003L;
            }
            Logger.error("JgBuiltinFloatMsgStyleFactory", "hot: 未知 sty_id=" + styleId + " 且无有效 sty_url 配置");
            return 3004L;
        }
        return 0L;
    }

    private static String getStyleId(JSONObject jgPoNoti) {
        if (jgPoNoti == null) {
            return null;
        }
        String styId = jgPoNoti.optString("sty_id", "").trim();
        return styId.isEmpty() ? null : styId;
    }

    public static boolean hasStyleUrl(JSONObject jgPoNoti) {
        JSONObject styleObject = StyleUtils.getStyleConfig(jgPoNoti);
        return styleObject != null && !TextUtils.isEmpty(styleObject.optString("sty_url", "").trim());
    }

    public static boolean needsUpdate(String styleId, JSONObject styleObject) {
        if (styleObject == null) {
            return false;
        }
        if (TextUtils.isEmpty(styleObject.optString("sty_url", "").trim())) {
            return false; // 未配置 sty_url → 无法下载，不触发热加载
        }
        if (!isRegistered(styleId)) {
            return true; // 本地无此样式 → 需要下载
        }
        String newSha256 = styleObject.optString("sha256", "").trim();
        if (TextUtils.isEmpty(newSha256)) {
            return false; // 有 sty_url 但无新 sha256，无法判断是否更新 → Skip
        }
        String localSha256 = StyleUtils.getLocalSha256(styleId);
        if (localSha256 == null) {
            return false; // 本地无 sha256 记录但已注册 → Skip
        }
        // The comparison ignores case, so the same hash in upper and lower case does not count as
        // an update.
        return !localSha256.equalsIgnoreCase(newSha256); // sha256 不同 → 有更新
    }

}
