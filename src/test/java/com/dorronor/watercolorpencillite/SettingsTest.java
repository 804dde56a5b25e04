/*
 * Tests check what the app writes to its settings file on external storage, read back through
 * stored(). One test covers the first-run flag from checkUpdate. The other covers the rate prompt
 * from checkRateApp, with callRateApp idling the main looper so any dialog a call posts is shown
 * before it is fetched.
 */
package com.dorronor.watercolorpencillite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/** What rests on the stored settings: first run and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Reads the file from disk rather than from PropertyUtil, so each assertion proves the value
	 * was actually written.
	 */
	private static Properties stored() throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory(), "WaterColorPencil/app.properties"))) {
			properties.load(in);
		}
		return properties;
	}

	@Test
	public void checkUpdateGivesOneOnlyTheFirstTime() throws Exception {
		WaterColorPencilLite activity = Phone.start().get();
		// The first call returns 1 and stores "updated", so a second call on the same activity
		// returns 0.
		assertEquals(1, activity.checkUpdate());
		assertEquals(0, activity.checkUpdate());
		assertEquals("yes", stored().getProperty("updated"));
	}

	/**
	 * When a call shows no dialog, this returns the same object as before, which lets assertSame
	 * stand for "no prompt".
	 */
	private static AlertDialog callRateApp(WaterColorPencilLite activity, int times) {
		for (int i = 0; i < times; i++) activity.checkRateApp();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void rateAppPromptsEveryThirdCallUntilYes() throws Exception {
		WaterColorPencilLite activity = Phone.start().get();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The stored count goes 0, 1, 2 over three quiet calls.
		for (String count : new String[] {"0", "1", "2"}) {
			assertSame(before, callRateApp(activity, 1));
			assertEquals(count, stored().getProperty("exe_count"));
		}
		// The fourth call prompts and resets the count to "0".
		AlertDialog prompt = callRateApp(activity, 1);
		assertEquals("Rate and Review", shadowOf(prompt).getTitle());
		assertEquals("0", stored().getProperty("exe_count"));
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Declining leaves rate_app unset, so the prompt returns on the third call after the
		// reset.
		assertNull(PropertyUtil.getInstance().getProperty("rate_app"));
		assertSame(prompt, callRateApp(activity, 2));

		AlertDialog again = callRateApp(activity, 1);
		assertNotSame(prompt, again);
		// Accepting stores "YES", opens the store page and stops all later prompts.
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("YES", stored().getProperty("rate_app"));
		assertEquals("market://details?id=com.dorronor.watercolorpencillite", shadowOf(activity).getNextStartedActivity().getDataString());
		assertSame(again, callRateApp(activity, 3));
	}
}
