package cn.jpush.android.floatcontent;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.data.PushEntity;

import org.json.JSONObject;

/**
 * Reads the float message ({@code _jg_po_noti}) that a pushed message carries in its extras.
 */
public final class FloatContentStore {

    /** {@code _jg_po_noti} of the entity's extras, given as an object or as a JSON string; null when absent or invalid. */
    public static JSONObject getJgPoNoti(PushEntity entity) {
        if (entity == null || TextUtils.isEmpty(entity.extras)) {
            return null;
        }
        try {
            JSONObject extras = new JSONObject(entity.extras);
            JSONObject poNoti = extras.optJSONObject("_jg_po_noti");
            return poNoti != null ? poNoti : new JSONObject(extras.getString("_jg_po_noti"));
        } catch (Throwable e) {
            return null;
        }
    }

    /** The float message options stored with the entity. */
    public static JSONObject loadContent(PushEntity entity) {
        return getJgPoNoti(entity);
    }

    /**
     * A float message with a style id whose style, when the message names its sha256 and one is
     * recorded locally, has that same sha256.
     */
    public static boolean verifyPopupSha256(Context context, PushEntity entity) {
        JSONObject poNoti = getJgPoNoti(entity);
        if (poNoti == null || poNoti.optString("sty_id", "").trim().isEmpty()) {
            return false;
        }
        String sha256 = poNoti.optString("sha256", "").trim();
        String local = StyleUtils.getLocalSha256(poNoti.optString("sty_id").trim());
        return sha256.isEmpty() || local == null || local.equalsIgnoreCase(sha256);
    }
}
