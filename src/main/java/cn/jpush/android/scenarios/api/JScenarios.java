/*
 * Public entry points for the scenarios feature, plus the callback and data types that apps
 * receive. Each static method forwards to JScenariosHelper: init checks the app id and the app's
 * JCallBack receiver before starting JPush, while tag results and fence queries are handed to
 * TaskExecutor and return at once. Apps extend JCallBack, declare it in the manifest, and receive
 * events through onScenarios and onFenceIdInfo. JCallBackHelper locates that subclass and calls
 * its methods directly. Scenarios, Message and FenceIdInfo are plain holders that JCallBackHelper
 * and JScenariosHelper fill before delivery.
 */
package cn.jpush.android.scenarios.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.common.CoreHelper;
import cn.jpush.android.data.JPushConfig;
import cn.jpush.android.scenarios.helper.JScenariosHelper;

import java.util.List;

/**
 * JPUSH Scenarios API
 */
public class JScenarios {

    /**
     * init
     *
     * @param context context
     */
    public static void init(Context context) {
        // Same as init(context, null). JPush starts only if an app id is configured and a
        // JCallBack subclass can be found and created; otherwise only CoreHelper.init runs.
        JScenariosHelper.init(context);
    }

    /**
     * init
     *
     * @param context context
     * @param config config
     */
    public static void init(Context context, JPushConfig config) {
        // A non-null config is passed to JPushInterface.init(context, config). With null, the
        // plain JPushInterface.init(context) is used.
        JScenariosHelper.init(context, config);
    }

