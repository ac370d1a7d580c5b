package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.Constants;
import cn.jpush.android.JPushConfig;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.RichPushTask;
import cn.jpush.android.helpers.NotificationIdQueue;
import cn.jpush.android.helper.ReportHelper;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;
import cn.jpush.android.util.CryptoUtils;
import cn.jpush.android.util.FileUtils;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.util.StoragePathHelper;
import cn.jpush.android.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Adler32;

public final class NotificationHelper
{
  private static final String[] strings;

  // Decodes the string table: every character is XORed with a five-value rotating key.
  static
  {
    String[] arrayOfEncoded = new String[] {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "" };
    String[] arrayOfDecoded = new String[arrayOfEncoded.length];
    for (int i = 0; i < arrayOfEncoded.length; i++)
    {
      char[] arrayOfChar = arrayOfEncoded[i].toCharArray();
      for (int j = 0; j < arrayOfChar.length; j++)
      {
        int k;
        switch (j % 5)
        {
        case 0:
          k = 85;
          break;
        case 1:
          k = 11;
          break;
        case 2:
          k = 87;
          break;
        case 3:
          k = 31;
          break;
        default:
          k = 73;
          break;
        }
        arrayOfChar[j] = (char)(arrayOfChar[j] ^ k);
      }
      arrayOfDecoded[i] = new String(arrayOfChar).intern();
    }
    strings = arrayOfDecoded;
  }

  public static void cancelAll(Context context)
  {
    while (true)
    {
      Integer localInteger = Integer.valueOf(NotificationIdQueue.poll());
      if (localInteger.intValue() == 0)
        return;
      cancelById(context, localInteger.intValue());
    }
  }

  public static void cancelByKey(Context context, String paramString)
  {
    new StringBuilder(strings[31]).append(paramString);
    Logger.debug();
    NotificationManager localNotificationManager;
    if (context == null)
      context = Constants.appContext;
    localNotificationManager = (NotificationManager)context.getSystemService(strings[3]);
    localNotificationManager.cancel(generateId(paramString, 0));
    localNotificationManager.cancel(generateId(paramString, 1));
  }

  public static void cancelById(Context context, int paramInt)
  {
    new StringBuilder(strings[26]).append(paramInt);
    Logger.debug();
    NotificationManager localNotificationManager;
    if (context == null)
      context = Constants.appContext;
    localNotificationManager = (NotificationManager)context.getSystemService(strings[3]);
    localNotificationManager.cancel(paramInt);
  }

  public static void cancelForMessage(Context context, DownloadTask task, int paramInt)
  {
    new StringBuilder(strings[2]).append(task.messageId);
    Logger.debug();
    if (context == null)
      context = Constants.appContext;
    ((NotificationManager)context.getSystemService(strings[3])).cancel(getNotificationId(task, paramInt));
  }

  public static void cancelPending(Context context, int paramInt)
  {
    if (paramInt <= 0)
      return;
    for (int i = 0; i < paramInt; i += 1)
    {
      Integer localInteger = Integer.valueOf(NotificationIdQueue.poll());
      if (localInteger.intValue() != 0)
        cancelById(context, localInteger.intValue());
    }
  }

