/*
 * Builds the JSON payload for a floating message from a PushEntity and optional notification
 * parameters, and can strip n_extras from an entity's stored message. buildFloatMessageContent
 * uses caller options first, then options loaded from FloatContentStore, and otherwise falls back
 * to plain entity fields. The options path merges the parsed "options" string, overlays entity
 * fields and icons, then runs ordered passes over the same JSONObject: night variants, icon and
 * brand URL downloads, resource names, surface pattern, button copy, image slots and tag slots.
 * Every http(s) image is fetched through FloatPicDownloader with a 307200-byte cap, and failed
 * fetches set the "_jg_img_pi" flag that hasImageFlag reads back.
 */
package cn.jpush.android.floatcontent;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import cn.jpush.android.resource.ResourceIdResolver;
import cn.jpush.android.data.PushEntity;
import cn.jpush.android.floatmessage.style.IFloatMessageStyle;
import cn.jpush.android.helper.Logger;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless static helper: apart from the log TAG it holds no fields, and all state travels in the
 * JSONObject each pass edits in place.
 */
public final class FloatContentResolver {

    /**
     * Records that some image could not be obtained; set on every failed download and on every URL
     * seen without a context.
     */
    private static void setImageFlag(JSONObject content) throws JSONException {
        if (content != null) {
            content.put("_jg_img_pi", true);
        }
    }

    /**
     * False for null content, for a missing key, and for a non-boolean true value.
     */
    public static boolean hasImageFlag(JSONObject content) {
        if (content == null) {
            return false;
        }
        return content.optBoolean("_jg_img_pi", false);
    }

    /**
     * Builds the float message content from the given options, the options found for the entity,
     * or the entity alone.
     */
    public static JSONObject buildFloatMessageContent(PushEntity entity, Context context,
                                                       JSONObject jgPoNoti) {
        // A null entity yields an empty object rather than null, so callers can always read from
        // the result.
        if (entity == null) {
            return new JSONObject();
        }

        try {
            // Caller-supplied parameters take priority; the store is consulted only when jgPoNoti
            // is null.
            if (jgPoNoti != null) {
                // 有选项：基于源数据构建结果
                return buildContentFromOptions(entity, jgPoNoti, context);
            }

            // 无选项：尝试获取该实体对应的选项
            JSONObject cachedOptions = FloatContentStore.loadContent(entity);

            if (cachedOptions != null) {
                return buildContentFromOptions(entity, cachedOptions, context);
            }

            // The fallback path runs no downloads or resource lookups, because buildDefaultContent
            // has no context to pass on.
            return buildDefaultContent(entity);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Strips n_extras from the entity's messageJson and reloads the entity.
     */
    public static void stripExtras(Context context, PushEntity entity) {
        if (entity == null) {
            return;
        }
        // Extras are cleared before any check, so they end up empty even when messageJson is
        // blank, lacks m_content or fails to parse.
        entity.extras = "";
        if (TextUtils.isEmpty(entity.messageJson)) {
            return;
        }
        try {
            // A parse failure is swallowed below, leaving messageJson unchanged while extras stay
            // cleared.
            JSONObject msg = new JSONObject(entity.messageJson);
            JSONObject mc = msg.optJSONObject("m_content");
            if (mc == null) {
                return;
            }
            mc.remove("n_extras");
            msg.put("m_content", mc);
            entity.messageJson = msg.toString();
            // Reloading happens only after a successful rewrite, so entity fields derived from the
            // JSON no longer see n_extras.
            entity.reloadFromJson(context);
        } catch (JSONException ignored) {
        }
    }

    /**
     * 基于通知参数中的 options 及实体字段构建浮窗内容。
     */
    static JSONObject buildContentFromOptions(PushEntity entity, JSONObject jgPoNoti, Context context)
            throws JSONException {
        JSONObject content = new JSONObject();

        // 1. 以 options 的内容为基础
        String optionsStr = jgPoNoti.optString("options", "");
        // "options" holds a JSON string rather than a nested object; each top-level key is copied
        // as-is, and invalid JSON throws out to buildFloatMessageContent, which then returns an
        // empty object.
        if (!TextUtils.isEmpty(optionsStr)) {
            JSONObject parsedOptions = new JSONObject(optionsStr.trim());
            JSONArray names = parsedOptions.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.getString(i);
                    Object value = parsedOptions.get(key);
                    content.put(key, value);
                }
            }
        }

        // Entity values replace same-named option keys only when non-empty: options title "A" with
        // entity title "B" gives "B", while an empty entity title keeps "A".
        if (!TextUtils.isEmpty(entity.title)) {
            content.put("title", entity.title);
        }
        if (!TextUtils.isEmpty(entity.content)) {
            content.put("content", entity.content);
        }
        if (!TextUtils.isEmpty(entity.targetApp)) {
            content.put("ta", entity.targetApp);
        }

        // 图标/品牌字段：未下发时用实体的图标兜底
        fillFromEntity(entity, content, context);

        // The value comes from FloatStyleHelper and is always written, even when the parameters
        // carry no timing fields.
        content.put("show_time", FloatStyleHelper.getShowTime(jgPoNoti));

        // Falldown：保留原值
        if (jgPoNoti.has("fall_to_notif")) {
            // Written only when the key exists, so a missing setting stays distinguishable from an
            // explicit false.
            content.put("fall_to_notif", jgPoNoti.optBoolean("fall_to_notif", false));
        }

        // Tracking (only if non-empty)
        if (!TextUtils.isEmpty(entity.msgId)) {
            content.put("msg_id", entity.msgId);
        }

        // 2. 原始请求参数原样保存
        content.put("_jg_po_noti", new JSONObject(jgPoNoti.toString()));
        if (!TextUtils.isEmpty(entity.messageJson)) {
            content.put("_jg_original_message", entity.messageJson);
        }

        // 3. 解析夜间变体、图标/品牌地址、资源名、底纹，复制按钮字段并解析图片槽位。
        applyNightVariants(content, context);
        resolveIconBrandUrls(context, content, entity);
        resolveResourceNames(context, content);
        resolveSurfacePattern(context, content, entity);
        copyButtonFields(content);
        resolveImageSlot0(context, content, entity);
        resolveImageSlot1(context, content, entity);
        resolveTagSlots(context, content, entity);
        return content;
    }

