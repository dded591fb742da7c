/*
 * Background service that posts reminder notifications. Each start replaces the MessageThread,
 * which wakes every second and calls `checkAndSetDesc`. That call fills the static `noti_title`
 * and `noti_desc`, and the thread posts a notification whenever the text is non-empty. Texts and
 * switches come from the SharedPreferences file PREFS_NAME, where the string "null" marks an
 * absent value. `checkNeedShow` allows one showing at hour 9 and one at hour 19 per day, recording
 * each in lastSaveTime9 or lastSaveTime19. `checkAndClearData` resets those records when the
 * stored date is not today.
 */
package org.cocos2dx.lua;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.calrevel.adleaguehk.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationService extends Service {

	/**
	 * MyBroadcastReceiver sets this action on the start intent. `onStartCommand` does not read it.
	 */
	public static final String NOTI = "wcNOTI";
	public static final String PREFS_NAME = "SILENAME";

	/**
	 * These are keys for a custom title and for texts at hour 9 and hour 19. When a key is absent,
	 * `getData` yields "null" and the built-in text stays.
	 */
	public static final String key_title = "key_title";
	public static final String key_desc9 = "key_desc9";
	public static final String key_desc19 = "key_desc19";

	/**
	 * A stored value of exactly "notOpen" turns that hour off. Absence or any other value leaves
	 * it on.
	 */
	public static final String openTime9 = "openTime9";
	public static final String openTime19 = "openTime19";
	
	/**
	 * Each holds the millisecond timestamp, as a string, of that slot's showing today, or "null"
	 * once it has been reset.
	 */
	public static final String lastSaveTime9 = "lastSaveTime9";
	public static final String lastSaveTime19 = "lastSaveTime19";

	/**
	 * Written by `checkAndSetDesc` and read by the thread. An empty `noti_desc` means nothing is
	 * posted on that tick.
	 */
	public static String noti_title = "";
	public static String noti_desc = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// 新消息通知栏
	private Notification messageNotification = null;
	private NotificationManager messageNotificationManager = null;
	/**
	 * This value is incremented after each post, so every notification gets its own ID and earlier
	 * ones stay in the status bar.
	 */
	private int messageNotificationID = 1000;
	private Intent messageIntent = null; // 当点击消息时跳转的界面（Intent）
	private PendingIntent messagePendingIntent = null;

	/** 信息提示线程. 每隔1000毫秒检查一次 */
	private MessageThread messageThread = null;

	/**
	 * Every call stops the previous MessageThread and starts a new one. The broadcast receiver checks
	 * whether the service is running before starting it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {

		messageNotification = new Notification();

		messageNotification.icon = R.drawable.icon; // 通知栏图标
		messageNotification.tickerText = noti_title; // 提示信息

		// 通知的默认参数 DEFAULT_SOUND, DEFAULT_VIBRATE, DEFAULT_LIGHTS. 如果要全部采用默认值,
		// 用 DEFAULT_ALL.
		messageNotification.defaults = Notification.DEFAULT_SOUND;

		messageNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// 点击消息时，将要转向的Activity
		messageIntent = new Intent(this, AppActivity.class);
		// 设置PendingIntent
		messagePendingIntent = PendingIntent.getActivity(this, 0, messageIntent, 0);

		// 启动消息提示线程
		if (messageThread != null) messageThread.isRunning = false;
		// The old thread only sees its flag after its current sleep, so it may still run one more
		// tick while the new thread starts.
		messageThread = new MessageThread();
		messageThread.isRunning = true;
		messageThread.start();

		return super.onStartCommand(intent, flags, startId);

	}

	/**
	 * 提示信息线程
	 */
	class MessageThread extends Thread {
		/**
		 * The field is volatile so that a false written from the service's thread is seen by the
		 * loop.
		 */
		public volatile boolean isRunning = true;

		public void run() {

			while (isRunning) {
				try {
					// Sleeping first means the first check happens one second after start.
					Thread.sleep(1000);

					checkAndSetDesc();
					
					// `checkNeedShow` passes at most once per slot per day, so on nearly every
					// tick the text is blanked and the loop skips posting.
					if (noti_desc == null || "".equals(noti_desc)) {
						continue;
					} else {

						// 有消息
						// 设置通知的事件消息
						CharSequence contentTitle = noti_title; // 通知栏标题
						CharSequence contentText = noti_desc; // 通知栏内容

						messageNotification.setLatestEventInfo(
								getApplicationContext(), contentTitle, contentText,
								messagePendingIntent); // 设置该通知的事件消息
						messageNotificationManager.notify(messageNotificationID,
								messageNotification); // 把Notification传递给NotificationManager

						// 增加通知ID
						messageNotificationID++;

					}

				} catch (InterruptedException e) {

					// An interrupt does not stop the loop. Only `isRunning` going false ends it.
					e.printStackTrace();

				}

			}

		}
	}

	@Override
	public void onDestroy() {
		Log.i("wc", "Notification onDestroy");
		// Clearing the flag lets the thread leave its loop after its current sleep.
		if (messageThread != null) messageThread.isRunning = false;
		super.onDestroy();
	}

	

	public void checkAndSetDesc() {
		
		
		noti_title="新消息來啦";
		noti_desc = "設定自動挖礦了嗎？我們自動練功等你哦！我的世界就靠你了！";
		
		long nowTimeStamp = System.currentTimeMillis();
		// The hour comes from the "HH" field of the formatted time, for example "09" parses to 9.
		int nowHour = Integer.parseInt(getHour(nowTimeStamp));
		
		if(nowHour == 19){
			noti_desc = "忙了一天辛苦了，夥伴們提升了不少等級，快上來幫大家覺醒一下！";
		}
		
		// A stored title replaces the default at every hour. Stored texts only apply in their own
		// hour.
		if(!getData(key_title).equals("null")){
			noti_title = getData(key_title);
			
		}
		
		if(!getData(key_desc9).equals("null") && nowHour == 9){
			noti_desc = getData(key_desc9);
			
		}
		
		if(!getData(key_desc19).equals("null") && nowHour == 19){
			noti_desc = getData(key_desc19);
			
		}
		
		// This call runs last and has side effects: when it passes, it records today's showing.
		// Otherwise the title and text are blanked.
		if(!checkNeedShow()){
			noti_title="";
			noti_desc = "";
		}
		
	}

	/**
	 * 保存数据
	 */
	public void saveData(String key, String need) {

		SharedPreferences share = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = share.edit();
		edit.putString(key, need);

		// `commit` writes synchronously, so the next `getData` on this thread sees the value.
		edit.commit();
	}

	/**
	 * 读取数据
	 * 
	 * @return
	 */
	public String getData(String key) {
		SharedPreferences share = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// "null" is the marker for an absent value that every caller compares against.
		return share.getString(key, "null");
	}

	/**
	 * 返回年月日时
	 * 
	 * 格式如
	 * 
	 * @return yyyy-MM-dd-HH
	 */
	public String getTimeString(long timeStamp) {

		String dataFormat = "yyyy-MM-dd-HH"; // 时间类型
		// 如果时间戳为0，返回空
		if (timeStamp == 0)
			return "";
		// The pattern follows the device's default time zone, so both the hour and the day are
		// local time.
		SimpleDateFormat format = new SimpleDateFormat(dataFormat); // 时间类型
		return format.format(new Date(timeStamp));

	}

	/**
	 * 获得小时 24小时
	 * 
	 * @return 如12
	 */
	public String getHour(long timeStamp) {
		// 年月日时
		String timeString = getTimeString(timeStamp);
		// 年月日时
		String[] parts = timeString.split("-");
		// Splitting "yyyy-MM-dd-HH" on "-" gives four parts, and index 3 is the two-digit hour.
		return parts[3];
	}

	/**
	 * 年月日
	 * 
	 * @return 如20261215
	 */
	public String getDay(long timeStamp) {

		String timeString = getTimeString(timeStamp);
		// 年月日时
		String[] parts = timeString.split("-");
		// Joining year, month and day gives eight digits of the form yyyyMMdd, which fits in an
		// int for `checkAndClearData`.
		return parts[0] + parts[1] + parts[2];
	}

	/**
	 * 是否显示
	 * 
	 * @return
	 */
	public boolean checkNeedShow() {

		boolean is_need = false;

		// Stale records from an earlier day are cleared first, so they cannot block today's
		// showing.
		checkAndClearData();

		long nowTimeStamp = System.currentTimeMillis();
		int nowHour = Integer.parseInt(getHour(nowTimeStamp));

		//检查早上九点钟
		boolean openNotiTime9 = ! getData(openTime9).equals("notOpen");

		// The hour 19 branch is only tried when this test fails. Since the hour cannot be both 9
		// and 19, at most one slot is recorded per call.
		if (openNotiTime9 && nowHour == 9 && (getData(lastSaveTime9).equals("null"))) {
			// 早9点的提醒没有被关闭
			// 并且此刻时间是9点
			// 并且今天还没有显示过
			is_need = true;

			// 保存当天 已显示
			saveData(lastSaveTime9, String.valueOf(nowTimeStamp));

		} else {
			//检查晚上十九点钟
			boolean openNotiTime19 = ! getData(openTime19).equals("notOpen");

			if (openNotiTime19 && nowHour == 19
					&& (getData(lastSaveTime19).equals("null"))) {
				is_need = true;

				// 保存当天 已显示
				saveData(lastSaveTime19, String.valueOf(nowTimeStamp));
			}
		}

		return is_need;

	}

	public void checkAndClearData() {

		long time_now = System.currentTimeMillis();
		// The whole date is compared, as yyyyMMdd.
		int day_now = Integer.parseInt(getDay(time_now));

		String str_lastSaveTime9 = getData(lastSaveTime9);
		
		if(!str_lastSaveTime9.equals("null")){
			
			// The stored value is the millisecond string written by `checkNeedShow`.
			long time_lastSaveTime9 = Long.parseLong(str_lastSaveTime9);
			int day_lastSaveTime9 = Integer.parseInt(getDay(time_lastSaveTime9));
			
			// Any date other than today resets the slot, whether earlier or later.
			if(day_now !=day_lastSaveTime9 ){
				
				//已经不是同一天了
				saveData(lastSaveTime9, "null");
				
			}
		}
		
		String str_lastSaveTime19 = getData(lastSaveTime19);

		if(!str_lastSaveTime19.equals("null")){
			
			long time_lastSaveTime19 = Long.parseLong(str_lastSaveTime19);
			int day_lastSaveTime19 = Integer.parseInt(getDay(time_lastSaveTime19));
			
			if(day_now !=day_lastSaveTime19 ){
				
				//已经不是同一天了
				saveData(lastSaveTime19, "null");
				
			}
		}
		
		
	}

	
}