  public static Notification buildNotification(Context context, int paramInt, Intent paramIntent, DownloadTask task, boolean paramBoolean1, boolean paramBoolean2)
  {
    int i = -1;
    if (paramBoolean1)
    {
      Logger.debug();
      try
      {
        i = context.getPackageManager().getPackageInfo(context.getPackageName(), 256).applicationInfo.icon;
      }
      catch (PackageManager.NameNotFoundException localNameNotFoundException)
      {
        Logger.warnWithTrace();
      }
    }
    if (i < 0)
    {
      Logger.warn();
      return null;
    }
    PendingIntent localPendingIntent;
    if (paramBoolean2)
      localPendingIntent = PendingIntent.getBroadcast(context, paramInt, paramIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    else
      localPendingIntent = PendingIntent.getActivity(context, paramInt, paramIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      Notification.Builder localBuilder = new Notification.Builder(context.getApplicationContext()).setWhen(System.currentTimeMillis()).setSmallIcon(i).setTicker(task.content);
      if (task.alertEnabled)
      {
        localBuilder.setDefaults(3);
        if (CryptoUtils.isSilentTime(context))
          localBuilder.setDefaults(0);
      }
      if (!StringUtils.isEmpty(task.imagePath))
      {
        try
        {
          Bitmap localBitmap = BitmapFactory.decodeFile(task.imagePath);
          if (localBitmap == null)
          {
            Logger.warn();
            return null;
          }
          HashMap<String, Integer> extras = getResourceIds(strings[29], new String[] { strings[27] });
          HashMap<String, Integer> localHashMap2 = getResourceIds(strings[28], new String[] { strings[30] });
          Integer localInteger1 = (Integer)extras.get(strings[27]);
          Integer localInteger2 = (Integer)localHashMap2.get(strings[30]);
          if ((localInteger1 != null) && (localInteger2 != null) && (localInteger1.intValue() > 0) && (localInteger2.intValue() > 0))
          {
            RemoteViews localRemoteViews = new RemoteViews(context.getPackageName(), localInteger2.intValue());
            localRemoteViews.setImageViewBitmap(localInteger1.intValue(), localBitmap);
            localBuilder.setContent(localRemoteViews);
            localBuilder.setContentIntent(localPendingIntent);
          }
          else
          {
            Logger.warn();
            return null;
          }
        }
        catch (Exception localException2)
        {
          Logger.errorWithTrace();
          return null;
        }
      }
      else
      {
        localBuilder.setContentTitle(task.title).setContentText(task.content).setContentIntent(localPendingIntent);
      }
      Notification localNotification3 = localBuilder.getNotification();
      localNotification3.flags = getNotificationFlags(task.flagType);
      return localNotification3;
    }
    Notification localNotification1 = new Notification();
    localNotification1.when = System.currentTimeMillis();
    localNotification1.icon = i;
    localNotification1.tickerText = task.content;
    localNotification1.flags = getNotificationFlags(task.flagType);
    if (task.alertEnabled)
    {
      localNotification1.defaults = 3;
      if (CryptoUtils.isSilentTime(context))
        localNotification1.defaults = 0;
    }
    if (!StringUtils.isEmpty(task.imagePath))
    {
      try
      {
        Bitmap localBitmap = BitmapFactory.decodeFile(task.imagePath);
        if (localBitmap != null)
        {
          HashMap<String, Integer> localHashMap3 = getResourceIds(strings[29], new String[] { strings[27] });
          HashMap<String, Integer> localHashMap4 = getResourceIds(strings[28], new String[] { strings[30] });
          Integer localInteger3 = (Integer)localHashMap3.get(strings[27]);
          Integer localInteger4 = (Integer)localHashMap4.get(strings[30]);
          if ((localInteger3 != null) && (localInteger4 != null) && (localInteger3.intValue() > 0) && (localInteger4.intValue() > 0))
          {
            RemoteViews localRemoteViews = new RemoteViews(context.getPackageName(), localInteger4.intValue());
            localRemoteViews.setImageViewBitmap(localInteger3.intValue(), localBitmap);
            localNotification1.contentView = localRemoteViews;
            localNotification1.contentIntent = localPendingIntent;
            return localNotification1;
          }
          Logger.warn();
          return null;
        }
        Logger.warn();
        return null;
      }
      catch (Exception localException1)
      {
        Logger.errorWithTrace();
        return null;
      }
    }
    setLatestEventInfoCompat(localNotification1, context, task.title, task.content, localPendingIntent);
    return localNotification1;
  }

  public static int getIconResource(int paramInt)
  {
    int i = android.R.drawable.ic_menu_share;
    switch (paramInt)
    {
    case -1:
    {
      HashMap<String, Integer> localHashMap = getResourceIds(strings[1], new String[] { strings[0] });
      int j = 0;
      try
      {
        j = ((Integer)localHashMap.get(strings[0])).intValue();
      }
      catch (Exception localException)
      {
        Logger.error();
      }
      if (j > 0)
        i = j;
      else
        i = android.R.drawable.star_big_on;
      break;
    }
    case 0:
      i = android.R.drawable.sym_action_email;
      break;
    case 1:
      i = android.R.drawable.ic_menu_share;
      break;
    case 2:
      i = android.R.drawable.star_big_on;
      break;
    case 3:
      i = android.R.drawable.ic_menu_gallery;
      break;
    default:
      break;
    }
    return i;
  }

  private static int getNotificationFlags(int paramInt)
  {
    int i = Notification.FLAG_SHOW_LIGHTS;
    switch (paramInt)
    {
    case 0:
      i = Notification.FLAG_SHOW_LIGHTS;
      break;
    case 1:
      i = Notification.FLAG_AUTO_CANCEL;
      break;
    case 2:
      i = Notification.FLAG_NO_CLEAR;
      break;
    default:
      break;
    }
    return i;
  }

  // Reads the named int fields from the first nested class of the app's resource class whose name contains paramString.
  public static HashMap<String, Integer> getResourceIds(String paramString, String[] paramArrayOfString)
  {
    if ((StringUtils.isEmpty(paramString)) || (paramArrayOfString.length == 0))
      throw new NullPointerException(strings[34]);
    HashMap<String, Integer> localHashMap = new HashMap<String, Integer>();
    try
    {
      Class[] arrayOfClass = Class.forName(Constants.appContext.getPackageName() + strings[35]).getDeclaredClasses();
      int k = arrayOfClass.length;
      for (int j = 0; j < k; j++)
      {
        Class localClass = arrayOfClass[j];
        if (localClass.getName().contains(paramString))
        {
          String[] arrayOfString = paramArrayOfString;
          int m = arrayOfString.length;
          for (int n = 0; n < m; n++)
          {
            String str2 = arrayOfString[n];
            Field localField = localClass.getDeclaredField(str2);
            localHashMap.put(str2, Integer.valueOf(localField.getInt(str2)));
          }
          return localHashMap;
        }
      }
    }
    catch (Exception localException)
    {
      Logger.errorWithTrace();
    }
    return localHashMap;
  }

  private static void sendNotificationBroadcast(Context context, Map<String, String> paramMap, int paramInt, String paramString1, String paramString2, DownloadTask task)
  {
    Logger.logDebug(strings[12], strings[7]);
    Intent localIntent1 = new Intent(strings[6]);
    addExtras(localIntent1, paramMap, paramInt);
    if (!StringUtils.isEmpty(paramString1))
      localIntent1.putExtra(strings[10], paramString1);
    if ((task.isRichPush()) && ((task instanceof RichPushTask)))
    {
      RichPushTask localRichPushTask = (RichPushTask)task;
      if ((localRichPushTask.displayType != 0) && (localRichPushTask.displayType != 4))
      {
        if ((localRichPushTask.targetUrl != null) && (localRichPushTask.targetUrl.startsWith(strings[11])))
        {
          localRichPushTask.targetUrl = localRichPushTask.targetUrl.replaceFirst(strings[11], "");
          localIntent1.putExtra(strings[9], localRichPushTask.targetUrl);
        }
        if ((localRichPushTask.resourceUrls != null) && (localRichPushTask.resourceUrls.size() > 0))
        {
          StringBuilder localStringBuilder = new StringBuilder();
          String str2 = StoragePathHelper.getAppSubDir(context, task.messageId);
          Iterator localIterator = localRichPushTask.resourceUrls.iterator();
          while (localIterator.hasNext())
          {
            String str3 = (String)localIterator.next();
            if (str3.startsWith(strings[8]))
              str3 = FileUtils.getFileName(str3);
            if (StringUtils.isEmpty(localStringBuilder.toString()))
              localStringBuilder.append(str2).append(str3);
            else
              localStringBuilder.append("").append(str2).append(str3);
          }
          localIntent1.putExtra(strings[4], localStringBuilder.toString());
        }
      }
    }
    localIntent1.addCategory(paramString2);
    String str1 = paramString2 + strings[5];
    context.sendBroadcast(localIntent1, str1);
  }

  public static int getNotificationId(DownloadTask task, int paramInt)
  {
    String str = task.messageId;
    if (!StringUtils.isEmpty(task.overrideId))
      str = task.overrideId;
    return generateId(str, paramInt);
  }

  public static void sendNotification(Context context, DownloadTask task)
  {
    if (Thread.currentThread().getId() == PushService.serviceThreadId)
    {
      Logger.info();
      Thread localThread = new Thread(new NotificationRunnable(context, task));
      localThread.start();
      return;
    }
    showNotification(context, task);
  }

  // Sets title, text and content intent through a reflectively looked-up method.
  public static void setLatestEventInfoCompat(Notification paramNotification, Context context, String paramString1, String paramString2, PendingIntent paramPendingIntent)
  {
    try
    {
      Class localClass = Class.forName(strings[33]);
      Class[] arrayOfClass = new Class[4];
      arrayOfClass[0] = Context.class;
      arrayOfClass[1] = CharSequence.class;
      arrayOfClass[2] = CharSequence.class;
      arrayOfClass[3] = PendingIntent.class;
      Method localMethod = localClass.getDeclaredMethod(strings[32], arrayOfClass);
      Object[] arrayOfObject = new Object[4];
      arrayOfObject[0] = context;
      arrayOfObject[1] = paramString1;
      arrayOfObject[2] = paramString2;
      arrayOfObject[3] = paramPendingIntent;
      localMethod.invoke(paramNotification, arrayOfObject);
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static void showNotification(Context context, DownloadTask task)
  {
    Logger.verbose();
    int i = getNotificationId(task, 0);
    if ((!task.alertEnabled) || (!task.showAllowed))
      return;
    NotificationManager localNotificationManager = (NotificationManager)context.getSystemService(strings[3]);
    if (!(task instanceof RichPushTask))
      return;
    String str1 = task.content;
    String str2 = task.title;
    String str3 = task.extra;
    String str4;
    if (StringUtils.isEmpty(task.appPackage))
      str4 = context.getPackageName();
    else
      str4 = task.appPackage;
    Map<String, String> extras = new HashMap<String, String>();
    extras.put(strings[25], task.messageId);
    extras.put(strings[19], str1);
    if (!TextUtils.isEmpty(str2))
      extras.put(strings[16], str2);
    if (!StringUtils.isEmpty(str3))
      extras.put(strings[14], str3);
    if (StringUtils.isEmpty(str1))
    {
      sendNotificationBroadcast(context, extras, 0, "", str4, task);
      return;
    }
    PushNotificationBuilder localPushNotificationBuilder = JPushInterface.getNotificationBuilder(task.builderId);
    String str5 = localPushNotificationBuilder.getBuilderArg();
    Notification localNotification = localPushNotificationBuilder.buildNotification(str1, extras);
    if ((localNotification == null) || (StringUtils.isEmpty(str1)))
    {
      Logger.logWarn(strings[12], strings[22]);
      return;
    }
    PendingIntent localPendingIntent;
    if (!task.isRichPush())
    {
      Intent localIntent1;
      if (CryptoUtils.isComponentDeclared(context, PushReceiver.class.getCanonicalName()))
      {
        localIntent1 = new Intent(new StringBuilder(strings[18]).append(UUID.randomUUID().toString()).toString());
        localIntent1.setClass(context, PushReceiver.class);
        localIntent1.putExtra(strings[13], new StringBuilder().append(task.type).toString());
      }
      else
      {
        Logger.info();
        localIntent1 = new Intent(strings[23]);
        localIntent1.addCategory(str4);
      }
      addExtras(localIntent1, extras, i);
      localIntent1.putExtra(strings[19], str1);
      localIntent1.putExtra(strings[24], str4);
      if (!StringUtils.isEmpty(str5))
        localIntent1.putExtra(strings[10], str5);
      localPendingIntent = PendingIntent.getBroadcast(context, i, localIntent1, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    else
    {
      RichPushTask localRichPushTask = (RichPushTask)task;
      new StringBuilder(strings[21]).append(localRichPushTask.displayType);
      Logger.info();
      Intent localIntent2;
      if ((3 != localRichPushTask.displayType) && (4 != localRichPushTask.displayType) && (0 != localRichPushTask.displayType))
      {
        if (2 == localRichPushTask.displayType)
          localIntent2 = CryptoUtils.createRichIntent(context, task);
        else
          localIntent2 = CryptoUtils.createActivityIntent(context, task, false);
      }
      else
      {
        localIntent2 = CryptoUtils.createActivityIntent(context, task, false);
      }
      localPendingIntent = PendingIntent.getActivity(context, i, localIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    localNotification.contentIntent = localPendingIntent;
    if (!JPushInterface.isCustomBuilder(task.builderId))
    {
      if (1 == task.type)
        task.flagType = 1;
      localNotification.flags = getNotificationFlags(task.flagType);
      if (localNotification.defaults == 0)
        localNotification.defaults = 3;
    }
    if (CryptoUtils.isSilentTime(context))
      localNotification.defaults = 0;
    if (localNotification != null)
      localNotificationManager.notify(i, localNotification);
    if (1 != task.type)
    {
      if ((Constants.serviceInstance == null) && (Constants.serviceEnabled))
      {
        Intent localIntent = new Intent(context, PushService.class);
        localIntent.setAction(strings[20]);
        Bundle localBundle = new Bundle();
        localBundle.putInt(strings[17], 9);
        localBundle.putInt(strings[15], i);
        localIntent.putExtras(localBundle);
        context.startService(localIntent);
      }
      else
      {
        if (!NotificationIdQueue.contains(i))
          NotificationIdQueue.add(i);
        if (NotificationIdQueue.size() > JPushConfig.getMaxNotificationCount(context))
        {
          int k = NotificationIdQueue.poll();
          if (k != 0)
            cancelById(context, k);
        }
      }
      ReportHelper.report(task.messageId, 1018, context);
    }
    sendNotificationBroadcast(context, extras, i, str5, str4, task);
  }

  private static void addExtras(Intent paramIntent, Map<String, String> paramMap, int paramInt)
  {
    Iterator localIterator = paramMap.keySet().iterator();
    while (true)
    {
      if (!localIterator.hasNext())
      {
        if (paramInt != 0)
          paramIntent.putExtra(strings[36], paramInt);
        return;
      }
      String str = (String)localIterator.next();
      paramIntent.putExtra(str, (String)paramMap.get(str));
    }
  }

  // Uses the key itself when it is numeric, otherwise an Adler-32 checksum offset by paramInt.
  private static int generateId(String paramString, int paramInt)
  {
    if (TextUtils.isEmpty(paramString))
    {
      Logger.debug();
      return 0;
    }
    try
    {
      return Integer.valueOf(paramString).intValue();
    }
    catch (Exception localException)
    {
      Logger.warn();
      Adler32 localAdler32 = new Adler32();
      localAdler32.update(paramString.getBytes());
      int j = (int)localAdler32.getValue();
      if (j < 0)
        j = Math.abs(j);
      int i = j + 13889152 * paramInt;
      if (i < 0)
        i = Math.abs(i);
      return i;
    }
  }
}
