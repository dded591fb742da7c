/*
 * Checks MyBroadcastReceiver's boot handling. Boot completion starts NotificationService with
 * action wcNOTI only while the activity manager does not list that service as running, and other
 * actions start nothing.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyBroadcastReceiverTest {

	@Test
	public void bootStartsServiceUnlessRunning() {
		Application app = RuntimeEnvironment.getApplication();
		// Called directly, so no registration is involved; a screen-on action must start nothing.
		new MyBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
		assertNull(shadowOf(app).getNextStartedService());
		// Sent as a real broadcast, so it reaches the receiver through its registration; idle
		// delivers it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppStart.idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("wcNOTI", started.getAction());
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());

		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, NotificationService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppStart.idle();
		// getNextStartedService removes what it returns, so null means no new start.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
