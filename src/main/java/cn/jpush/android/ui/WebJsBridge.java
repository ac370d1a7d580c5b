/*
 * Carries the activity and notification callback for the native bridge that RichPushView adds to a
 * page loaded from a file URL.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.content.Context;

import cn.jpush.android.data.NotificationCallback;

import java.lang.ref.WeakReference;

public final class WebJsBridge {

	private final WeakReference activityRef;
	private final NotificationCallback message;

	public WebJsBridge(Context context, NotificationCallback message) {
		// The cast throws ClassCastException unless the context is an Activity.
		this.activityRef = new WeakReference((Activity) context);
		this.message = message;
	}
}
