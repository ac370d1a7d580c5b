/*
 * Adapts the JPush third-party platform interface to Honor push. Support checks, registration,
 * token and app id lookup, the rom type, the VoIP status and the clear-token decision all delegate
 * to HonorPushHelper. The appkey is a fixed string, and stopping, resuming and clearing
 * notifications do nothing here.
 */
package cn.jpush.android.thirdpush.honor;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.thirdpush.honor.helper.HonorPushHelper;

public class HonorPushManager extends JThirdPlatFormInterface {

  public void init(Context context) {
    HonorPushHelper.init(context);
  }

  public boolean isSupport(Context context){
    return HonorPushHelper.isSupport(context);
  }

  @Override
  public void register(Context context, Bundle bundle) {
    HonorPushHelper.register(context, bundle);
  }

  @Override
  public String getRomName() {
    return "honor";
  }

  @Override
  public String getToken(Context context) {
    // Passes true so that a received token is forwarded. The return value is always null because
    // the token arrives asynchronously.
    return HonorPushHelper.getToken(context, true);
  }

  @Override
  public String getAppkey(Context context) {
    // A fixed name, not read from the manifest or the config bundle.
    return "honor_appkey";
  }

  @Override
  public String getAppId(Context context) {
    return HonorPushHelper.getAppId(context);
  }

  @Override
  public byte getRomType(Context context) {
    return HonorPushHelper.getRomType(context);
  }

  @Override
  public boolean needSendToMainProcess() {
    return true;
  }

  @Override
  public int getVoipSupportStatus(Context context) {
    return HonorPushHelper.getVoipSupportStatus(context);
  }

  @Override
  public boolean isNeedClearToken(Context context) {
    return HonorPushHelper.isNeedClearToken(context);
  }

  @Override
  public void stopPush(Context context) {

  }

  @Override
  public void resumePush(Context context) {

  }

  @Override
  public void clearNotification(Context context, int notificationId) {

  }

  @Override
  public void clearAllNotification(Context context) {

  }
}
