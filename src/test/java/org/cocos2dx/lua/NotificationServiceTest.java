/*
 * Sets the clock to fixed times, runs NotificationService's check and reads the static noti_title
 * and noti_desc it leaves. Each of the 9 and 19 o'clock texts comes once per day, and other hours
 * leave both fields empty. Values saved through AppActivity.saveNotiData replace the texts or
 * switch an hour off. The last test waits for the notification posted by the started service.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	static final String TITLE = "新消息來啦";
	static final String DESC9 = "設定自動挖礦了嗎？我們自動練功等你哦！我的世界就靠你了！";

	/**
	 * JUnit makes a new instance per test, so each test gets a freshly created service.
	 */
	NotificationService service = Robolectric.buildService(NotificationService.class).create().get();

	// Sets Robolectric's clock to 2026-03-day hour:30 UTC.
	static void at(int day, int hour) {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Calendar c = Calendar.getInstance();
		// Calendar months count from 0, so 2 is March.
		c.set(2026, 2, day, hour, 30, 0);
		SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
	}

	String tick(int day, int hour) {
		at(day, hour);
		service.checkAndSetDesc();
		return NotificationService.noti_title + "/" + NotificationService.noti_desc;
	}

	@Test
	public void nineOClockFiresOncePerDay() {
		assertEquals(TITLE + "/" + DESC9, tick(2, 9));
		// Same day and hour again: already sent, so nothing is set.
		assertEquals("/", tick(2, 9));
		assertEquals(TITLE + "/" + DESC9, tick(3, 9));
	}

	@Test
	public void eveningTextGameSettingsAndSwitches() {
		assertEquals(TITLE + "/忙了一天辛苦了，夥伴們提升了不少等級，快上來幫大家覺醒一下！", tick(2, 19));
		assertEquals("/", tick(2, 12));
		// saveNotiData goes through AppActivity.instance, which exists only after an activity is
		// created.
		Robolectric.buildActivity(AppActivity.class).setup();
		AppActivity.saveNotiData(NotificationService.key_title, "T");
		AppActivity.saveNotiData(NotificationService.key_desc9, "D9");
		AppActivity.saveNotiData(NotificationService.key_desc19, "D19");
		assertEquals("T/D9", tick(3, 9));
		assertEquals("T/D19", tick(3, 19));
		// notOpen turns that hour's notification off.
		AppActivity.saveNotiData(NotificationService.openTime9, "notOpen");
		AppActivity.saveNotiData(NotificationService.openTime19, "notOpen");
		assertEquals("/", tick(4, 9));
		assertEquals("/", tick(4, 19));
	}

	@Test
	public void startedServicePostsNotificationThatOpensApp() throws Exception {
		at(5, 9);
		service.onStartCommand(new Intent(NotificationService.NOTI), 0, 1);
		ShadowNotificationManager nm = shadowOf((NotificationManager) service.getSystemService(NotificationService.NOTIFICATION_SERVICE));
		AppStart.loopUntil(() -> nm.size() > 0);
		// The service's threads keep running after the notification, so each is stopped through
		// isRunning and an interrupt, then joined before the test ends.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof NotificationService.MessageThread) {
				((NotificationService.MessageThread) t).isRunning = false;
				t.interrupt();
				t.join();
			}
		}
		Notification n = nm.getAllNotifications().get(0);
		assertEquals(TITLE, shadowOf(n).getContentTitle());
		assertEquals(DESC9, shadowOf(n).getContentText());
		// Tapping the notification opens AppActivity.
		assertEquals(AppActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
