/*
 * Finds the app's JCallBack subclass and forwards scenario events to it. UserCallBackLoader runs
 * the search once per process: first it tries a ComponentUtils lookup for a JCallBack component in
 * the app's package, then it tries the package's broadcast receivers for CALLBACK_ACTION. It
 * caches both the class name and an instance made with the no-argument constructor. The shared
 * JCallBackHelper takes that instance lazily. dispatchScenarios builds a Scenarios from the raw
 * event fields and adds stored fence info, then chooses a status code and passes everything
 * through onScenarios to the app's callback, or logs when there is none.
 */
package cn.jpush.android.scenarios.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Base64;

import cn.jpush.android.common.ComponentUtils;
import cn.jpush.android.common.CoreHelper;
import cn.jpush.android.common.StringCodec;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.scenarios.api.JScenarios;
import cn.jpush.android.scenarios.service.SmartFenceService;
import cn.jpush.android.store.FenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * JCallBackHelper
 *
 */
public class JCallBackHelper extends JScenarios.JCallBack {
    /**
     * Decoded once, when the class loads. It is used only as the intent action when searching the
     * app's own receivers for a JCallBack subclass.
     */
    public static final String CALLBACK_ACTION = StringCodec.decode(new byte[]{
            107, 120, 63, 90, 80, 108, 123, 126, 63,
            81, 78, 125, 122, 121, 120, 84, 14, 106,
            107, 115, 127, 81, 82, 112, 103, 101, 63,
            89, 78, 109, 109, 120, 101, 30, 114, 92,
            75, 83, 88, 102, 101, 75, 87, 91, 84,
            99, 115, 88, 79, 83
    });
    /**
     * Created eagerly when the class loads and never replaced, so every getInstance call returns
     * this same object.
     */
    private volatile static JCallBackHelper instance = new JCallBackHelper();
    /** 用户自定义的回调 */
    private JScenarios.JCallBack userCallBack = null;

    /**
     * getInstance
     *
     * @param context context
     * @return JCallBackHelper
     */
    public static JCallBackHelper getInstance(Context context) {
        // Each call first retries fetching the user callback, so a helper that had none may pick
        // one up later, once the loader has one cached.
        instance.initCallBack(context);
        return instance;
    }

    /**
     * 初始化 callback
     *
     * @param context context
     */
    public void initCallBack(Context context) {
        // Once a callback is held, it is kept for the life of the process. A null result is asked
        // for again on each later call, but UserCallBackLoader answers that from its cache without
        // searching again.
        if (null != userCallBack) {
            return;
        }
        userCallBack = UserCallBackLoader.getUserCallBack(context);
        Logger.dd("JCallBackHelper", "initCallBack, jCallBack:" +  userCallBack);
    }

    @Override
    public void onScenarios(Context context, Scenarios scenarios, int state, String desc) {
        // Repeats the lookup so this also works when the helper was reached without getInstance.
        initCallBack(context);
        if (null != userCallBack) {
            userCallBack.onScenarios(context, scenarios, state, desc);
        } else {
            // With no callback the event is dropped after logging. Nothing is queued for later
            // delivery.
            Logger.ee("JCallBackHelper", "not has callback, please setCallBack");
        }
    }

    @Override
    public void onFenceIdInfo(Context context, int code, String fenceId, String desc, FenceIdInfo fenceIdInfo) {
        initCallBack(context);
        if (null != userCallBack) {
            userCallBack.onFenceIdInfo(context, code, fenceId, desc, fenceIdInfo);
        } else {
            Logger.ee("JCallBackHelper", "not has callback, please setCallBack");
        }
    }


