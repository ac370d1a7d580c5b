/*
 * Maps style ids to factories, so each request builds a new StyleManager. The four built-in ids,
 * and any unknown id, resolve to a DefaultFloatStyle created with that id. Factories live in a
 * ConcurrentHashMap, and registerFactory replaces any earlier entry, so a factory registered later
 * overrides a built-in or default one. createStyleManager first calls ensureRegistered, then asks
 * the stored factory for an instance.
 */
package cn.jpush.android.floatmessage.style;

import android.content.Context;

import cn.jpush.android.floatstyle.DefaultFloatStyle;
import cn.jpush.android.helper.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 样式注册表，负责管理浮窗样式的注册和创建
 * <p>通过工厂创建样式管理器，只保存工厂而不存储实例</p>
 */
public final class StyleRegistry {

    /** 样式工厂 */
    public static abstract class StyleFactory {
        /**
         * 创建样式管理器
         * 
         * @param context 上下文
         * @return 样式管理器实例（新创建的）
         */
        public abstract StyleManager createStyle(Context context);
    }

    /**
     * Holds factories only and caches no instances, so with the built-in factory each
     * createStyleManager call returns a new DefaultFloatStyle.
     */
    private final Map<String, StyleFactory> factories = new ConcurrentHashMap<>();

    public StyleRegistry() {
        // 注册默认内置样式工厂
        registerDefaultStyle("jg_float_copywriting");
        registerDefaultStyle("jg_float_news");
        registerDefaultStyle("jg_float_fengmen");
        registerDefaultStyle("jg_float_event");
    }

    private void registerDefaultStyle(final String styleId) {
        registerFactory(styleId, new StyleFactory() {
            @Override
            public StyleManager createStyle(Context context) {
                // The anonymous factory captures styleId, so each created style receives the id it
                // was requested under.
                return new DefaultFloatStyle(styleId, context);
            }
        });
    }

    /**
     * 通过工厂注册样式
     * <p>仅保存工厂，实例由工厂在创建时生成</p>
     * @param styleId 样式id
     * @param factory 样式工厂
     */
    public void registerFactory(String styleId, StyleFactory factory) {
        if (styleId == null || factory == null) {
            Logger.warn("StyleRegistry", "registerStyleManager: styleId or factory is null");
            return;
        }
        // put overwrites, letting a caller replace a built-in or default factory for the same id.
        factories.put(styleId, factory);
    }

    public boolean ensureRegistered(String styleId) {
        if (styleId == null) {
            return false;
        }
        if (factories.containsKey(styleId)) {
            return true;
        }
        // 兜底：未注册的样式id注册为默认样式
        registerDefaultStyle(styleId);
        return true;
    }

    /**
     * 创建样式管理器实例
     * @param styleId 样式id
     * @param context 上下文
     * @return 样式管理器（通过工厂创建的新实例）
     */
    public StyleManager createStyleManager(String styleId, Context context) {
        if (styleId == null) {
            return null;
        }

        // After this call the map holds a factory for the given non-null id.
        ensureRegistered(styleId);
        StyleFactory factory = factories.get(styleId);

        if (factory == null) {
            Logger.warn("StyleRegistry", "createStyleManager: unknown styleId=" + styleId);
            return null;
        }

        // 通过工厂创建新实例
        return factory.createStyle(context);
    }
}
