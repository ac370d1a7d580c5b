/*
 * Bridges the push core to the vivo push SDK through static state. init decides once per process
 * whether the device is a vivo, the SDK reports support and the manifest declares a receiver.
 * register loads the vivo app key and id and switches push on, and getRegId caches the
 * registration id and forwards it to the core once through sendToken. Credentials come from the
 * config bundle passed to register, else from manifest meta-data, and are cached in static fields
 * that getAppKey and getAppId fill lazily. Results and status codes go back to the core as Bundles
 * through JThirdPlatFormInterface.doAction.
 */
package cn.jpush.android.thirdpush.vivo.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.List;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;

import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.vivo.push.subscribedialog.ChannelOperation;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class VivoPushHelper {

	private static final String TAG = "VivoPushHelper";
	
	
	/**
	 * Becomes true only when init finds a vivo device whose SDK reports support and whose manifest
	 * declares an enabled receiver subclass.
	 */
	private static boolean supported = false;
	/**
	 * Set at the end of any init that had a context, so later calls skip the check even on
	 * unsupported devices; a null context leaves it false, so the check runs again next time.
	 */
	private static boolean initialized;

    /** VIVO 推送通道 appKey，AppId **/
    private static String appKey = null;
    private static String appId = null;
    /**
     * Set by register and read first by loadAppConfig, where it takes priority over manifest
     * meta-data.
     */
    private static Bundle configBundle = null;
	public static void init(Context context) {
		if (initialized) return;
		
		if (context == null) {
			Logger.d(TAG, "context is null");
			return;
		}
		
		// Starts empty so a failed read is simply treated as a non-vivo device.
		String manufacturer = "";
		try {
			manufacturer = Build.MANUFACTURER;
		} catch (Throwable t) {
			Logger.ww(TAG, "get MANUFACTURER failed - error:" + t);
		}
		
		// The match ignores case, and devices from other makers never touch the vivo SDK classes.
		if("VIVO".equalsIgnoreCase(manufacturer)){
			if (checkSupport(context)) {
				VivoPushHelper.supported = true;
			}
		}

		Logger.kd(TAG, ((VivoPushHelper.supported ? "support " : "not support ")+ "VIVO"));
		initialized = true;
	}
	
	
	/**
	 * Returns true only when the SDK says push is usable and the manifest has a matching receiver.
	 * A missing SDK class is rethrown as RuntimeException, which escapes init (and so isSupport
	 * and register) and leaves initialized false.
	 */
	private static boolean checkSupport(Context context) {
		try {
			PushClient pushClient = PushClient.getInstance(context);
			boolean pushSupported = pushClient.isSupport();
			if(pushSupported){
				// 检测用户工程里是否存在OpenClientPushMessageReceiver实现类
				return hasReceiver(context);
			}else{
				Logger.kd(TAG, "should not Use Vivo Push");
			}
		}catch(Throwable e) {
			Logger.ke(TAG,"Please check *.jar files your project depends on, can't load class - com.vivo.push.PushClient \nerror:"+ e);
			throw new RuntimeException("Please check *.jar files your project depends on.", e);
		}
		return false;
	}
	private static boolean hasReceiver(Context context) {
		ActivityInfo ai = findReceiver(context, context.getPackageName(), OpenClientPushMessageReceiver.class);
		if (ai != null) {
			Logger.d(TAG, "found receiver:" + ai.name);
			return true;
		}
		Logger.ww(TAG, "AndroidManifest.xml missing receiver extends vivo's OpenClientPushMessageReceiver");
		return false;
	}

	public static String getSdkVersion(Context context){
		return "4.0.4.0_504";
	}

	/**
	 * Scans the receivers declared for packageName and returns the first enabled one whose class
	 * is cls or a subclass of it. It returns null on bad input, when there is no package info or
	 * receiver list, or on any error.
	 */
	private static ActivityInfo findReceiver(Context context, String packageName, Class<?> cls) {
		if(context ==null || TextUtils.isEmpty(packageName) || cls ==null){
			Logger.w(TAG, "Action - hasComponent, invalid param, context:" + context + ",packageName:" + packageName +",cls:"+cls);
			return null;
		}
		try {
			PackageInfo pi = JCoreHelper.getPackageInfo(context , packageName, PackageManager.GET_RECEIVERS);
			if(pi == null){
				return null;
			}
			ActivityInfo[] receivers = pi.receivers;
			if (receivers == null) {
				return null;
			}
			if (receivers.length == 0) {
				return null;
			}
			for (final ActivityInfo ai : receivers) {
				try {
					// Loads the class without running static initialisers, through cls's loader so
					// the subclass check compares classes from the same loader; classes that fail
					// to load are skipped silently.
					Class<?> receiverClass = Class.forName(ai.name,false,cls.getClassLoader());
					if (cls.isAssignableFrom(receiverClass)) {
						if (ai.enabled) {
							return ai;
						}
					}
				} catch (Throwable e) { }
			}
		}catch (Throwable e) {
			Logger.ww(TAG, "getReceiver error:"+ e);
		}
		return null;
	}

	/**
	 * Packs errcode plus a JSON of SDK version fields for the core's exception action; any failure
	 * is dropped so reporting never breaks the caller.
	 */
	public static void reportException(Context context, String errcode){
		try{
			Bundle extras = new Bundle();
			extras.putString("code", errcode);
			JSONObject json = new JSONObject();
			json.put("rom_type", String.valueOf(5));
			json.put("plugin_sdk_ver", "5.5.0");
			json.put("vendor_sdk_ver",getSdkVersion(context));
			extras.putString("extra",json.toString());
			JThirdPlatFormInterface.doAction(context,"action_send_exception",extras );
		}catch (Throwable th){

		}
	}

	/**
	 * Set by the first plain sendToken, so the regId callback forwards a token only if nothing was
	 * sent yet in this process.
	 */
	private static boolean tokenSent = false;
    private static String regId;

	/**
	 * Returns the cached id. When the cache is empty it asks the SDK under the class lock and
	 * returns whatever regId holds right after, so an answer delivered later only shows on a later
	 * call. Errors give null.
	 */
	public static String getRegId(Context context) {
		String token = null;
		try {
			synchronized (VivoPushHelper.class) {
				if (TextUtils.isEmpty(regId)) {
					final Context appContext = context.getApplicationContext();
					PushClient.getInstance(context).getRegId(new IPushQueryActionListener() {

							@Override
							public void onSuccess(String regId) {
								onRegIdReceived(regId);

							}
							@Override
							public void onFail(Integer code) {
								onRegIdFailed(code);
							}
							public void onRegIdReceived(String regId) {
								VivoPushHelper.regId = regId;
								// Success is reported with code "0", while the failure path
								// reports the SDK's integer code as text.
								reportException(appContext,"0");
								Logger.kd(TAG, "getRegId Vivo success token:" + regId);
								// An empty id is not forwarded, and a token already sent by the
								// receiver or an earlier callback is not sent again.
								if (!tokenSent && !TextUtils.isEmpty(regId)) {
									sendToken(regId, appContext);
								}
							}
							public void onRegIdFailed(Integer code) {
								reportException(appContext,code +"");
								Logger.kd(TAG, "getRegId Vivo failed code="+ code);
							}
						});
				}
			}
			token = regId;
			Logger.kd(TAG, "VIVO regId:" + token);
		}catch (Throwable th) {
			Logger.kw(TAG, "get Token error#" + th);
		}
		return token;
	}

	public static boolean isSupport(Context context) {
		init(context);
		return VivoPushHelper.supported;
	}
	
	/**
	 * Stores config before loading credentials so bundle values override the manifest. A missing
	 * key or id reports "j10000" and stops before the SDK is touched; any other failure reports
	 * "j10001".
	 */
	public static void register(Context context, Bundle config) {
		init(context);
		try{
			configBundle = config;
			loadAppConfig(context);
			//config
			String vivoAppKey = getAppKey(context);
			String vivoAppId  = getAppId(context);
			Logger.d(TAG, "vivoAppKey:"+vivoAppKey +",vivoAppId:"+vivoAppId);
			if(TextUtils.isEmpty(vivoAppKey)|| TextUtils.isEmpty(vivoAppId)){
				reportException(context,"j10000");
				Logger.ke(TAG, "vivo sdk appkey or appid was empty,please check your manifest config");
				return;
			}
			// Privacy consent is passed as true. initialize runs before turnOnPush, whose listener
			// receives the resulting state.
			PushConfig pushConfig = new PushConfig.Builder()
					.agreePrivacyStatement(true)
					.build();
			// 推送初始化
			PushClient.getInstance(context).initialize(pushConfig);
			// 开启推送服务
			PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
				@Override
				public void onStateChanged(int state) {
					Logger.kd(TAG, "register state:" + state);
					// Only the main process reports the state, so other processes that register do
					// not duplicate the report.
					if(isMainProcess(context)){
						reportException(context,String.valueOf(state));
					}
				}
			});
		}catch (Throwable th){
			reportException(context,"j10001");
			Logger.ee(TAG, "register error#"+th);
		}
	}
	/**
	 * Compares the current process name, fetched by reflection from the core, with the package
	 * name; if the lookup fails it assumes the main process.
	 */
	private static boolean isMainProcess(Context context){
		try {
			Class<?> aClass = Class.forName("cn.jpush.android.util.AndroidUtil");
			Method method = aClass.getDeclaredMethod("getCurProcessName", new Class[] { Context.class });
			String processName = (String) method.invoke(aClass, new Object[] { context });

			return TextUtils.equals(processName,context.getPackageName());
		}catch (Throwable e){

		}
		return true;
	}

    /**
     * An empty cache triggers a reload, so while a value stays missing every call repeats the
     * bundle and manifest lookup.
     */
    public static String getAppKey(Context context) {
        if (TextUtils.isEmpty(appKey)) {
            loadAppConfig(context);
        }
        return appKey;
    }
    
    public static String getAppId(Context context) {
        if (TextUtils.isEmpty(appId)) {
            loadAppConfig(context);
        }
        return appId;
    }

	public static byte getRomType(Context context) {
		return 5;
	}
    
	/**
	 * 保存configBundle里面取的appkey, appid
	 */
	private static void saveAppConfig(Context context) {
		// Writes nothing unless both values exist; each value is stored under three key names in
		// one file, committed synchronously.
		if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appId)) return;
		SharedPreferences sp = context.getSharedPreferences("com.vivo.push_preferences.appconfig_v1", Context.MODE_PRIVATE);
		if (sp == null) return;
		SharedPreferences.Editor edit =  sp.edit();
		if (edit == null) return;
		edit.putString("APP_APIKEY", appKey);
		edit.putString("APP_APPID", appId);
		edit.putString("com.vivo.push.api_key", appKey);
		edit.putString("com.vivo.push.app_id", appId);
		edit.putString("api_key", appKey);
		edit.putString("app_id", appId);
		edit.commit();
		Logger.d(TAG, "update appkey config success");
	}
	
	/**
	 * Bundle values win only when both are present. Otherwise both fields are overwritten from
	 * manifest meta-data, so a bundle giving just the key still ends up with the key and id from
	 * the manifest.
	 */
	private static void loadAppConfig(Context context) {
		if (context == null) {
			Logger.w(TAG, "context was null");
			return;
		}
		try {
			Bundle bundle = configBundle;
			if (bundle != null) {
				appKey = bundle.getString("VIVO_APPKEY");
				appId  = configBundle.getString("VIVO_APPID");
				if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appId)) {
					Logger.d(TAG, "use config data, appkey: " + appKey + ", appid: " + appId);
					saveAppConfig(context);
					return;
				}
			}
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo == null) {
				Logger.w(TAG, "metadata: Can not get metaData from ApplicationInfo");
				return;
			}
			Bundle metaData = appInfo.metaData;
			if (metaData == null) {
				Logger.d(TAG, "NO meta data defined in manifest.");
				return;
			}

			appKey = metaData.getString("com.vivo.push.api_key");
			// Read through get and String.valueOf because Android stores a purely numeric
			// meta-data value as an integer, for which getString yields null.
			appId  = metaData.get("com.vivo.push.app_id") == null ? null : String.valueOf(metaData.get("com.vivo.push.app_id"));
			if (TextUtils.isEmpty(appKey)) {
				Logger.w(TAG, "metadata: com.vivo.push.api_key - not defined in manifest");
				appKey = null;
			}
			if (TextUtils.isEmpty(appId)) {
				Logger.w(TAG, "metadata: com.vivo.push.app_id - not defined in manifest");
				appId  = null;
			}
		} catch (Throwable e) {
			Logger.w(TAG, "load plugin sdk config info error:" + e);
		}
		Logger.kd(TAG, "com.vivo.push.api_key value:" + appKey);
        Logger.kd(TAG, "com.vivo.push.app_id value:" + appId);
	}

	/**
	 * Hashes the vivo key and id, the core app key and both SDK version ints, then compares with
	 * the stored flag. The first call stores the hash and returns false; after a change such as a
	 * new vivo app id the hash differs, is stored and true is returned; a stored flag with an
	 * empty hash also gives true.
	 */
	public static boolean isNeedClearToken(Context context) {
		final String appkey =  getAppKey(context);
		final String appid = getAppId(context);
		if(TextUtils.isEmpty(appid) || TextUtils.isEmpty(appkey)){
			Logger.ii(TAG,"VIVOappkey or appid is empty,need not clear plugin rid");
			return false;
		}
		final String jpushAppkey = JCoreHelper.getAppKey(context);
		if(TextUtils.isEmpty(jpushAppkey)){
			Logger.ii(TAG,"jpush appkey is empty,need not clear plugin rid");
			return false;
		}
		String clearFlag = Sp.get(context, Key.ThirdPush_ClearFlag());
		String nowFlag = JThirdPlatFormInterface.toHash(appkey + appid + jpushAppkey + JCoreHelper.getJCoreSDKVersionInt() + JCoreHelper.getJPushSDKVersionInt());
		if(TextUtils.isEmpty(clearFlag)){
			Sp.set(context, Key.ThirdPush_ClearFlag().set(nowFlag));
			return false;
		}else{
			if(TextUtils.isEmpty(nowFlag)){
				return true;
			}else {
				if(!TextUtils.equals(clearFlag,nowFlag)){
					Sp.set(context,Key.ThirdPush_ClearFlag().set(nowFlag));
					return true;
				}else{
					return false;
				}
			}
		}
	}
	/**
	 * Marks tokenSent before dispatching so the getRegId callback skips a second send; the
	 * receiver calls this directly too.
	 */
	public static void sendToken(final String regId, final Context context) {
		tokenSent = true;
		Bundle extras = new Bundle();
		extras.putString("token", regId);
		extras.putByte("platform", (byte) 5);
		JThirdPlatFormInterface.doAction(context,"action_register_token",extras );
	}

	/**
	 * Sends the same action with the voip status added and leaves tokenSent unchanged.
	 */
	public static void sendToken(final String regId, final Context context, int voipStatus) {
		Bundle extras = new Bundle();
		extras.putString("token", regId);
		extras.putByte("platform", (byte) 5);
		extras.putInt("voip_status", voipStatus);
		JThirdPlatFormInterface.doAction(context, "action_register_token", extras);
	}

	public static int getVoipSupportStatus(Context context) {
		// Reads the voip status stored under the same platform byte that the token extras carry.
		return Sp.get(context, Key.VoipStatus((byte) 5));
	}

	/**
	 * The vendor answers in the listener; true once asked.
	 */
	public static boolean unregister(final Context context) {
		PushClient.getInstance(context).turnOffPush(new IPushActionListener() {
			@Override
			public void onStateChanged(int state) {
				Logger.kd(TAG, "unregister state:" + state);
			}
		});
		return true;
	}

	/**
	 * Shows the vendor's dialog for the channels named under "channel_ids" in the extras; the
	 * user's choice comes back in onSubscribeDialogResult.
	 */
	public static void showSubscribeDialog(Context context, Bundle extras) {
		// Null extras pass a null channel list to the SDK.
		PushClient.getInstance(context).showSubscribeDialog(extras == null ? null : extras.getStringArrayList("channel_ids"));
	}

	/**
	 * Hands the dialog's result code and each channel's operation to the core.
	 */
	public static void onSubscribeDialogResult(Context context, int result, List<ChannelOperation> operations) {
		// Each operation becomes a {channel_id, operation} object; for example, two operations
		// give a two-element array string, and null operations give "[]".
		try {
			JSONArray channels = new JSONArray();
			if (operations != null) {
				for (ChannelOperation operation : operations) {
					channels.put(new JSONObject().put("channel_id", operation.getChannelId()).put("operation", operation.getOperation()));
				}
			}
			Bundle extras = new Bundle();
			extras.putString("code", String.valueOf(result));
			extras.putString("channels", channels.toString());
			extras.putByte("platform", (byte) 5);
			JThirdPlatFormInterface.doAction(context, "action_subscribe_dialog_result", extras);
		} catch (Throwable th) {
			Logger.ww(TAG, "subscribe dialog result error#" + th);
		}
	}
}