    /**
     * 用户事件消息回调
     *
     * @param context context
     * @param policyType policyType
     * @param fenceId fenceId
     * @param geoId geoId
     * @param groupId groupId
     * @param policyResult policyResult
     * @param justPresent justPresent
     * @param fenceType fenceType
     * @param url url
     * @param title title
     * @param content content
     */
    public void dispatchScenarios(Context context, int policyType, String fenceId, String geoId, String groupId, ArrayList<String> policyResult, boolean justPresent, int fenceType, String url, String title, String content) {
        // The raw policyType is mapped to a TYPE constant once, and that same value drives which
        // fields and fence info get filled.
        Scenarios scenarios = new Scenarios();
        int type = SmartFenceService.getType(policyType);
        scenarios.setType(type);
        if (Scenarios.TYPE.FENCE == type || Scenarios.TYPE.LABEL == type) {
            scenarios.setFenceId(fenceId);
            scenarios.setGeoId(geoId);
        }
        scenarios.setGroupId(groupId);
        scenarios.setPolicyResult(policyResult);
        // Must run after the type is known, because fillFenceIdInfo skips every type except FENCE
        // and LABEL.
        fillFenceIdInfo(context, type, fenceId, scenarios);
        fillMessage(url, title, content, scenarios);

        // The event is still delivered when a check fails; only the code and desc change. The
        // configuration check runs last, so it wins. For example, with uid 0 and no app id, the
        // callback gets 2000 and the configuration message instead of 1000.
        int code = Scenarios.CODE.OK_STATE;
        String desc = "";
        // Any uid of zero or below is taken to mean the core never finished initializing.
        if (0 >= CoreHelper.getUid(context)) {
            code = Scenarios.CODE.INIT_NOT_SUCC_STATE;
            desc = "If it has not been initialized successfully, please initialize it successfully";
        }
        if (!JScenariosHelper.isConfigured(context)) {
            code = Scenarios.CODE.CONFIG_ERROR_STATE;
            desc = "Configuration is not configured, please configure https://docs.vendor.example/push/client/Android/android_3rd_guide#\u534e\u4e3a\u901a\u9053\u96c6\u6210\u6307\u5357";
        }
        // Delivered through this object's own override, which forwards to the app's callback or
        // logs.
        onScenarios(context, scenarios, code, desc);
    }

