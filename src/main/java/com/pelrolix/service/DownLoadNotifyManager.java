/*
 * Shows and updates one status-bar notification per download, keyed by url. waitLoad must come
 * first: it gives out a notification id and caches a holder. startLoad and loadProgress then
 * rewrite that same notification in place. cancelLoad, loadError or loadEnd finish it and drop the
 * cache entry, so any later call for that url does nothing. Each tap action is a PendingIntent
 * that carries the url, uses the notification id as its request code and, in every case but the
 * install prompt, goes to LoadService with a load_flag.
 */
package com.pelrolix.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorletec.phone.launcher.theme.a1371463536140.R;

import java.io.File;
import java.util.HashMap;

public class DownLoadNotifyManager {
	/**
	 * Maps a url to its notification. An entry lives from waitLoad until cancelLoad, loadError or
	 * loadEnd removes it.
	 */
	private final HashMap<String, NotificationHolder> notificationCache = new HashMap<String, NotificationHolder>();
	/**
	 * The next notification id, also used as the PendingIntent request code. Only waitLoad
	 * increments it, and it starts at 1.
	 */
	private int nextId = 1;
	private Context context;
	private NotificationManager notificationManager;
	/**
	 * Bound to the main looper, so the delayed cancel runnables run on the main thread whatever
	 * thread the caller is on.
	 */
	private Handler handler;
	// 通知现实结束后无动作的话延迟多久取消显示
	private int cancelNotifyDelay = 60000;

	// 字符串资源缓存
	private String startLoad, loading, loadError, loadCancel, loadEnd, loadWait;
	private String clickToCancel, clickToInstall;

	public DownLoadNotifyManager(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		handler = new Handler(Looper.getMainLooper());

		// The strings are read once here, so text shown later keeps the locale that was active
		// when this manager was built.
		Resources re = context.getResources();
		startLoad = re.getString(R.string.start_load);
		loading = re.getString(R.string.loading);
		loadError = re.getString(R.string.load_error);
		loadCancel = re.getString(R.string.cancel_load);
		loadEnd = re.getString(R.string.load_end);
		loadWait = re.getString(R.string.load_wait);
		clickToCancel = re.getString(R.string.click_to_cancel_download);
		clickToInstall = re.getString(R.string.click_to_install);
	}

