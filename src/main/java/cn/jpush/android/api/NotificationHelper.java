/*
 * Builds, posts, tracks and cancels system notifications for pushed message tasks.
 * showNotification (called inline, or on a new thread by sendNotification when the caller is the
 * push service thread) filters the task and builds a notification through the task's builder. It
 * then attaches a pending intent chosen by the task's rich-push display type, posts it under an id
 * from generateId, and sends a package-scoped, permission-guarded broadcast describing it. Posted
 * ids are kept in NotificationIdQueue, capped by the configured maximum, and cancelAll and
 * cancelPending drain the same queue. Every constant string comes from the table built once when
 * the class loads, and reflection reads resource ids from the app's resource class.
 */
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
  /**
   * Constants are read only by array index, so every strings[n] use depends on the order of
   * entries in the static block.
   */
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
        // The key repeats every five characters; for example the character at index 7 gives 7 % 5
        // = 2 and is XORed with 87.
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
      // Interning makes equal table entries share one String instance.
      arrayOfDecoded[i] = new String(arrayOfChar).intern();
    }
    strings = arrayOfDecoded;
  }

  public static void cancelAll(Context context)
  {
    // NotificationIdQueue.poll returns 0 when nothing is left, which ends the loop.
    while (true)
    {
      int id = NotificationIdQueue.poll();
      if (id == 0)
        return;
      cancelById(context, id);
    }
  }

  public static void cancelByKey(Context context, String key)
  {
    new StringBuilder(strings[31]).append(key);
    Logger.debug();
    NotificationManager manager;
    // A null context falls back to the shared application context kept in Constants.
    if (context == null)
      context = Constants.appContext;
    manager = (NotificationManager)context.getSystemService(strings[3]);
    // Both type variants are cancelled because generateId offsets non-numeric keys by type; a
    // numeric key such as "42" gives 42 for both calls.
    manager.cancel(generateId(key, 0));
    manager.cancel(generateId(key, 1));
  }

  public static void cancelById(Context context, int id)
  {
    new StringBuilder(strings[26]).append(id);
    Logger.debug();
    NotificationManager manager;
    if (context == null)
      context = Constants.appContext;
    manager = (NotificationManager)context.getSystemService(strings[3]);
    manager.cancel(id);
  }

  public static void cancelForMessage(Context context, DownloadTask task, int type)
  {
    // The id comes from getNotificationId, so a non-empty overrideId takes precedence over the
    // message id.
    new StringBuilder(strings[2]).append(task.messageId);
    Logger.debug();
    if (context == null)
      context = Constants.appContext;
    ((NotificationManager)context.getSystemService(strings[3])).cancel(getNotificationId(task, type));
  }

  public static void cancelPending(Context context, int count)
  {
    // Zero or negative counts cancel nothing.
    if (count <= 0)
      return;
    // Exactly count polls are made; a 0 result is skipped but still uses up one iteration.
    for (int i = 0; i < count; i += 1)
    {
      int id = NotificationIdQueue.poll();
      if (id != 0)
        cancelById(context, id);
    }
  }

  public static Notification buildNotification(Context context, int requestCode, Intent intent, DownloadTask task, boolean useAppIcon, boolean broadcast)
  {
    // The icon stays -1 unless useAppIcon is true and the package lookup succeeds, and a negative
    // icon makes the method return null.
    int icon = -1;
    if (useAppIcon)
    {
      Logger.debug();
      try
      {
        icon = context.getPackageManager().getPackageInfo(context.getPackageName(), 256).applicationInfo.icon;
      }
      catch (PackageManager.NameNotFoundException e)
      {
        Logger.warnWithTrace();
      }
    }
    if (icon < 0)
    {
      Logger.warn();
      return null;
    }
    PendingIntent pendingIntent;
    // FLAG_UPDATE_CURRENT makes a matching pending intent with the same requestCode take the new
    // intent's extras.
    if (broadcast)
      pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    else
      pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    // Honeycomb and later use Notification.Builder; older platforms fill the Notification fields
    // directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      Notification.Builder builder = new Notification.Builder(context.getApplicationContext()).setWhen(System.currentTimeMillis()).setSmallIcon(icon).setTicker(task.content);
      if (task.alertEnabled)
      {
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        // Silent time is checked after the defaults are set, so it overrides them with no sound or
        // vibration.
        if (CryptoUtils.isSilentTime(context))
          builder.setDefaults(0);
      }
      // With an image path, the notification uses a custom layout showing the decoded bitmap. A
      // failed decode, a missing or non-positive resource id, or any exception returns null rather
      // than a text notification.
      if (!StringUtils.isEmpty(task.imagePath))
      {
        try
        {
          Bitmap bitmap = BitmapFactory.decodeFile(task.imagePath);
          if (bitmap == null)
          {
            Logger.warn();
            return null;
          }
          // Both the view id and the layout id come from the app's resource class by reflection
          // and must be positive to be used.
          HashMap<String, Integer> viewIds = getResourceIds(strings[29], new String[] { strings[27] });
          HashMap<String, Integer> layoutIds = getResourceIds(strings[28], new String[] { strings[30] });
          Integer viewId = viewIds.get(strings[27]);
          Integer layoutId = layoutIds.get(strings[30]);
          if ((viewId != null) && (layoutId != null) && (viewId.intValue() > 0) && (layoutId.intValue() > 0))
          {
            RemoteViews contentView = new RemoteViews(context.getPackageName(), layoutId.intValue());
            contentView.setImageViewBitmap(viewId.intValue(), bitmap);
            builder.setContent(contentView);
            builder.setContentIntent(pendingIntent);
          }
          else
          {
            Logger.warn();
            return null;
          }
        }
        catch (Exception e)
        {
          Logger.errorWithTrace();
          return null;
        }
      }
      else
      {
        builder.setContentTitle(task.title).setContentText(task.content).setContentIntent(pendingIntent);
      }
      // The flags set here replace any flags the builder produced.
      Notification notification = builder.getNotification();
      notification.flags = getNotificationFlags(task.flagType);
      return notification;
    }
    // The pre-Honeycomb path builds the same content by assigning fields on a bare Notification.
    Notification notification = new Notification();
    notification.when = System.currentTimeMillis();
    notification.icon = icon;
    notification.tickerText = task.content;
    notification.flags = getNotificationFlags(task.flagType);
    if (task.alertEnabled)
    {
      notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
      if (CryptoUtils.isSilentTime(context))
        notification.defaults = 0;
    }
    if (!StringUtils.isEmpty(task.imagePath))
    {
      try
      {
        Bitmap bitmap = BitmapFactory.decodeFile(task.imagePath);
        if (bitmap != null)
        {
          HashMap<String, Integer> viewIds = getResourceIds(strings[29], new String[] { strings[27] });
          HashMap<String, Integer> layoutIds = getResourceIds(strings[28], new String[] { strings[30] });
          Integer viewId = viewIds.get(strings[27]);
          Integer layoutId = layoutIds.get(strings[30]);
          if ((viewId != null) && (layoutId != null) && (viewId.intValue() > 0) && (layoutId.intValue() > 0))
          {
            RemoteViews contentView = new RemoteViews(context.getPackageName(), layoutId.intValue());
            contentView.setImageViewBitmap(viewId.intValue(), bitmap);
            notification.contentView = contentView;
            notification.contentIntent = pendingIntent;
            return notification;
          }
          Logger.warn();
          return null;
        }
        Logger.warn();
        return null;
      }
      catch (Exception e)
      {
        Logger.errorWithTrace();
        return null;
      }
    }
    // Text-only notifications on old platforms get title, text and intent through the reflective
    // setter.
    setLatestEventInfoCompat(notification, context, task.title, task.content, pendingIntent);
    return notification;
  }

  public static int getIconResource(int iconType)
  {
    // The default share icon is also the result for any iconType not listed below.
    int icon = android.R.drawable.ic_menu_share;
    switch (iconType)
    {
    case -1:
    {
      // Type -1 looks up an app drawable by reflection and falls back to star_big_on when the id
      // is missing or not positive.
      HashMap<String, Integer> ids = getResourceIds(strings[1], new String[] { strings[0] });
      int appIcon = 0;
      try
      {
        // A missing key makes get return null; unboxing it throws, which is caught and leaves
        // appIcon at 0.
        appIcon = ids.get(strings[0]).intValue();
      }
      catch (Exception e)
      {
        Logger.error();
      }
      if (appIcon > 0)
        icon = appIcon;
      else
        icon = android.R.drawable.star_big_on;
      break;
    }
    case 0:
      icon = android.R.drawable.sym_action_email;
      break;
    case 1:
      icon = android.R.drawable.ic_menu_share;
      break;
    case 2:
      icon = android.R.drawable.star_big_on;
      break;
    case 3:
      icon = android.R.drawable.ic_menu_gallery;
      break;
    default:
      break;
    }
    return icon;
  }

  private static int getNotificationFlags(int flagType)
  {
    // Each case replaces the flags rather than OR-ing them: 0 gives lights, 1 auto-cancel, 2
    // no-clear, and any other value lights.
    int flags = Notification.FLAG_SHOW_LIGHTS;
    switch (flagType)
    {
    case 0:
      flags = Notification.FLAG_SHOW_LIGHTS;
      break;
    case 1:
      flags = Notification.FLAG_AUTO_CANCEL;
      break;
    case 2:
      flags = Notification.FLAG_NO_CLEAR;
      break;
    default:
      break;
    }
    return flags;
  }

  // Reads the named int fields from the first nested class of the app's resource class whose name contains className.
  public static HashMap<String, Integer> getResourceIds(String className, String[] fieldNames)
  {
    // An empty class name or an empty field list is rejected with a NullPointerException before
    // any reflection.
    if ((StringUtils.isEmpty(className)) || (fieldNames.length == 0))
      throw new NullPointerException(strings[34]);
    HashMap<String, Integer> ids = new HashMap<String, Integer>();
    try
    {
      // The resource class name is the app package plus a table suffix; if it cannot be loaded,
      // the exception is logged and an empty map is returned.
      Class[] classes = Class.forName(Constants.appContext.getPackageName() + strings[35]).getDeclaredClasses();
      int k = classes.length;
      for (int j = 0; j < k; j++)
      {
        Class cls = classes[j];
        // Matching uses contains, so the first nested class whose name includes className is the
        // one read.
        if (cls.getName().contains(className))
        {
          int m = fieldNames.length;
          for (int n = 0; n < m; n++)
          {
            String fieldName = fieldNames[n];
            // A missing field throws and ends the whole lookup. With fields [a, b] where b is
            // missing, the returned map holds only a.
            Field field = cls.getDeclaredField(fieldName);
            // Static field values are read here; Field.getInt ignores the object argument for a
            // static field.
            ids.put(fieldName, Integer.valueOf(field.getInt(fieldName)));
          }
          return ids;
        }
      }
    }
    catch (Exception e)
    {
      Logger.errorWithTrace();
    }
    return ids;
  }

  private static void sendNotificationBroadcast(Context context, Map<String, String> extras, int notificationId, String builderArg, String appPackage, DownloadTask task)
  {
    // The broadcast carries the notification extras, the id when it is non-zero, the builder
    // argument when set, and for rich tasks whose display type is neither 0 nor 4, URL and
    // resource details.
    Logger.logDebug(strings[12], strings[7]);
    Intent intent = new Intent(strings[6]);
    addExtras(intent, extras, notificationId);
    if (!StringUtils.isEmpty(builderArg))
      intent.putExtra(strings[10], builderArg);
    if ((task.isRichPush()) && ((task instanceof RichPushTask)))
    {
      RichPushTask richTask = (RichPushTask)task;
      if ((richTask.displayType != 0) && (richTask.displayType != 4))
      {
        if ((richTask.targetUrl != null) && (richTask.targetUrl.startsWith(strings[11])))
        {
          // The task's targetUrl is rewritten in place, so later reads of the task see the URL
          // without the prefix.
          richTask.targetUrl = richTask.targetUrl.replaceFirst(strings[11], "");
          intent.putExtra(strings[9], richTask.targetUrl);
        }
        if ((richTask.resourceUrls != null) && (richTask.resourceUrls.size() > 0))
        {
          StringBuilder paths = new StringBuilder();
          // Each resource path is the message's app subdirectory followed by the resource name.
          String dir = StoragePathHelper.getAppSubDir(context, task.messageId);
          Iterator<String> iterator = richTask.resourceUrls.iterator();
          while (iterator.hasNext())
          {
            String url = iterator.next();
            // URLs starting with the table prefix are reduced to their file name; other entries
            // are appended unchanged.
            if (url.startsWith(strings[8]))
              url = FileUtils.getFileName(url);
            if (StringUtils.isEmpty(paths.toString()))
              paths.append(dir).append(url);
            else
              paths.append("").append(dir).append(url);
          }
          intent.putExtra(strings[4], paths.toString());
        }
      }
    }
    // The target package is added as a category, and the receiver must hold the package-derived
    // permission.
    intent.addCategory(appPackage);
    context.sendBroadcast(intent, appPackage + strings[5]);
  }

  public static int getNotificationId(DownloadTask task, int type)
  {
    String key = task.messageId;
    // A non-empty overrideId replaces messageId as the key, so repeated tasks with one override
    // share a notification id.
    if (!StringUtils.isEmpty(task.overrideId))
      key = task.overrideId;
    return generateId(key, type);
  }

  public static void sendNotification(Context context, DownloadTask task)
  {
    // Work started on the push service thread is moved to a new NotificationRunnable thread; any
    // other caller builds and posts inline.
    if (Thread.currentThread().getId() == PushService.serviceThreadId)
    {
      Logger.info();
      new Thread(new NotificationRunnable(context, task)).start();
      return;
    }
    showNotification(context, task);
  }

  // Sets title, text and content intent through a reflectively looked-up method.
  public static void setLatestEventInfoCompat(Notification notification, Context context, String title, String text, PendingIntent contentIntent)
  {
    try
    {
      Class cls = Class.forName(strings[33]);
      Class[] paramTypes = new Class[4];
      paramTypes[0] = Context.class;
      paramTypes[1] = CharSequence.class;
      paramTypes[2] = CharSequence.class;
      paramTypes[3] = PendingIntent.class;
      Method method = cls.getDeclaredMethod(strings[32], paramTypes);
      Object[] args = new Object[4];
      args[0] = context;
      args[1] = title;
      args[2] = text;
      args[3] = contentIntent;
      method.invoke(notification, args);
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
    // Type 0 is used for the posted id, so cancelForMessage must pass type 0 to cancel it.
    int notificationId = getNotificationId(task, 0);
    // Tasks with alerts disabled or display not allowed are dropped without any broadcast.
    if ((!task.alertEnabled) || (!task.showAllowed))
      return;
    NotificationManager manager = (NotificationManager)context.getSystemService(strings[3]);
    // Only RichPushTask instances continue; other DownloadTask types are not shown.
    if (!(task instanceof RichPushTask))
      return;
    String content = task.content;
    String title = task.title;
    String extra = task.extra;
    String appPackage;
    if (StringUtils.isEmpty(task.appPackage))
      appPackage = context.getPackageName();
    else
      appPackage = task.appPackage;
    Map<String, String> extras = new HashMap<String, String>();
    extras.put(strings[25], task.messageId);
    extras.put(strings[19], content);
    if (!TextUtils.isEmpty(title))
      extras.put(strings[16], title);
    if (!StringUtils.isEmpty(extra))
      extras.put(strings[14], extra);
    // With empty content no notification is posted. The broadcast still goes out with id 0, so
    // addExtras leaves out the id extra.
    if (StringUtils.isEmpty(content))
    {
      sendNotificationBroadcast(context, extras, 0, "", appPackage, task);
      return;
    }
    // The builder registered for task.builderId produces the notification, and a null result ends
    // processing with a warning.
    PushNotificationBuilder builder = JPushInterface.getNotificationBuilder(task.builderId);
    String builderArg = builder.getBuilderArg();
    Notification notification = builder.buildNotification(content, extras);
    if ((notification == null) || (StringUtils.isEmpty(content)))
    {
      Logger.logWarn(strings[12], strings[22]);
      return;
    }
    PendingIntent pendingIntent;
    if (!task.isRichPush())
    {
      Intent intent;
      // When PushReceiver is declared in the manifest, a random UUID is appended to the action so
      // each pending intent stays distinct. Otherwise the intent targets the app package by
      // category.
      if (CryptoUtils.isComponentDeclared(context, PushReceiver.class.getCanonicalName()))
      {
        intent = new Intent(new StringBuilder(strings[18]).append(UUID.randomUUID().toString()).toString());
        intent.setClass(context, PushReceiver.class);
        intent.putExtra(strings[13], new StringBuilder().append(task.type).toString());
      }
      else
      {
        Logger.info();
        intent = new Intent(strings[23]);
        intent.addCategory(appPackage);
      }
      addExtras(intent, extras, notificationId);
      intent.putExtra(strings[19], content);
      intent.putExtra(strings[24], appPackage);
      if (!StringUtils.isEmpty(builderArg))
        intent.putExtra(strings[10], builderArg);
      // The request code is the notification id, and FLAG_ONE_SHOT lets the pending intent fire
      // only once.
      pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    else
    {
      RichPushTask richTask = (RichPushTask)task;
      new StringBuilder(strings[21]).append(richTask.displayType);
      Logger.info();
      Intent intent;
      // Only display type 2 gets the rich intent; every other type, including 0, 3 and 4, opens
      // the activity intent. For example, type 1 fails the inner test and takes
      // createActivityIntent.
      if ((3 != richTask.displayType) && (4 != richTask.displayType) && (0 != richTask.displayType))
      {
        if (2 == richTask.displayType)
          intent = CryptoUtils.createRichIntent(context, task);
        else
          intent = CryptoUtils.createActivityIntent(context, task, false);
      }
      else
      {
        intent = CryptoUtils.createActivityIntent(context, task, false);
      }
      pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    notification.contentIntent = pendingIntent;
    // Default builders get flags and defaults here; custom builders keep their own.
    if (!JPushInterface.isCustomBuilder(task.builderId))
    {
      // Type 1 tasks are forced to auto-cancel, and the task object itself is changed.
      if (1 == task.type)
        task.flagType = 1;
      notification.flags = getNotificationFlags(task.flagType);
      // A notification with no defaults gets sound and vibration.
      if (notification.defaults == 0)
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
    }
    // Silent time clears the defaults for all builders, custom ones included.
    if (CryptoUtils.isSilentTime(context))
      notification.defaults = 0;
    if (notification != null)
      manager.notify(notificationId, notification);
    // Type 1 notifications are neither tracked nor reported.
    if (1 != task.type)
    {
      // When the service is enabled but has no running instance, tracking is handed to PushService
      // in an intent carrying code 9 and the id. Otherwise the id is queued locally.
      if ((Constants.serviceInstance == null) && (Constants.serviceEnabled))
      {
        Intent serviceIntent = new Intent(context, PushService.class);
        serviceIntent.setAction(strings[20]);
        Bundle bundle = new Bundle();
        bundle.putInt(strings[17], 9);
        bundle.putInt(strings[15], notificationId);
        serviceIntent.putExtras(bundle);
        context.startService(serviceIntent);
      }
      else
      {
        if (!NotificationIdQueue.contains(notificationId))
          NotificationIdQueue.add(notificationId);
        // Only one id is removed per post. With a maximum of 5, adding a sixth id gives size 6 >
        // 5, and the oldest is polled and cancelled.
        if (NotificationIdQueue.size() > JPushConfig.getMaxNotificationCount(context))
        {
          int oldestId = NotificationIdQueue.poll();
          if (oldestId != 0)
            cancelById(context, oldestId);
        }
      }
      // The message id is reported with the fixed event code 1018.
      ReportHelper.report(task.messageId, 1018, context);
    }
    // The broadcast is sent after notify, so receivers can rely on the notification already being
    // posted.
    sendNotificationBroadcast(context, extras, notificationId, builderArg, appPackage, task);
  }

  private static void addExtras(Intent intent, Map<String, String> extras, int notificationId)
  {
    // Every map entry becomes a string extra, and the id extra is added last, only when the id is
    // non-zero.
    Iterator<String> iterator = extras.keySet().iterator();
    while (true)
    {
      if (!iterator.hasNext())
      {
        if (notificationId != 0)
          intent.putExtra(strings[36], notificationId);
        return;
      }
      String key = iterator.next();
      intent.putExtra(key, extras.get(key));
    }
  }

  // Uses the key itself when it is numeric, otherwise an Adler-32 checksum offset by type.
  private static int generateId(String key, int type)
  {
    // An empty or null key gives 0, the same value the id queue returns when it is empty.
    if (TextUtils.isEmpty(key))
    {
      Logger.debug();
      return 0;
    }
    try
    {
      // A numeric key is used directly; for example "1234" gives 1234 for every type.
      return Integer.valueOf(key).intValue();
    }
    catch (Exception e)
    {
      Logger.warn();
      Adler32 checksum = new Adler32();
      checksum.update(key.getBytes());
      // Adler-32 is an unsigned 32-bit value, so the int cast can be negative, and abs flips it.
      int hash = (int)checksum.getValue();
      if (hash < 0)
        hash = Math.abs(hash);
      // Type 1 adds 13889152; for example hash 1000 gives 13890152. Overflow wraps negative and is
      // flipped again.
      int id = hash + 13889152 * type;
      if (id < 0)
        id = Math.abs(id);
      return id;
    }
  }
}