    /**
     * Always attaches a Message, even when all three values are null.
     */
    private void fillMessage(String url, String title, String content, Scenarios scenarios) {
        try {
            Message message = new Message();
            message.setTitle(title);
            message.setContent(content);
            message.setUrl(url);
            scenarios.setMessage(message);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns early for WIFI and any other type. An empty or missing stored string leaves
     * fenceIdInfo null. Unparseable JSON makes the parser return null, so the field stays null
     * either way.
     */
    private void fillFenceIdInfo(Context context, int type, String fenceId, Scenarios scenarios) {
        if (type != Scenarios.TYPE.FENCE && type != Scenarios.TYPE.LABEL) {
            return;
        }
        String fenceIdInfo = FenceStore.getFenceInfo(context, fenceId);
        try {
            if (!TextUtils.isEmpty(fenceIdInfo)) {
                FenceIdInfo info = JScenariosHelper.ScenariosImp.parseFenceIdInfo(fenceIdInfo);
                scenarios.setFenceIdInfo(info);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 查找用户在 AndroidManifest.xml 中声明的 JCallBack
     */
    public static class UserCallBackLoader {
        /**
         * Shared by all callers. It stays null when no class was found or when the found class
         * could not be created.
         */
        private static JScenarios.JCallBack callBackInstance = null;
        /**
         * Three states: null means no search has run yet, "" means a search ran and found nothing,
         * and any other value is the found class name. A non-null value stops further searches.
         */
        private static String userCallBackClass = null;

        /**
         * callback 是否配置
         *
         * @param context context
         * @return boolean
         */
        public static boolean isConfigured(Context context) {
            // Returns false both when no class was found and when the class was found but its
            // creation failed, because only the instance is checked.
            JScenarios.JCallBack jCallBack = getUserCallBack(context);
            if (null == jCallBack) {
                Logger.e("JCallBackHelper", "Configuration is not configured, please JCallBack to AndroidManifest.xml");
                return false;
            }
            return true;
        }

        /**
         * getUserCallBack
         *
         * @param context context
         * @return JScenarios.JCallBack
         */
        public static JScenarios.JCallBack getUserCallBack(Context context) {
            // The first call does the search; later calls return the cached instance, which may be
            // null.
            findUserCallBackClass(context);
            return callBackInstance;
        }

        /**
         * Synchronized on the class so concurrent first callers run a single search and do not
         * write the two static fields at the same time.
         */
        private static synchronized String findUserCallBackClass(Context context) {
            if (userCallBackClass != null) {
                return userCallBackClass;
            }
            try {
                // First strategy: ask ComponentUtils for a component in this package whose class
                // is a JCallBack.
                ComponentInfo componentInfo = ComponentUtils.getComponentInfo(context, context.getPackageName(), JScenarios.JCallBack.class);
                if (componentInfo != null) {
                    userCallBackClass = componentInfo.name;
                    Logger.ii("JCallBackHelper", "found userJCallBackClass :"+userCallBackClass+"at by getComponentInfo");
                    try {
                        // Needs an accessible no-argument constructor. If creation fails, the
                        // class name stays set, so the receiver search below is skipped and the
                        // lookup is not retried.
                        callBackInstance = (JScenarios.JCallBack) Class.forName(userCallBackClass).newInstance();
                        Logger.ii("JCallBackHelper", "found userJCallBack :"+callBackInstance+"at by getComponentInfo");
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
            try {
                // Second strategy, used only when the first found no class name.
                if(TextUtils.isEmpty(userCallBackClass)) {
                    Intent intent = new Intent();
                    intent.setAction(JCallBackHelper.CALLBACK_ACTION);
                    intent.setPackage(context.getPackageName());
                    PackageManager packageManager = context.getPackageManager();
                    // Calls a PackageManager method through reflection, by a name decoded from the
                    // Base64 constant, with this intent and flags 0. The intent is limited to the
                    // app's own package, and the call is expected to return the matching receivers
                    // as a ResolveInfo list.
                    List<ResolveInfo> receivers = (List<ResolveInfo>) packageManager.getClass().getMethod(new String(Base64.decode("cXVlcnlCcm9hZGNhc3RSZWNlaXZlcnM=", Base64.NO_WRAP)), Intent.class, int.class).invoke(packageManager, intent, 0);
                    // A null list or any exception thrown inside the loop, such as a receiver
                    // class that cannot be loaded, ends the whole scan. The outer catch then logs
                    // it.
                    for (ResolveInfo resolveInfo : receivers) {
                        if (resolveInfo.activityInfo != null) {
                            String receiverName = resolveInfo.activityInfo.name;
                            if (!TextUtils.isEmpty(receiverName)) {
                                Class<?> receiverClass = Class.forName(receiverName);
                                if (JScenarios.JCallBack.class.isAssignableFrom(receiverClass)) {
                                    userCallBackClass = receiverName;
                                    Logger.ii("JCallBackHelper", "found userJCallBackClass :"+userCallBackClass+" at  by getCommonReceiverNames");
                                    try {
                                        callBackInstance = (JScenarios.JCallBack) receiverClass.newInstance();
                                        Logger.ii("JCallBackHelper", "found userJCallBack :"+callBackInstance+" at  by getCommonReceiverNames");
                                    } catch (Throwable ignored) {
                                    }
                                    // The first receiver whose class is a JCallBack wins, and any
                                    // others are ignored.
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                Logger.d("JCallBackHelper", "getUserJCallBackClass failed:" + e.getMessage());
            }
            // Storing "" records that the search ran and failed, so later calls return at the top
            // without scanning again.
            if (TextUtils.isEmpty(userCallBackClass)) {
                userCallBackClass = "";
            }
            return userCallBackClass;
        }
    }

}
