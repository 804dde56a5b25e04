/*
 * Sets up the emulated device that the other tests start the activity on, and reads back what the
 * engine was given. play configures storage, GL and, optionally, a billing binder. start and
 * startPlayed launch the activity and wait until its GL view exists. surfaceCreated makes the
 * engine ready, and waitFor polls while running main-looper work.
 */
package com.dorronor.watercolorpencillite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays a phone with OpenGL ES 2, storage mounted and, when given, a Play billing service. */
class Phone {
	static void play(IInAppBillingService.Stub billing) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		// Without a binder no service answers the Play bind intent, so IabHelper.startSetup
		// reports code 3.
		if (billing == null) return;
		ResolveInfo play = new ResolveInfo();
		play.serviceInfo = new ServiceInfo();
		play.serviceInfo.packageName = "com.android.vending";
		play.serviceInfo.name = "InAppBillingService";
		// Registered for exactly the intent that startSetup queries, package included, so its
		// lookup finds a service.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), play);
		// Binding to that component hands back the given binder, which IabHelper turns into its
		// service interface.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(play.serviceInfo.packageName, play.serviceInfo.name), billing);
	}

	/** Plays a phone with Play, starts the launcher activity and waits for its timer's onInitVF. */
	static ActivityController<WaterColorPencilLite> start() {
		play(new BillingServiceStandIn());
		return startPlayed();
	}

	static ActivityController<WaterColorPencilLite> startPlayed() {
		// setup runs the activity through create, start and resume, but the GL view is added
		// later, so it is polled for.
		ActivityController<WaterColorPencilLite> controller = Robolectric.buildActivity(WaterColorPencilLite.class).setup();
		waitFor(() -> glView(controller.get()) != null);
		return controller;
	}

	static GLSurfaceView glView(WaterColorPencilLite activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The GL view is the first child of the content view's first child; this returns null
		// until that layout is in place.
		if (content.getChildAt(0) instanceof ViewGroup && ((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof GLSurfaceView)
			return (GLSurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		return null;
	}

	/** Calls the renderer's onSurfaceCreated on the GL thread, as that thread does. */
	static void surfaceCreated(WaterColorPencilLite activity) {
		GLSurfaceView view = glView(activity);
		// The renderer is private to GLSurfaceView, so reflection fetches it in order to call it
		// as the GL thread would.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
		view.queueEvent(() -> renderer.onSurfaceCreated(null, null));
		// Returns only after the activity reports the engine initialised.
		waitFor(WaterColorPencilLite::isVFInit);
	}

	static void waitFor(BooleanSupplier condition) {
		// Polls for up to 10 seconds, idling the main looper at the start of each round so posted
		// work runs, and fails the test on timeout.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** What the engine was given so far, call by call. */
	static List<String> engineCalls() {
		List<String> calls = new ArrayList<>();
		// Engine calls are whatever was logged under the actFrameVf tag, in order.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("actFrameVf")) calls.add(item.msg);
		return calls;
	}
}