	/**
	 * A second waitLoad for the same url posts a new notification under a new id and replaces the
	 * cache entry. The first notification stays ongoing, and no holder is left to update it.
	 */
	public void waitLoad(String url, String description) {
		Notification notification = new Notification();
		notification.when = System.currentTimeMillis();
		notification.icon = R.drawable.stat_waiting;
		// Marked ongoing so the user cannot swipe it away while the download is queued.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		Intent intent = new Intent();
		intent.setClass(context, LoadService.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putInt("load_flag", LoadManager.FLAG_CANCEL_LOAD);
		intent.putExtras(bundle);
		// Example: the first call uses 1 both for notify and as the request code, and afterwards
		// nextId is 2.
		final int notificationID = nextId;
		// request code per notification so each one keeps its own url
		PendingIntent pendingIntent = PendingIntent.getService(context, notificationID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, description, loadWait + "," + clickToCancel, pendingIntent);
		notificationManager.notify(notificationID, notification);
		NotificationHolder holder = new NotificationHolder(notificationID, notification, description);
		notificationCache.put(url, holder);
		nextId++;
	}

	/**
	 * Changes the icon and text of the cached Notification object in place. Calling notify with
	 * the same id replaces the notice on screen instead of adding a second one.
	 */
	public void startLoad(String url) {
		NotificationHolder holder = notificationCache.get(url);
		if (holder != null) {
			Notification notification = holder.notify;
			String description = holder.description;
			notification.icon = R.drawable.stat_download;
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			Intent intent = new Intent();
			intent.setClass(context, LoadService.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putInt("load_flag", LoadManager.FLAG_CANCEL_LOAD);
			intent.putExtras(bundle);
			// The same request code with FLAG_UPDATE_CURRENT reuses the existing PendingIntent and
			// refreshes its extras.
			PendingIntent pendingIntent = PendingIntent.getService(context, holder.id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, description, startLoad + "," + clickToCancel, pendingIntent);
			notificationManager.notify(holder.id, notification);
		}
	}

	public void cancelLoad(String url) {
		// The holder is removed first, so later progress or end calls for this url are ignored.
		NotificationHolder holder = notificationCache.remove(url);
		if (holder != null) {
			final Notification notification = holder.notify;
			String description = holder.description;
			final int id = holder.id;
			// Auto-cancel takes the place of ongoing, so the notice is cleared when the user taps
			// it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.icon = R.drawable.stat_error;
			notification.when = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setClass(context, LoadService.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			// FLAG_CANCEL_NOTIFY takes the place of FLAG_CANCEL_LOAD, so a tap now asks
			// LoadService to clear the notice instead of stopping a download.
			bundle.putInt("load_flag", LoadManager.FLAG_CANCEL_NOTIFY);
			intent.putExtras(bundle);
			PendingIntent pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, description, loadCancel, pendingIntent);
			// The notify is posted to the main looper, while the other finishing methods call
			// notify on the caller's thread. The delayed cancel is queued on the same looper after
			// it, so it runs after this notify.
			handler.post(new Runnable() {

				@Override
				public void run() {
					notificationManager.notify(id, notification);

				}
			});
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					notificationManager.cancel(id);
				}
			}, cancelNotifyDelay);
		}

	}

	/**
	 * 
	 * @param url
	 * @param progress
	 *            进度
	 */
	public void loadProgress(String url, int progress) {
		// Example: with progress 42 the text becomes loading + " 42%," + clickToCancel. The value
		// is not clamped, so numbers outside 0 to 100 are shown as they are.
		NotificationHolder holder = notificationCache.get(url);
		if (holder != null) {
			Notification notification = holder.notify;
			String description = holder.description;
			notification.icon = R.drawable.stat_download;
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			Intent intent = new Intent();
			intent.setClass(context, LoadService.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putInt("load_flag", LoadManager.FLAG_CANCEL_LOAD);
			intent.putExtras(bundle);
			PendingIntent pendingIntent = PendingIntent.getService(context, holder.id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, description, loading + " " + progress + "%," + clickToCancel,
					pendingIntent);
			notificationManager.notify(holder.id, notification);
		}
	}

	public void loadError(String url, String errorDescription) {
		NotificationHolder holder = notificationCache.remove(url);
		if (holder != null) {
			Notification notify = holder.notify;
			String description = holder.description;
			final int id = holder.id;
			notify.icon = R.drawable.stat_error;
			notify.flags = Notification.FLAG_AUTO_CANCEL;
			notify.when = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setClass(context, LoadService.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putInt("load_flag", LoadManager.FLAG_CANCEL_NOTIFY);
			intent.putExtras(bundle);
			PendingIntent pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notify.setLatestEventInfo(context, description, loadError, pendingIntent);
			notificationManager.notify(id, notify);
			// Removes the notice cancelNotifyDelay milliseconds later (60 seconds by default)
			// unless the user has already tapped it.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					notificationManager.cancel(id);
				}
			}, cancelNotifyDelay);
		}

	}

	/**
	 * 下载结束显示的通知
	 * 
	 * @param url
	 *            请求地址
	 * @param result
	 *            下载结果
	 * @param contentType
	 *            内容类型 帮助决定如何处理下载的数据
	 */
	public void loadEnd(String url, Object result, int contentType) {
		NotificationHolder holder = notificationCache.remove(url);
		if (holder != null) {
			Notification notify = holder.notify;
			String description = holder.description;
			final int id = holder.id;
			notify.icon = R.drawable.stat_download_complete;
			notify.flags = Notification.FLAG_AUTO_CANCEL;
			notify.when = System.currentTimeMillis();
			// Only this branch builds an activity intent. FLAG_CANCEL_CURRENT drops any matching
			// PendingIntent that already exists and builds a new one.
			if (result instanceof File && contentType == LoadTask.DEFAULT_CALLBACK_APK_TYPE) {
				// A File result of type 17 gets the install prompt.
				File file = (File) result;
				Intent intent = new Intent();
				// NEW_TASK is needed because the activity is started from a context that is not an
				// activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				notify.setLatestEventInfo(context, description, loadEnd + "," + clickToInstall, pendingIntent);
				// No delayed cancel is queued here, so the install prompt stays until the user
				// taps it or clears it.
				notificationManager.notify(holder.id, notify);
			} else {
				// Any other result gives a plain finished notice that is removed after
				// cancelNotifyDelay.
				Intent intent = new Intent();
				intent.setClass(context, LoadService.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				bundle.putInt("load_flag", LoadManager.FLAG_CANCEL_NOTIFY);
				intent.putExtras(bundle);
				PendingIntent pendingIntent = PendingIntent.getService(context, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				notify.setLatestEventInfo(context, description, loadEnd, pendingIntent);
				notificationManager.notify(holder.id, notify);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						notificationManager.cancel(id);
					}
				}, cancelNotifyDelay);
			}
		}
	}

	/**
	 * 通知缓存项
	 */
	private static class NotificationHolder {
		/**
		 * Boxed Integer that is unboxed when it is passed to notify, cancel and the PendingIntent
		 * factories.
		 */
		Integer id;
		Notification notify;
		String description;

		public NotificationHolder(Integer id, Notification notify, String description) {
			super();
			this.id = id;
			this.notify = notify;
			this.description = description;
		}
	}
}
