/*
 * Stores local notifications in a database through LocalNotificationDb and turns the ones due
 * within five minutes into main-thread Handler tasks that send an ordered broadcast. add inserts
 * or overwrites a row and schedules it if it is close. restore, run directly or on a single
 * background thread, reschedules stored rows that are near their time. A scheduled task broadcasts
 * the id and then calls remove to update its row, while sendPending broadcasts stored content for
 * rows add marked with 1 and rewrites them with 0. All methods share one static database helper
 * and one static record object that every query result is read into.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.data.LocalNotificationDb;
import cn.jpush.android.data.LocalNotificationRecord;
import cn.jpush.android.helper.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/* 本地通知调度器：将本地通知保存到数据库，并在到期时发送广播。
 */

public final class NotificationScheduler {
  /**
   * Filled once by the static initializer; its entries serve as log tags, extra keys, the
   * broadcast action and the permission suffix.
   */
  private final static String[] strings;
  
  /* The singleton */
  private static NotificationScheduler instance;
  
  /* 使用handler来执行延迟发送任务 */
  private Handler mainHandler = null;
  
  /* 单线程执行器，用于后台任务 */
  private static ExecutorService executor;
  
  /**
   * Set only by the first getInstance call; scheduled tasks use this context when they fire, not
   * the context of the caller that scheduled them.
   */
  Context context = null;
  
  String packageName = "";
  
  /**
   * Created lazily with the context of whichever method first finds it null, then reused by every
   * later call.
   */
  static LocalNotificationDb dbHelper;
  
  /* 从数据库读取的通知记录 */
  static LocalNotificationRecord record;
  
  /**
   * Created in the static initializer, so it exists before any getInstance call synchronizes on
   * it.
   */
  private static Object lock;

    private NotificationScheduler(Context context) {
        Logger.verbose();
        
        // Tasks posted to this handler run on the main thread, whatever thread called schedule.
        mainHandler = new Handler(Looper.getMainLooper());
        this.context = context;
        packageName = this.context.getPackageName();
    }
    
    /**
     * Get the singleton.
     */
    public static NotificationScheduler getInstance(Context context) {
    	
        Logger.verbose();
    	
        // The null check runs inside the lock so two threads cannot both build an instance; once
        // one exists, the context passed to later calls is ignored.
        synchronized (lock) {
            if (instance == null) {
                instance = new NotificationScheduler(context);
            }
        }
        
        return instance;
    }
    
    public final synchronized void refresh(Context context) {
        Logger.debug(strings[3], strings[4]);
        
        if (dbHelper == null) {
            dbHelper = new LocalNotificationDb(context);
        }
        
        dbHelper.open(true);
        if (dbHelper.clear()) {
            Logger.verbose();
        }
        dbHelper.close();
    }
    
    /*
     * 更新指定通知在数据库中的记录.
     */
    
    public final synchronized boolean remove(Context context, long notificationId) {
        Logger.debug(strings[3], strings[1]);
        
        if (dbHelper == null) {
            dbHelper = new LocalNotificationDb(context);
        }
        
        Cursor cursorPtr = null;
        try {
            //打开数据库
            dbHelper.open(true);
            //根据通知ID在数据库查询
            cursorPtr = dbHelper.queryById(notificationId, 0);
            // Fills the shared record in place, and the status check below reads whatever this
            // call left in it.
            dbHelper.readRecord(cursorPtr, record);
            // Only rows with a status above 0 are rewritten, with 0, 1 and 0 as the second to
            // fourth update arguments and the stored content and times kept.
            if(record.getStatus() > 0) {
                StringBuilder sb = new StringBuilder(strings[2]);
            	sb.append(record.getStatus());
            	Logger.verbose();
                //更新通知记录
                dbHelper.update(notificationId, 0, 1, 0, record.getContent(), record.getBroadcastTime(), record.getAddTime());
            }
            dbHelper.close();
        } catch (Exception e) {
        } finally {
            if(cursorPtr != null) {
                cursorPtr.close();
            }
        }
        // Exceptions above are swallowed, so this returns true whether or not the lookup and
        // update happened.
        return true;
    }

    /*
     * 保存本地通知；五分钟内到期的通知直接调度发送.
     */
    public final synchronized boolean add(Context context, JPushLocalNotification notification) {
        Logger.debug(strings[3], strings[12]);
        
        long currentMilliSec = System.currentTimeMillis();

        // Negative when the broadcast time has already passed; schedule then posts the task at
        // once.
        long delayTimeToSend = notification.getBroadcastTime() - currentMilliSec;

        // The stopped check only logs, and storing continues either way.
        if (ServiceInterface.isStopped(context)) {
            Logger.verbose();
        }

        if (dbHelper == null) {
            dbHelper = new LocalNotificationDb(context);
        }
        
        Cursor cursorPtr = null;
        try {
            dbHelper.open(true);
            cursorPtr = dbHelper.queryById(notification.getNotificationId(), 0);
            dbHelper.readRecord(cursorPtr, record);
            // Comparing the id read back with the new one chooses between insert and update, so
            // adding the same id twice overwrites the earlier row, with its add time reset to now.
            if (record.getId() != notification.getNotificationId()) {
                dbHelper.insert(notification.getNotificationId(),
                        0x1, 0, 0, notification.toJSON(), notification.getBroadcastTime(), currentMilliSec);
            } else {
                dbHelper.update(notification.getNotificationId(),
                        0x1, 0, 0, notification.toJSON(), notification.getBroadcastTime(), currentMilliSec);
            }
            dbHelper.close();
        } catch (Exception exception) {
        } finally {
            if (cursorPtr != null) {
                cursorPtr.close();
            }
        }
        
        // 300000 ms is five minutes. A broadcast time 120000 ms ahead gives a 120000 ms delayed
        // task, while one 600000 ms ahead is only stored and waits for a later restore.
        if (delayTimeToSend < 300000L) {
            schedule(notification.getNotificationId(), delayTimeToSend);
        }
        return true;
    }

