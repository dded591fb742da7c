/*
 * Shared helpers for the Robolectric tests, plus a start test that boots the app with
 * PlayBillingService and prints the log and any toast. installPlay must come before launch,
 * because billing setup begins while the activity is created. The waits spin the main looper,
 * because billing listeners arrive as posts to it, some from worker threads.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayBillingService;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would, with the Play Store's billing stand-in installed: `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Sends the app's log to standard output so the run can be read.
		ShadowLog.stream = System.out;
		installPlay(new PlayBillingService());
		launch();
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** Registers a billing service as the installed Play Store's, for the billing bind intent. */
	static void installPlay(IInAppBillingService.Stub service) {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Makes queryIntentServices non-empty, which is the first check startSetup makes.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, new ResolveInfo());
		// bindService then hands over this binder, which asInterface finds through
		// queryLocalInterface.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), service);
	}

	/** Launches AppActivity and runs the main looper until billing setup, and the query after it, are done. */
	static AppActivity launch() throws Exception {
		AppActivity act = Robolectric.buildActivity(AppActivity.class).setup().get();
		// When setup failed no query follows, so only setup is waited for.
		loopUntil(() -> logged("Setup finished.") && (!act.google.iap_is_ok || logged("Query inventory finished.")));
		return act;
	}

	static boolean logged(String msg) {
		return ShadowLog.getLogsForTag("wc").stream().anyMatch(l -> l.msg.equals(msg));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for background work that posts back. */
	static void loopUntil(BooleanSupplier done) throws Exception {
		// Gives up after 1000 rounds of about 10 ms each, roughly ten seconds.
		for (int i = 0; !done.getAsBoolean(); i++) {
			if (i == 1000) {
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(10);
		}
	}
}
