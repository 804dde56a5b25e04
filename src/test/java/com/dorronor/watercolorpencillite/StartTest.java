/*
 * Tests start the activity through Phone and check the progress dialog, the calls made to the
 * engine and the storage check. On a normal start the progress dialog stays up until the surface
 * is created, when the engine reports ready and the dialog is dismissed. Without external storage,
 * a dialog's positive button finishes the activity.
 */
package com.dorronor.watercolorpencillite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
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

		// Creating the surface makes the engine mark itself ready and dismiss the progress dialog,
		// so the wait ends.
		Phone.surfaceCreated(activity);
		Phone.waitFor(() -> !progress.isShowing());
		assertTrue(Phone.engineCalls().contains("onSurfaceCreated()"));
		assertFalse(activity.isFinishing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void withoutStorageADialogOffersToLeave() {
		Phone.play(null);
		// This state must be set before the start, because the storage check runs during startup.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		WaterColorPencilLite activity = Phone.startPlayed().get();
		AlertDialog storage = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("Cannot Find Device Storage for App Data", shadowOf(storage).getMessage());
		storage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the click's work run before the test checks whether the activity is
		// finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