    /* 
     * 从数据库中读取五分钟内到期的通知并调度。
     */
    
    public final synchronized void restore(Context context) {
        Logger.verbose();
        
        try {
            if (dbHelper == null) {
                dbHelper = new LocalNotificationDb(context);
            }
            
            Cursor cursor = null;
            
            try {
                dbHelper.open(false);
                long currentTime = System.currentTimeMillis();
                // queryUpcoming receives the current time and the same five-minute window add
                // uses, so only rows near their broadcast time become Handler tasks.
                if ((cursor = dbHelper.queryUpcoming(currentTime, 300000L)).moveToFirst()) {
                    do {
                        dbHelper.readRecord(cursor, record);
                        // Every delay is measured from the same currentTime, and rows already past
                        // get a non-positive delay and are posted immediately.
                        schedule(record.getId(), record.getBroadcastTime() - currentTime);
                    } while (cursor.moveToNext());
                }
                
                dbHelper.close();
            } catch (Exception exception) { 
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception exception1) {
            // This outer catch covers constructing the helper; exceptions from the query loop are
            // swallowed by the inner catch.
            StringBuilder stringbuilder = (new StringBuilder(strings[5])).append(exception1);
            Logger.verbose();
            exception1.printStackTrace();
        }
    }
    
    public final void restoreInBackground(final Context context) {
        Logger.verbose();
        
        // The single-thread executor runs queued restore calls one after another, off the calling
        // thread; restore still takes the instance lock.
        executor.execute(new Runnable() {
            public void run() {
                restore(context);
            }
        });
    }
    
    /* 
     * 发送待发送的通知
     */
    
    final synchronized void sendPending(Context context) {
        Logger.verbose();
        
        Cursor cursor = null;
        try {
            //建立数据库
            if(dbHelper == null) {
                dbHelper = new LocalNotificationDb(context);
            }
            
        	//打开数据库
            dbHelper.open(true);
            long currentMillisTime = System.currentTimeMillis();
            // Selects rows with 1 in the position add sets, passing the current time. Each is
            // broadcast with its stored content and an empty id, then rewritten with 0 in that
            // position so this query no longer selects it.
            if ((cursor = dbHelper.queryByStatus(0x1, currentMillisTime)).moveToFirst()) {
                do {
                	//读取一条通知记录
                    dbHelper.readRecord(cursor, record);
                    //发送通知
                    sendBroadcast(context, record.getContent(), packageName, "");    
                    //更新通知记录
                    dbHelper.update(record.getId(), 0, 0, 0, record.getContent(), record.getBroadcastTime(), record.getAddTime());
                } while (cursor.moveToNext());
            }
            //关闭数据库
            dbHelper.close();
        } catch (Exception exception) {
            Logger.warn(strings[3], (new StringBuilder(strings[13])).append(exception.getMessage()).toString());
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /* 定时发送 */
    
    private synchronized void schedule(long notificationId, long delayTimeToSend) {
        Logger.verbose();
        
        //若通知Id小于0,则定时发送失败
        if (notificationId < 0) {
            // Negative ids are logged and dropped, and no task is posted.
            Logger.error();
            return;
        } else if (mainHandler != null) {
            // The task broadcasts the id with empty content, then calls remove; because remove is
            // synchronized, it waits for any database method already running.
            Runnable mainTask = new Runnable() {
                public void run() {
                    //发送广播
                	sendBroadcast(context, "", packageName, String.valueOf(notificationId));
                    remove(context, notificationId);
                }
            };
            
            // A zero or negative delay posts the task at once instead of delaying it.
            if (delayTimeToSend <= 0) {
            	Logger.verbose();
                mainHandler.post(mainTask);
            } else {
            	StringBuilder stringBuilder = new StringBuilder(strings[0]);
            	stringBuilder.append(delayTimeToSend);
                Logger.verbose();
                mainHandler.postDelayed(mainTask, delayTimeToSend);
            }
        }
    }
    
    /*
     * 发送广播. 提供了一些 extra 字段. 
     */
    
    final void sendBroadcast(Context context, String content, String pkgName, String mid) {
        Logger.verbose();
        // The action and extra keys come from strings, and the package name is added as a
        // category, so only receivers whose filter lists that category match.
        Intent intent = new Intent(strings[11]);
        intent.putExtra(strings[9], mid);
        intent.putExtra(strings[8], pkgName);
        intent.putExtra(strings[7], content);
        
        intent.putExtra(strings[10], 1);
        intent.addCategory(pkgName);
        // An ordered broadcast limited to receivers holding the permission named by the package
        // name followed by a suffix from strings.
        context.sendOrderedBroadcast(intent, pkgName + strings[6]);
        Logger.verbose();
    }
    
    /* 解码字符串常量并初始化静态字段 */
    static {
        // Each entry is XORed character by character with a key chosen by the index modulo 5 and
        // then interned.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] dswap = new String[14];
        for (int k = 0; k < encoded.length; k++) {
            char[] cs = encoded[k].toCharArray();
            for (int i = 0; i < cs.length; i++) {
                cs[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '}' : ':' : '}' : '\024' : '%';
            }
            dswap[k] = new String(cs).intern();
        }
        // All static fields are assigned here, so lock, executor and record exist before any
        // method can run.
        strings = dswap;
        instance = null;
        executor = Executors.newSingleThreadExecutor();
        dbHelper = null;
        record = new LocalNotificationRecord();
        lock = new Object();
    }
}
