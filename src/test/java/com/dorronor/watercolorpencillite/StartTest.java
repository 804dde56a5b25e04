package com.dorronor.watercolorpencillite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The start: the README's start command runs this and prints the app's log. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void showLog() {
		ShadowLog.stream = System.out;
	}

	@Test
	public void startsAndTheEngineReportsReady() {
		WaterColorPencilLite activity = Phone.start().get();

		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertTrue(Phone.engineCalls().contains("setContext(" + activity + ")"));
		assertTrue(Phone.engineCalls().contains("setActivity(" + activity + ")"));
		assertTrue(WaterColorPencilLite.isIAPEnabled());

		Phone.surfaceCreated(activity);
		Phone.waitFor(() -> !progress.isShowing());
		assertTrue(Phone.engineCalls().contains("onSurfaceCreated()"));
		assertFalse(activity.isFinishing());
	}
}
