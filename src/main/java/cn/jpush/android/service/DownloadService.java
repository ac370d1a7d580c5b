/*
 * Runs downloads handed over as serialized task extras on the IntentService worker thread and
 * reports progress, completion and failure through notifications. onCreate looks up a custom
 * progress layout and its view ids once, then onHandleIntent checks storage and the task flags,
 * queues the task, decides whether the download is quiet and passes the work to a DownloadWorker
 * with a callback. showProgressNotification reuses one builder or notification per service
 * instance, so repeated calls only refresh the text and the bar. A static queue and bundle are
 * shared by all instances, and dispatchPending drains that queue and keeps only the tasks not yet
 * ready.
 */
package cn.jpush.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.Constants;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.FileDownloadTask;
import cn.jpush.android.data.InstallRecorder;
import cn.jpush.android.data.PackageDownloadTask;
import cn.jpush.android.helpers.AppStateHelper;
import cn.jpush.android.helper.ReportHelper;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.util.CryptoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadService extends IntentService {
	/**
	 * Static so every service instance passes the same bundle to its workers; created in onCreate
	 * only when still null.
	 */
	private static Bundle extraBundle;
	/**
	 * Shared static queue, created in the static block; onHandleIntent adds tasks to it and
	 * dispatchPending drains it.
	 */
	public static ConcurrentLinkedQueue<DownloadTask> pendingTasks;

	NotificationManager notificationManager;
	Notification notification;
	private Notification.Builder notificationBuilder;

	// Resource ids of the custom progress layout
	private Integer titleViewId = 0;
	private Integer progressViewId = 0;
	private Integer iconViewId = 0;
	private Integer percentViewId = 0;
	private Integer layoutId = 0;
	/**
	 * Built lazily on the first progress update that has a usable layout, then reused so later
	 * updates only change text and progress.
	 */
	private RemoteViews remoteViews;

	/**
	 * Holds the task of the intent being handled; IntentService processes one intent at a time, so
	 * each call overwrites it.
	 */
	DownloadTask task;

	public DownloadService() {
		// The static block has already filled the string table before any constructor runs, so
		// this index is safe to read here.
		super(strings[21]);
	}
	
	Handler uiHandler = new UiHandler(this);
	private ProgressHandler progressHandler;

	@Override
	public void onCreate() {
		Logger.debug();
		super.onCreate();

		// Built here rather than at field initialization because it needs the application context,
		// which exists only once the service is created.
		progressHandler = new ProgressHandler(this, getApplicationContext());
		notificationManager = (NotificationManager) getSystemService(strings[17]);
		// Only the first instance creates the bundle; later instances keep whatever earlier
		// downloads stored in it.
		if (extraBundle == null) {
			extraBundle = new Bundle();
		}

		try {
			// Ids start at 0 and stay 0 if a lookup fails or throws; showProgressNotification then
			// falls back to plain title and text.
			if (layoutId == 0) {
				HashMap entryMap;
				String[] resourceNames = { strings[18] };
				if ((entryMap = NotificationHelper.getResourceIds(strings[19],
						resourceNames)).size() > 0) {
					// A missing key yields null, which is why showProgressNotification tests
					// layoutId for null as well as for a positive value.
					layoutId = (Integer) entryMap.get(strings[18]);
				}

				resourceNames = new String[]{strings[13], strings[12], strings[15], strings[14]};
				if ((entryMap = NotificationHelper.getResourceIds(strings[16],
						resourceNames)).size() > 0) {
					titleViewId = (Integer) entryMap.get(strings[13]);
					progressViewId = (Integer) entryMap
							.get(strings[12]);
					iconViewId = (Integer) entryMap
							.get(strings[15]);
					percentViewId = (Integer) entryMap
							.get(strings[14]);
				}
			}
		} catch (Exception e) {
			Logger.logException();
		}
	}

	@Override
	public void onDestroy() {
		Logger.debug();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.debug();
		// A missing or non-task extra gives null and the intent is dropped with a warning.
		task = (DownloadTask) intent.getSerializableExtra(strings[1]);
		if (task == null) {
			Logger.warn();
			return;
		}

		// Check SDCard availability
		if (!Environment.getExternalStorageState().equals(strings[0])) {
			Logger.warn();
			// Posts message 0 to the handler from onCreate and abandons the task without queuing
			// it.
			progressHandler.sendEmptyMessage(0);
			return;
		}

		if (task.downloadDisabled) {
			Logger.debug();
			return;
		}

		if (task.reportDownload) {
			ReportHelper.reportAction(task.messageId, 1012, this);
		}

		// Make sure the task has been added to pendingTasks, so that can be dispatched
		if (!pendingTasks.contains(task)) {
			pendingTasks.offer(task);
		}

		// Progress notifications use second argument 1, while finished notifications in
		// showTaskNotification use 0.
		int notificationId = NotificationHelper.getNotificationId(task, 1);

		// Quiet starts as the task's silent flag; a non-silent package task becomes quiet when the
		// checked app and version are already installed, and a non-silent file task always becomes
		// quiet.
		boolean quiet = task.isSilent();
		if (!quiet) {
			// Only a package task whose app is missing shows a progress bar here, starting at 0 of
			// 0.
			if (task.isPackageTask()) {
				PackageDownloadTask packageDownloadTask = (PackageDownloadTask) task;
				if (!AppStateHelper.isAppInstalled(packageDownloadTask.checkPackageName,
						packageDownloadTask.checkVersion, this)) {
					// Show the progress bar only while the app is not installed
					showProgressNotification(task, notificationId, 0, 0);
				} else {
					quiet = true;
				}
			}
			if (!quiet && task.isFileTask()) {
				quiet = true;
			}
		}

		// Reduce the priority of download thread
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		
		// The worker receives the task, the shared bundle, a callback carrying the quiet flag and
		// notification id, and the value 3000; no reference to it is kept here.
		new DownloadWorker(this,
				task, extraBundle,
				new DownloadCallback(this, quiet, notificationId),
				3000);
	}

	/**
	 * Both branches compute progress as current / total * 100 in float: 512 of 2048 gives 25,
	 * while the initial 0 of 0 gives NaN, which the int cast turns into 0, and the percentage is
	 * appended to the text only when total is positive.
	 */
	final void showProgressNotification(DownloadTask entity,
			int notificationId, long current, long total) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The builder and its empty content intent are created once per service instance;
			// later calls only update the content.
			if (notificationBuilder == null) {
				notificationBuilder = new Notification.Builder(
						getApplicationContext())
						.setSmallIcon(
								android.R.drawable.stat_sys_download)
						.setWhen(System.currentTimeMillis())
						.setDefaults(Notification.DEFAULT_LIGHTS)
						.setOngoing(true);

				Intent tempIntent = new Intent();
				PendingIntent contentIntent = PendingIntent.getActivity(
						getApplicationContext(), notificationId,
						tempIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				notificationBuilder.setContentIntent(contentIntent);
			}

			String title = entity.title;
			int progress = (int) ((float) current / total * 100);
			String notificationString = strings[20];
			if (total > 0) {
				notificationString = notificationString + progress
						+ "";
			}

			// With a custom layout the icon is set once and the title, percent text and bar (max
			// 100) are refreshed; without one the standard title and text are used.
			if (layoutId != null && layoutId > 0) {
				if (remoteViews == null) {
					remoteViews = new RemoteViews(
							getPackageName(), layoutId);
					remoteViews.setImageViewResource(iconViewId, Constants.notificationIconId);
				}
				remoteViews.setTextViewText(titleViewId,
						title);

				remoteViews.setTextViewText(
						percentViewId, progress + "");
				remoteViews.setProgressBar(progressViewId,
						100, progress, false);

				notificationBuilder.setContent(remoteViews);
			} else {
				Intent tempIntent = new Intent();

				PendingIntent contentIntent = PendingIntent
						.getActivity(getApplicationContext(),
								notificationId, tempIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

				notificationBuilder
						.setContentTitle(title)
						.setContentText(notificationString)
						.setContentIntent(contentIntent);
			}
			// Notifying again with the same id replaces the previous progress notification instead
			// of adding a new one.
			Notification notification = notificationBuilder.getNotification();
			notificationManager.notify(notificationId, notification);
		} else {
			// Before Honeycomb a raw Notification is filled field by field and reused in the same
			// way as the builder above.
			if (notification == null) {
				notification = new Notification();
				notification.icon = android.R.drawable.stat_sys_download;
				notification.when = System.currentTimeMillis();
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				notification.defaults = Notification.DEFAULT_LIGHTS;

				Intent tempIntent = new Intent();

				PendingIntent contentIntent = PendingIntent.getActivity(
						getApplicationContext(), notificationId,
						tempIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.contentIntent = contentIntent;
			}

			String title = entity.title;
			int progress = (int) ((float) current / total * 100);
			String notificationString = strings[20];
			if (total > 0) {
				notificationString = notificationString + progress
						+ "";
			}

			if (layoutId != null && layoutId > 0) {
				if (remoteViews == null) {
					remoteViews = new RemoteViews(
							getPackageName(), layoutId);
					remoteViews.setImageViewResource(iconViewId, Constants.notificationIconId);
				}
				remoteViews.setTextViewText(titleViewId,
						title);

				remoteViews.setTextViewText(
						percentViewId, progress + "");
				remoteViews.setProgressBar(progressViewId,
						100, progress, false);

				notification.contentView = remoteViews;
			} else {
				Intent tempIntent = new Intent();
				PendingIntent contentIntent = PendingIntent
						.getActivity(getApplicationContext(),
								notificationId, tempIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationHelper.setLatestEventInfoCompat(notification,
					this, title, notificationString,
					contentIntent);
			}
			if (notification != null) {
				notificationManager.notify(notificationId, notification);
			}
		}
	}

	/**
	 * skipDownload is false when the download's result should be offered to the user and true when
	 * the app turned out to be installed already.
	 */
	final void showTaskNotification(DownloadTask task, boolean skipDownload) {
		boolean isShortcut = task.isShortcut();
		boolean autoInstalledThroughDownloadService = false;
		Intent intent = null;
		// A package task that still needs installing gets an intent to PushReceiver carrying the
		// task, with displayType chosen by the shortcut flag; every other case gets its intent
		// from CryptoUtils.
		if (task.isPackageTask() && !skipDownload) {
			autoInstalledThroughDownloadService = true;
			intent = new Intent();
			intent.putExtra(strings[1], task);
			intent.setClass(getApplicationContext(),
					PushReceiver.class);
			intent.setAction(strings[9]);
			if (task.isShortcut()) {
				task.displayType = strings[11];
			} else {
				task.displayType = strings[10];
			}
		} else {
			intent = CryptoUtils.buildNotificationIntent(getApplicationContext(),
					task, false);
		}

		// If the helper returns no notification, nothing is shown and only an error is logged.
		int finishedTaskId = NotificationHelper.getNotificationId(task, 0);
		Notification finishedNotification = NotificationHelper.buildNotification(
				getApplicationContext(), finishedTaskId,
				intent, task, isShortcut,
				autoInstalledThroughDownloadService);

		if (finishedNotification != null) {
			notificationManager.notify(finishedTaskId,
					finishedNotification);
		} else {
			Logger.error();
		}
	}

	/**
	 * Silent tasks go straight to CryptoUtils; otherwise only package or file tasks with a
	 * non-empty path lead to a notification or install.
	 */
	void onDownloadCompleted(DownloadTask task) {
		if (task.isSilent()) {
			CryptoUtils.handleDownloadedTask(getApplicationContext(), task);
			return;
		}
		// Any other task type gets an empty path and ends in the debug branch at the bottom.
		String filePath = task.isPackageTask() ? ((PackageDownloadTask) task).filePath
				: task.isFileTask() ? ((FileDownloadTask) task).filePath : "";
		if (task.isPackageTask() && !TextUtils.isEmpty(filePath)) {
			PackageDownloadTask packageTask = (PackageDownloadTask) task;
			String extraInfo;
			if (packageTask.hasExtraInfo) {
				extraInfo = packageTask.extraInfo;
			} else {
				extraInfo = strings[7];
			}
			PackageInfo info = null;
			try {
				// Reading the archive can fail; the exception is logged and the package name then
				// comes from the task.
				info = getPackageManager().getPackageArchiveInfo(filePath, 16384);
			} catch (Exception e) {
				Logger.logException();
			}
			String packageName = info != null ? info.packageName : "";
			// Fall back to the package name carried by the task
			if (TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(packageTask.packageName)) {
				packageName = packageTask.packageName;
			}
			// The install record is written before the installed check, so it is stored even when
			// no notification or install follows.
			InstallRecorder.record(this, task, packageName, extraInfo);
			// When the checked app is missing, notification and automatic install are independent
			// flags and both may run; when it is present, only the notification with skipDownload
			// true is shown.
			if (!AppStateHelper.isAppInstalled(packageTask.checkPackageName,
					packageTask.checkVersion, getApplicationContext())) {
				if (packageTask.showNotification) {
					showTaskNotification(task, false);
				}
				if (packageTask.autoInstall) {
					CryptoUtils.installPackage(getApplicationContext(), filePath);
				}
				if (!packageTask.showNotification && !packageTask.autoInstall) {
					Logger.debug();
				}
				return;
			}
			showTaskNotification(task, true);
		} else {
			if (task.isFileTask() && !TextUtils.isEmpty(filePath)) {
				showTaskNotification(task, false);
				return;
			}
			new StringBuilder(strings[8]).append(filePath);
			Logger.debug();
		}
	}

	/**
	 * Code 0 and any code other than 1, 2 or 3 produce no notification, and silent tasks never get
	 * one.
	 */
	void onDownloadFailed(int notificationId, DownloadTask task, int errorCode) {
		if (errorCode == 0) {
			return;
		}
		if (!task.isSilent()) {
			int flags = Notification.FLAG_INSISTENT;
			String text;
			// Codes 2 and 3 use the insistent flag, while code 1 uses the ongoing flag.
			if (2 == errorCode) {
				text = strings[3];
			} else if (3 == errorCode) {
				text = strings[2];
			} else {
				if (1 != errorCode) {
					return;
				}
				text = strings[4];
				flags = Notification.FLAG_ONGOING_EVENT;
			}
			String title = task.title;
			Intent intent = new Intent();
			// Tapping the notification restarts the download when it can be retried
			if (DownloadWorker.isFinalState(errorCode)) {
				intent.setClass(getApplicationContext(), DownloadService.class);
				task.downloadState = -1;
				intent.putExtra(strings[1], task);
			}
			// When the state is not final the intent has no target class, so tapping does not
			// restart this service.
			PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			Notification failedNotification;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				failedNotification = new Notification.Builder(getApplicationContext())
						.setContentTitle(title).setContentText(text).setContentIntent(pendingIntent)
						.setWhen(System.currentTimeMillis())
						.setSmallIcon(android.R.drawable.stat_sys_download_done).getNotification();
				// Set after building so the chosen flag replaces whatever flags the builder
				// produced.
				failedNotification.flags = flags;
			} else {
				failedNotification = new Notification();
				failedNotification.icon = android.R.drawable.stat_sys_download_done;
				failedNotification.when = System.currentTimeMillis();
				failedNotification.flags = flags;
				NotificationHelper.setLatestEventInfoCompat(failedNotification,
						getApplicationContext(), title, text, pendingIntent);
			}
			notificationManager.notify(notificationId, failedNotification);
		}
	}

	static final String[] strings;
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "" };
		String[] ss = new String[encoded.length];

		// Decode the obfuscated string table
		for (int s = 0; s < encoded.length; s++) {
			// Each character is XORed with a mask that cycles by position modulo 5, and the result
			// is interned.
			char[] chars = encoded[s].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 5) {
				case 0:
					mask = 80;
					break;
				case 1:
					mask = 59;
					break;
				case 2:
					mask = 52;
					break;
				case 3:
					mask = 108;
					break;
				default:
					mask = 102;
					break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			ss[s] = new String(chars).intern();
		}

		strings = ss;
		// Created in the same static block, so the queue exists before any instance or static
		// method touches it.
		pendingTasks = new ConcurrentLinkedQueue<DownloadTask>();
	}

	/**
	 * ConcurrentLinkedQueue.size walks the whole queue, and under concurrent changes the count is
	 * only a snapshot.
	 */
	public static boolean hasPendingTasks() {
		boolean flag = false;
		if (pendingTasks.size() > 0) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Start the queued tasks that are ready and keep the others queued
	 */
	public static void dispatchPending(Context context) {
		int size = pendingTasks.size();
		new StringBuilder(strings[5]).append(size);
		Logger.debug();
		
		// Tasks that are not ready are held aside and re-offered only after the loop; offering
		// them inside the loop would let poll return them again and never end.
		ArrayList<DownloadTask> pending = new ArrayList<DownloadTask>();
		DownloadTask task;
		// Polling drains the queue, so each task present is checked once and a ready task leaves
		// the queue when its download starts.
		while ((task = pendingTasks.poll()) != null) {
			if (task.readyToDispatch) {
				new StringBuilder(strings[6]).append(task.messageId);
				Logger.debug();
				ServiceInterface.startDownload(context, task);
			} else {
				Logger.verbose();
				pending.add(task);
			}
		}
		
		// Re-queued tasks go to the tail, behind any task offered by another thread during the
		// drain.
		for (DownloadTask downloadTask : pending) {
			pendingTasks.offer(downloadTask);
		}
	}
}