    /**
     * Calls with a null context are dropped here, so the URL-without-context branches set the
     * image flag but report no event.
     */
    private static void reportStat(Context context, PushEntity entity, long statModule) {
        if (context == null || entity == null) {
            return;
        }
        FloatStatReporter.reportFloatEvent(context.getApplicationContext(), entity, statModule);
    }

    /**
     * Slot 0 reports 3096 on success and 3097 on failure, slot 1 reports 3098 and 3099; any other
     * index reports nothing.
     */
    private static void reportSlotStat(Context context, PushEntity entity, int slotIndex, boolean success) {
        if (entity == null) {
            return;
        }
        if (slotIndex == 0) {
            reportStat(context, entity, success ? 3096L : 3097L);
        } else if (slotIndex == 1) {
            reportStat(context, entity, success ? 3098L : 3099L);
        }
    }

    /**
     * One code pair, 3100 for success and 3101 for failure, covers every tag slot and both key
     * pairs.
     */
    private static void reportTagSlotStat(Context context, PushEntity entity, boolean success) {
        if (entity == null) {
            return;
        }
        reportStat(context, entity, success ? 3100L : 3101L);
    }

    /**
     * 将首个按钮的 tx/cbg/ctc/cic/ta 字段复制到父级（ct/cbg/ctc/cic/cta_ta），供渲染使用。父级已有值时不覆盖。
     */
    static void copyButtonFields(JSONObject content) throws JSONException {
        if (content == null) {
            return;
        }
        // Only the first element of bnt is read; a missing, empty or non-array value leaves
        // content untouched.
        JSONArray bnt = content.optJSONArray("bnt");
        if (bnt == null || bnt.length() == 0) {
            return;
        }
        // A non-object first element stops the copy even if later elements are objects.
        JSONObject btn = bnt.optJSONObject(0);
        if (btn == null) {
            return;
        }

        // ct, cbg, ctc and cic are filled only when the parent lacks them; a button tx "Go" with
        // parent ct "Open" keeps "Open".
        if (!content.has("ct") && btn.has("tx")) {
            content.put("ct", btn.optString("tx", ""));
        }
        // 按钮背景色 → cbg
        if (!content.has("cbg") && btn.has("cbg")) {
            content.put("cbg", btn.opt("cbg"));
        }
        // 按钮文字色 → ctc，仅当父级无 ctc 时复制
        if (!content.has("ctc") && btn.has("ctc")) {
            content.put("ctc", btn.opt("ctc"));
        }
        if (!content.has("cic") && btn.has("cic")) {
            content.put("cic", btn.opt("cic"));
        }
        // 按钮跳转地址：有值才写入 cta_ta
        String ba = btn.optString("ta", "").trim();
        // Unlike the fields above, cta_ta is overwritten whenever the trimmed button ta is
        // non-empty: a button ta " x " gives cta_ta "x".
        if (!ba.isEmpty()) {
            content.put("cta_ta", ba);
        }
    }