    /**
     * onTagOperatorResult
     *
     * @param context context
     * @param jPushMessage jPushMessage
     */
    public static void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        // LabelHelper processes the message on a TaskExecutor task, so this returns before that
        // work runs. The context and message are captured as they are and used later on that task.
        JScenariosHelper.dispatchTagOperatorResult(context, jPushMessage);
    }

    /**
     * Get a fence with a fence ID
     *
     * @param context context
     * @param fenceId fenceId
     */
    public static void query(Context context, String fenceId) {
        // Same as the three-argument query with no callback.
        query(context, fenceId, null);
    }

    /**
     * Get a fence with a fence ID
     *
     * @param context context
     * @param fenceId fenceId
     * @param callBack callBack
     */
    public static void query(Context context, String fenceId, FenceIdInfoCallBack callBack) {
        // Runs on TaskExecutor and returns at once; callBack, which may be null, is reached later
        // from that task.
        JScenariosHelper.query(context, fenceId, callBack);
    }

    public void t(String s) {
    }

    public void t2(String s) {
    }

    public void t3() {
        // Clears the static CoreHelper.enabled flag. The field is static, so the change is seen by
        // all code in the process that reads it, not only by this instance.
        CoreHelper.enabled = false;
    }

    /** 事件接收回调  用户继承自BroadcastReceiver*/
    public static abstract class JCallBack extends BroadcastReceiver {

        /**
         * 围栏回调
         */
        public abstract void onFenceIdInfo(Context context, int code, String fenceId, String desc, FenceIdInfo fenceIdInfo);

        /**
         * 围栏/标签/wifi命中回调
         */
        public abstract void onScenarios(Context context, Scenarios scenarios, int code, String desc);

        /**
         * Scenarios
         */
        public static class Scenarios {

            /** JCallBack type */
            public static final class TYPE {
                /** 围栏 */
                public static final int FENCE = 0;
                /** 标签 */
                public static final int LABEL = 1;
                /** WIFI */
                public static final int WIFI = 2;
            }

            /** JCallBack code */
            public static final class CODE {
                /** 成功*/
                public static final int OK_STATE =  0;
                /** 初始化不成功*/
                public static final int INIT_NOT_SUCC_STATE =  1000;
                /** 配置失败*/
                public static final int CONFIG_ERROR_STATE =  2000;
            }

            /** 类型 TYPE.xx */
            private int type;
            /** groupId */
            private String groupId;
            /** fenceId */
            private String fenceId;
            /** geoId */
            private String geoId;
            /** 标签ID/wifi列表 */
            private List<String> policyResult;
            /** 围栏信息 */
            private FenceIdInfo fenceIdInfo;
            /** 消息内容 */
            private Message message;

            /**
             * When built by JCallBackHelper.dispatchScenarios, a Message is always attached. Its
             * url, title and content may still be null if the intent did not carry them.
             */
            public Message getMessage() {
                return message;
            }

            public void setMessage(Message message) {
                this.message = message;
            }

            /**
             * Holds one of the TYPE constants, as returned by SmartFenceService.getType for the
             * event's policy type. It decides whether fenceId, geoId and fenceIdInfo are filled.
             */
            public int getType() {
                return type;
            }

            public void setType(int type) {
                this.type = type;
            }

            /**
             * Filled only for FENCE and LABEL events that have non-empty stored fence JSON in
             * FenceStore. It stays null for WIFI events, when nothing is stored, or when the JSON
             * cannot be parsed.
             */
            public FenceIdInfo getFenceIdInfo() {
                return fenceIdInfo;
            }

            public void setFenceIdInfo(FenceIdInfo fenceIdInfo) {
                this.fenceIdInfo = fenceIdInfo;
            }

            /**
             * Set for every event type, even when null.
             */
            public String getGroupId() {
                return groupId;
            }

            public void setGroupId(String groupId) {
                this.groupId = groupId;
            }

            /**
             * Set only for FENCE and LABEL events, so it is null for WIFI events.
             */
            public String getFenceId() {
                return fenceId;
            }

            public void setFenceId(String fenceId) {
                this.fenceId = fenceId;
            }

            /**
             * Like fenceId, this is copied only for FENCE and LABEL events.
             */
            public String getGeoId() {
                return geoId;
            }

            public void setGeoId(String geoId) {
                this.geoId = geoId;
            }

            /**
             * Holds WiFi names when the raw policy type is 2 and tag ids when it is 1. Otherwise
             * it is an empty list, including when parsing fails. When set by handleIntent it is
             * never null.
             */
            public List<String> getPolicyResult() {
                return policyResult;
            }

            public void setPolicyResult(List<String> policyResult) {
                this.policyResult = policyResult;
            }

            @Override
            public String toString() {
                // The nested fenceIdInfo and message are rendered with their own toString, and
                // null fields print as "null".
                return "Scenarios{" +
                        "type=" + type +
                        ", groupId='" + groupId + '\'' +
                        ", fenceId='" + fenceId + '\'' +
                        ", geoId='" + geoId + '\'' +
                        ", policyResult=" + policyResult +
                        ", fenceIdInfo=" + fenceIdInfo +
                        ", message=" + message +
                        '}';
            }
        }

        /**
         * Message
         */
        public static class Message {
            /**
             * The three fields are copied unchanged from the "url", "title" and "content" intent
             * extras, with no checks or defaults.
             */
            private String url;
            private String title;
            private String content;

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getContent() {
                return content;
            }

            public void setContent(String content) {
                this.content = content;
            }

            @Override
            public String toString() {
                return "Message{" +
                        "url='" + url + '\'' +
                        ", title='" + title + '\'' +
                        ", content='" + content + '\'' +
                        '}';
            }
        }

        /**
         * 围栏信息
         */
        public static class FenceIdInfo {

            /** 围栏id */
            private String fenceId;
            /** 围栏所在城市 */
            private String fenceCityName;
            /** 围栏名称 */
            private String fenceName;
            /** 围栏类型 */
            private String typesName;

            /**
             * When built by ScenariosImp.parseFenceIdInfo, any missing JSON key becomes an empty
             * string. ScenariosImp.hasEmptyField treats empty and whitespace-only values alike.
             */
            public String getFenceId() {
                return fenceId;
            }

            public void setFenceId(String fenceId) {
                this.fenceId = fenceId;
            }

            /**
             * The parser fills this from the JSON key "cityName", not "fenceCityName".
             */
            public String getFenceCityName() {
                return fenceCityName;
            }

            public void setFenceCityName(String fenceCityName) {
                this.fenceCityName = fenceCityName;
            }

            public String getFenceName() {
                return fenceName;
            }

            public void setFenceName(String fenceName) {
                this.fenceName = fenceName;
            }

            public String getTypesName() {
                return typesName;
            }

            public void setTypesName(String typesName) {
                this.typesName = typesName;
            }

            @Override
            public String toString() {
                return "FenceIdInfo{" +
                        "fenceId='" + fenceId + '\'' +
                        ", fenceCityName='" + fenceCityName + '\'' +
                        ", fenceName='" + fenceName + '\'' +
                        ", typesName='" + typesName + '\'' +
                        '}';
            }
        }

        /**
         * Final and empty, so broadcasts delivered to the app's declared receiver do nothing.
         * Events reach subclasses only through direct calls on the instance that JCallBackHelper
         * creates by reflection.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {

        }
    }

    /** You need to customize callback */
    public static abstract class FenceIdInfoCallBack {
        /**
         * Implemented by callers of JScenarios.query to receive the looked-up fence info together
         * with a result code and description.
         */
        public abstract void onFenceIdInfo(Context context, int code, String fenceId, String desc, JCallBack.FenceIdInfo fenceIdInfo);
    }
}