    /** 解析 {@code img} 数组下标0：http(s) 下载后写入 n1s，资源名写入 n1r，否则原样写入 n1s。 */
    static void resolveImageSlot0(Context context, JSONObject content, PushEntity entity) throws JSONException {
        resolveImageSlot(context, content, entity, 0,
                "n1r", "n1s",
                "resolveJgFloatImgSlot0");
    }

    /** 同上，对应 {@code img} 数组下标1 与 n2r/n2s。 */
    static void resolveImageSlot1(Context context, JSONObject content, PushEntity entity) throws JSONException {
        resolveImageSlot(context, content, entity, 1,
                "n2r", "n2s",
                "resolveJgFloatImgSlot1");
    }

    /**
     * Shared by both image slots; index selects the img element, and resIdKey and srcKey name the
     * output keys.
     */
    private static void resolveImageSlot(Context context, JSONObject content, PushEntity entity, int index,
                                         String resIdKey, String srcKey, String logTag) throws JSONException {
        if (content == null || !content.has("img")) {
            return;
        }
        JSONArray img = content.optJSONArray("img");
        // A slot past the end of img is skipped, so a one-element img leaves n2r and n2s
        // untouched.
        if (img == null || index < 0 || index >= img.length()) {
            return;
        }
        String raw = img.optString(index).trim();
        // A blank element leaves any existing resIdKey or srcKey in place.
        if (raw.isEmpty()) {
            return;
        }
        // Both outputs are cleared before resolving, so stale values from options cannot shadow
        // the new result, e.g. an old n1r beside a downloaded n1s.
        content.remove(resIdKey);
        content.remove(srcKey);
        if (isHttpUrl(raw)) {
            if (context == null) {
                Logger.w(TAG, logTag + ": URL but context==null url=" + raw);
                reportSlotStat(null, entity, index, false);
                setImageFlag(content);
                return;
            }
            // The cap is 307200 bytes (300 KB); a result counts only if the returned path names an
            // existing file.
            String path = FloatPicDownloader.downloadCachedImage(context.getApplicationContext(), raw,
                    307200);
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                reportSlotStat(context, entity, index, false);
                setImageFlag(content);
            } else {
                content.put(srcKey, path);
                reportSlotStat(context, entity, index, true);
            }
            return;
        }
        // With no context and a non-URL value both keys were already removed above, so the slot
        // ends with no image.
        if (context == null) {
            return;
        }
        // A non-zero id goes to resIdKey; otherwise the raw string, such as a local path, passes
        // through in srcKey.
        int drawableId = ResourceIdResolver.resolveResourceId(context, raw);
        if (drawableId != 0) {
            content.put(resIdKey, drawableId);
        } else {
            content.put(srcKey, raw);
        }
    }

    /**
     * 解析 {@code tg.rid/src} 和 {@code tg.lir/lis}：HTTP 下载落盘写入对应 src，资源名写入对应 id，否则保留原值。
     */
    static void resolveTagSlots(Context context, JSONObject content, PushEntity entity) throws JSONException {
        if (content == null) {
            return;
        }
        // Each tag slot is handled in place, twice over: once for rid/src and once for lir/lis,
        // and entries that are not objects are skipped.
        JSONArray tg = IFloatMessageStyle.optTagSlots(content);
        if (tg == null) {
            return;
        }
        for (int i = 0; i < tg.length(); i++) {
            JSONObject slot = tg.optJSONObject(i);
            if (slot == null) {
                continue;
            }
            resolveTagSlot(context, content, slot, entity,
                    "rid", "src", "resolveJgFloatTagSlots rid/src i=" + i);
            resolveTagSlot(context, content, slot, entity,
                    "lir", "lis", "resolveJgFloatTagSlots lir/lis i=" + i);
        }
    }

    private static void resolveTagSlot(Context context, JSONObject content, JSONObject slot, PushEntity entity,
                                       String resIdKey, String srcKey, String logTag) throws JSONException {
        // Unlike image slots, the source key must be present; a blank source is removed, but its
        // id key stays.
        if (slot == null || !slot.has(srcKey)) {
            return;
        }
        String raw = slot.optString(srcKey, "").trim();
        if (raw.isEmpty()) {
            slot.remove(srcKey);
            return;
        }
        // The stale id is cleared first so a new source or id always wins.
        slot.remove(resIdKey);
        slot.remove(srcKey);
        if (isHttpUrl(raw)) {
            if (context == null) {
                Logger.w(TAG, logTag + ": URL but context==null url=" + raw);
                reportTagSlotStat(null, entity, false);
                // The flag goes on the top-level content, not on the slot, so hasImageFlag sees
                // tag failures too.
                setImageFlag(content);
                return;
            }
            String path = FloatPicDownloader.downloadCachedImage(context.getApplicationContext(), raw,
                    307200);
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                reportTagSlotStat(context, entity, false);
                setImageFlag(content);
            } else {
                // Success writes the local file path back into the slot's own source key.
                slot.put(srcKey, path);
                reportTagSlotStat(context, entity, true);
            }
            return;
        }
        if (context == null) {
            return;
        }
        int drawableId = ResourceIdResolver.resolveResourceId(context, raw);
        if (drawableId != 0) {
            slot.put(resIdKey, drawableId);
        } else {
            slot.put(srcKey, raw);
        }
    }

    /**
     * 解析 {@code ss}：若为 http(s) 则下载落盘后写回 {@code ss} 为本地路径（上限 300KB）；
     * 若为资源名则写入 {@code sp}（资源 ID）并移除 {@code ss}。
     */
    static void resolveSurfacePattern(Context context, JSONObject content, PushEntity entity) throws JSONException {
        if (content == null) {
            Logger.w(TAG, "resolveJgFloatSurfacePattern: body null, skip");
            return;
        }
        String key = "ss";
        if (!content.has(key)) {
            return;
        }
        String raw = content.optString(key, "").trim();
        // A blank ss is removed entirely rather than kept as an empty string.
        if (raw.isEmpty()) {
            content.remove(key);
            Logger.d(TAG, "resolveJgFloatSurfacePattern: ss empty, remove");
            return;
        }
        if (isHttpUrl(raw)) {
            if (context == null) {
                Logger.w(TAG, "resolveJgFloatSurfacePattern: ss is URL but context==null, remove ss url=" + raw);
                // Without a context the URL cannot be fetched, so ss is dropped and the renderer
                // never receives a remote address.
                content.remove(key);
                reportStat(null, entity, 3091L);
                setImageFlag(content);
                return;
            }
            int maxBytes = 307200;
            Logger.i(TAG, "resolveJgFloatSurfacePattern: downloading ss maxBytes=" + maxBytes + " url=" + raw);
            String path = FloatPicDownloader.downloadCachedImage(context.getApplicationContext(), raw, maxBytes);
            Logger.i(TAG, "resolveJgFloatSurfacePattern: download path=" + path);
            boolean pathNonEmpty = !TextUtils.isEmpty(path);
            // Both conditions are logged separately to tell a null path from a missing file.
            boolean fileExists = pathNonEmpty && new File(path).exists();
            if (pathNonEmpty && fileExists) {
                Logger.i(TAG, "resolveJgFloatSurfacePattern: download ok path=" + path);
                // On success ss is rewritten in place from the URL to the local path; on failure
                // it is removed and event 3091 is reported.
                content.put(key, path);
                reportStat(context, entity, 3090L);
            } else {
                Logger.w(TAG, "resolveJgFloatSurfacePattern: download unusable pathReturned=" + path
                        + " pathNonEmpty=" + pathNonEmpty
                        + " fileExists=" + fileExists
                        + " (若 path 为 null，多为非 http(s)、或 FloatMessageNotiPicDownloader/NotificationHelper 下载失败；见日志)");
                content.remove(key);
                reportStat(context, entity, 3091L);
                setImageFlag(content);
            }
            return;
        }
        // 资源名解析为 sp 并移除 ss，否则保留 ss
        if (context == null) {
            // Unlike image slots, a non-URL ss survives unchanged when no context is available.
            Logger.d(TAG, "resolveJgFloatSurfacePattern: non-URL ss, context==null, keep ss=" + raw);
            return;
        }
        int resId = ResourceIdResolver.resolveResourceId(context, raw);
        // A resolved resource moves to sp and ss is dropped; an unresolved value, such as a local
        // path, stays in ss.
        if (resId != 0) {
            Logger.i(TAG, "resolveJgFloatSurfacePattern: ss as resource name -> sp=0x"
                    + Integer.toHexString(resId) + " name=" + raw);
            content.put("sp", resId);
            content.remove(key);
        } else {
            Logger.d(TAG, "resolveJgFloatSurfacePattern: non-URL ss resId=0 keep as local path/name raw=" + raw);
        }
    }

    private static boolean isHttpUrl(String raw) {
        return raw.regionMatches(true, 0, "http://", 0, 7)
                || raw.regionMatches(true, 0, "https://", 0, 8);
    }

    private static boolean isNightMode(Context context) {
        // A null context counts as day mode, so D variants are discarded.
        if (context == null) {
            return false;
        }
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * 根据夜间模式把字段后缀 D 解析为原名字段。
     * <p>
     * 例如 icD 在夜间取值并写入 ic，bgD 写入 bg；非夜间模式下删除所有 *D 字段。
     * 顶层字段与 tg 每个槽位都会处理。
     * </p>
     */
    private static void applyNightVariants(JSONObject content, Context context) throws JSONException {
        if (content == null) {
            return;
        }
        boolean nightMode = isNightMode(context);
        // tgD is handled before the suffix pass, which would otherwise map it onto tg directly and
        // let an empty night array wipe the day tags.
        applyDarkTagGroup(content, nightMode);
        applyDarkSuffixes(content, nightMode);
        JSONArray tag = IFloatMessageStyle.optTagSlots(content);
        if (tag == null) {
            return;
        }
        // tg may now be the night copy, so its slots get their own suffix pass after the swap.
        for (int i = 0; i < tag.length(); i++) {
            JSONObject slot = tag.optJSONObject(i);
            if (slot != null) {
                applyDarkSuffixes(slot, nightMode);
            }
        }
    }

    /**
     * 夜间模式下用 tgD 覆盖 tg。
     */
    private static void applyDarkTagGroup(JSONObject content, boolean nightMode) throws JSONException {
        JSONArray tgD = content.optJSONArray("tgD");
        // Only a non-empty tgD replaces tg in night mode; the copy keeps tg from sharing the tgD
        // array.
        if (nightMode && tgD != null && tgD.length() > 0) {
            content.put("tg", copyArray(tgD));
        }
        // 无论哪个分支都删除 tgD
        content.remove("tgD");
    }

    private static JSONArray copyArray(JSONArray source) throws JSONException {
        return new JSONArray(source.toString());
    }

    /**
     * 将对象内以 D 结尾的字段映射到对应原名字段。
     */
    private static void applyDarkSuffixes(JSONObject target, boolean nightMode) throws JSONException {
        if (target == null) {
            return;
        }
        String suffix = "D";
        int suffixLen = "D".length();
        JSONArray names = target.names();
        if (names == null) {
            return;
        }
        // Matching keys are gathered first and rewritten afterwards; a key that is just "D" is
        // excluded by the length check.
        ArrayList<String> darkKeys = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) {
            String key = names.getString(i);
            if (key.endsWith(suffix) && key.length() > suffixLen) {
                darkKeys.add(key);
            }
        }

        for (String darkKey : darkKeys) {
            // Night mode with bg 1 and bgD 2 gives bg 2; day mode keeps bg 1 and drops bgD.
            String plainKey = darkKey.substring(0, darkKey.length() - suffixLen);
            if (nightMode) {
                // 夜间模式下用 *D 字段的原始值覆盖原名字段
                target.put(plainKey, target.opt(darkKey));
            }
            target.remove(darkKey);
        }
    }

    /**
     * Only entity fields are used, with no show_time, no stored parameters and no download or
     * resource passes, so icons stay as raw is/iu/bs/bu strings.
     */
    private static JSONObject buildDefaultContent(PushEntity entity) throws JSONException {
        JSONObject content = new JSONObject();

        if (!TextUtils.isEmpty(entity.title)) {
            content.put("title", entity.title);
        }
        if (!TextUtils.isEmpty(entity.content)) {
            content.put("content", entity.content);
        }
        if (!TextUtils.isEmpty(entity.targetApp)) {
            content.put("ta", entity.targetApp);
        }

        // 用实体的通知图标兜底
        fillFromEntity(entity, content, null);

        if (!TextUtils.isEmpty(entity.msgId)) {
            content.put("msg_id", entity.msgId);
        }
        if (!TextUtils.isEmpty(entity.messageJson)) {
            content.put("_jg_original_message", entity.messageJson);
        }

        return content;
    }

    /**
     * 先归一化 content 中的 smallIcon/largeIcon，再把实体的小/大图标填充到 content，仅当 content 中尚无对应图标时写入。
     */
    static void fillFromEntity(PushEntity entity, JSONObject content, Context context) throws JSONException {
        if (entity == null || content == null) {
            return;
        }
        // Icons already in content are normalized first, so entity icons are used only when, after
        // that, no icon or brand is present.
        resolveIcons(content, context);
        if (!hasIconImage(content)) {
            putIconValue(entity.smallIcon, content, true);
        }
        if (!hasBrandImage(content)) {
            putIconValue(entity.largeIcon, content, false);
        }
    }

    /**
     * 按夜间模式取 smallIcon/largeIcon（或其 D 变体），移除这些字段，并改写为 icon 的 is/iu 或 brand 的 bs/bu。
     */
    private static void resolveIcons(JSONObject content, Context context) throws JSONException {
        // All four icon keys are removed afterwards, which keeps the later suffix pass from
        // mapping smallIconD onto smallIcon.
        boolean nightMode = isNightMode(context);
        String icon = pickIconKey(content,
                "smallIcon", "smallIconD", nightMode);
        String brand = pickIconKey(content,
                "largeIcon", "largeIconD", nightMode);
        content.remove("smallIcon");
        content.remove("smallIconD");
        content.remove("largeIcon");
        content.remove("largeIconD");
        if (!TextUtils.isEmpty(icon)) {
            // Earlier ir/is/iu values are cleared only when a new icon was chosen, so the new
            // value cannot be shadowed.
            removeIconResIds(content);
            putIconValue(icon, content, true);
        }
        if (!TextUtils.isEmpty(brand)) {
            removeBrandResIds(content);
            putIconValue(brand, content, false);
        }
    }

    private static String pickIconKey(JSONObject content, String key, String darkKey, boolean nightMode) {
        // In night mode an empty D value falls back to the plain key: smallIconD "" with smallIcon
        // "a" gives "a".
        if (nightMode) {
            String darkValue = optTrimmedString(content, darkKey);
            if (!TextUtils.isEmpty(darkValue)) {
                return darkValue;
            }
        }
        return optTrimmedString(content, key);
    }

    private static String optTrimmedString(JSONObject content, String key) {
        // An absent key gives an empty string; present non-string values come back as text via
        // optString.
        if (content == null || key == null || !content.has(key)) {
            return "";
        }
        String value = content.optString(key, "");
        return value != null ? value.trim() : "";
    }

    private static void removeIconResIds(JSONObject content) {
        content.remove("ir");
        content.remove("is");
        content.remove("iu");
    }

    private static void removeBrandResIds(JSONObject content) {
        content.remove("br");
        content.remove("bs");
        content.remove("bu");
    }

    private static void putIconValue(String value, JSONObject content, boolean icon) throws JSONException {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        String raw = value.trim();
        boolean isUrl = isHttpUrl(raw);
        if (icon) {
            if (isUrl) {
                content.put("iu", raw);
            } else {
                content.put("is", raw);
            }
        } else if (isUrl) {
            content.put("bu", raw);
        } else {
            content.put("bs", raw);
        }
    }

    /**
     * 将资源名写入对应 id（is → ir，bs → br）；可读的本地文件路径保持不变。
     */
    static void resolveResourceNames(Context context, JSONObject content) throws JSONException {
        // Lookup runs only when no id is present yet, and needs a context to resolve names.
        if (content == null || context == null) {
            return;
        }
        if (IFloatMessageStyle.optIconResId(content) == 0) {
            resolveResourceName(context, content, "is", "ir");
        }
        if (IFloatMessageStyle.optBrandResId(content) == 0) {
            resolveResourceName(context, content, "bs", "br");
        }
    }

    private static void resolveResourceName(Context context, JSONObject content, String srcKey, String resKey)
            throws JSONException {
        if (!content.has(srcKey)) {
            return;
        }
        String raw = content.optString(srcKey, "").trim();
        // URLs and blanks are skipped, and a readable regular file is kept as a path; only other
        // strings go to resource lookup.
        if (raw.isEmpty() || isHttpUrl(raw)) {
            return;
        }
        File file = new File(raw);
        if (file.isFile() && file.canRead()) {
            return;
        }
        int drawableId = ResourceIdResolver.resolveResourceId(context, raw);
        // An unresolved name stays in its src key, so the renderer gets the original string.
        if (drawableId != 0) {
            content.put(resKey, drawableId);
            content.remove(srcKey);
            Logger.d(TAG, "tryResolveImageSrcDrawableNameToResId: " + srcKey + " -> " + resKey
                    + "=0x" + Integer.toHexString(drawableId) + " raw=" + raw);
        }
    }

    /**
     * 解析 iu/bu 为 http URL 时，下载并写回 is/bs 本地路径；资源名由 {@link #resolveResourceNames} 处理。
     */
    private static void resolveIconBrandUrls(Context context, JSONObject content, PushEntity entity)
            throws JSONException {
        if (content == null) {
            return;
        }
        // iu is removed in every URL case, including a failed fetch, so remote icon addresses
        // never reach rendering; success writes the path into is with 3092, failure reports 3093.
        String iu = IFloatMessageStyle.optIconUrl(content);
        if (!TextUtils.isEmpty(iu) && isHttpUrl(iu.trim())) {
            if (context == null) {
                Logger.w(TAG, "resolveIconBrandUrlsFromHttp: iu is URL but context==null, remove iu");
                content.remove("iu");
                reportStat(null, entity, 3093L);
                setImageFlag(content);
            } else {
                String path = FloatPicDownloader.downloadCachedImage(context.getApplicationContext(),
                        iu.trim(), 307200);
                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                    content.put("is", path);
                    reportStat(context, entity, 3092L);
                } else {
                    reportStat(context, entity, 3093L);
                    setImageFlag(content);
                }
                content.remove("iu");
            }
        }
        // The brand handling follows the same path, writing bs and reporting 3094 on success or
        // 3095 on failure.
        String bu = IFloatMessageStyle.optBrandUrl(content);
        if (!TextUtils.isEmpty(bu) && isHttpUrl(bu.trim())) {
            if (context == null) {
                Logger.w(TAG, "resolveIconBrandUrlsFromHttp: bu is URL but context==null, remove bu");
                content.remove("bu");
                reportStat(null, entity, 3095L);
                setImageFlag(content);
            } else {
                String path = FloatPicDownloader.downloadCachedImage(context.getApplicationContext(),
                        bu.trim(), 307200);
                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                    content.put("bs", path);
                    reportStat(context, entity, 3094L);
                } else {
                    reportStat(context, entity, 3095L);
                    setImageFlag(content);
                }
                content.remove("bu");
            }
        }
    }

    /**
     * Reports presence via a non-zero id, a non-null image source or a non-blank iu; an unfetched
     * URL counts, which keeps the entity icon from being added.
     */
    private static boolean hasIconImage(JSONObject content) {
        if (content == null) {
            return true;
        }
        if (IFloatMessageStyle.optIconResId(content) != 0) {
            return true;
        }
        if (IFloatMessageStyle.optIconImageSrc(content) != null) {
            return true;
        }
        return !content.optString("iu", "").trim().isEmpty();
    }

    /**
     * Same rule for the brand image, using br, bs and bu, which gates the largeIcon fallback.
     */
    private static boolean hasBrandImage(JSONObject content) {
        if (content == null) {
            return true;
        }
        if (IFloatMessageStyle.optBrandResId(content) != 0) {
            return true;
        }
        if (IFloatMessageStyle.optBrandImageSrc(content) != null) {
            return true;
        }
        return !content.optString("bu", "").trim().isEmpty();
    }

    /**
     * Tag used for every Logger call here.
     */
    private static final String TAG = "PushEntityFloatContent";
}
