/*
 * Feeds the activity input and life-cycle events and checks the calls logged for the engine.
 * Touches are mapped to two slots with pressure clamped, and pen-only mode drops finger touches.
 * Life-cycle calls wait until the surface is ready, and callbacks from the activity run on the GL
 * thread.
 */
package com.dorronor.watercolorpencillite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** Handing the engine touches, keys, menu modes, the life cycle and callbacks. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	private static MotionEvent touch(int action, int actionIndex, int... ids) {
		return touchBy(MotionEvent.TOOL_TYPE_FINGER, action, actionIndex, ids);
	}

	/** A touch event by the given tool whose pointers have the given ids, each at (10 * id, 20 * id), pressed at 1.5. */
	private static MotionEvent touchBy(int toolType, int action, int actionIndex, int... ids) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			properties[i].toolType = toolType;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 * ids[i];
			coords[i].y = 20 * ids[i];
			coords[i].pressure = 1.5f;
		}
		// The pointer index goes into the action's index bits, so POINTER_DOWN at index 2 becomes
		// ACTION_POINTER_DOWN | (2 << 8).
		return MotionEvent.obtain(0, 0, action | (actionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineInTwoSlots() {
		WaterColorPencilLite activity = Phone.start().get();
		// Pointers 1 and 2 fill slots 0 and 1, and pointer 3 finds no free slot and is ignored.
		// After the cancel, pointers 3 and 4 start over in slots 0 and 1.
		for (MotionEvent event : Arrays.asList(touch(MotionEvent.ACTION_DOWN, 0, 1),
				touch(MotionEvent.ACTION_POINTER_DOWN, 1, 1, 2),
				touch(MotionEvent.ACTION_POINTER_DOWN, 2, 1, 2, 3),
				touch(MotionEvent.ACTION_MOVE, 0, 1, 2, 3),
				touch(MotionEvent.ACTION_CANCEL, 0, 1, 2, 3),
				touch(MotionEvent.ACTION_DOWN, 0, 3),
				touch(MotionEvent.ACTION_POINTER_DOWN, 1, 3, 4),
				touch(MotionEvent.ACTION_POINTER_UP, 1, 3, 4),
				touch(MotionEvent.ACTION_UP, 0, 3))) {
			assertTrue(Phone.glView(activity).dispatchTouchEvent(event));
		}

		// Each call reads x, y, slot, a tool value (0 for a finger, 1 for a stylus in these cases)
		// and pressure, and a pressure of 1.5 arrives as 1.0. The cancel ends only slot 0. The
		// list starts at the first down, so calls made during startup are skipped.
		assertEquals(Arrays.asList("onTouchDown(10.0,20.0,0,0,1.0)", "onTouchDown(20.0,40.0,1,0,1.0)",
				"onTouchMove(10.0,20.0,0,0,1.0)", "onTouchMove(20.0,40.0,1,0,1.0)",
				"onTouchUp(10.0,20.0,0,0,1.0)",
				"onTouchDown(30.0,60.0,0,0,1.0)", "onTouchDown(40.0,80.0,1,0,1.0)",
				"onTouchUp(40.0,80.0,1,0,1.0)", "onTouchUp(30.0,60.0,0,0,1.0)"),
				Phone.engineCalls().subList(Phone.engineCalls().indexOf("onTouchDown(10.0,20.0,0,0,1.0)"), Phone.engineCalls().size()));
	}

	@Test
	public void pressureIsClampedIntoZeroToOne() {
		// Made without a life cycle, since CheckGetPressure needs none here.
		WaterColorPencilLite activity = new WaterColorPencilLite();
		// NaN gives 0, negative infinity gives 1, -0.5 is raised to 0, and 0.5 passes unchanged.
		assertEquals(0f, activity.CheckGetPressure(Float.NaN), 0f);
		assertEquals(1f, activity.CheckGetPressure(Float.NEGATIVE_INFINITY), 0f);
		assertEquals(0f, activity.CheckGetPressure(-0.5f), 0f);
		assertEquals(0.5f, activity.CheckGetPressure(0.5f), 0f);
	}

	@Test
	public void menuSwitchesPenOnlyModeWhichDropsFingers() {
		WaterColorPencilLite activity = Phone.start().get();
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_pen_only_mode));
		activity.onOptionsMenuClosed(menu);
		// Selecting the pen-only item switches the mode. A finger down then reaches nothing, while
		// a stylus down does, in slot 0 with tool value 1.
		Phone.glView(activity).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 1));
		assertFalse(Phone.engineCalls().toString().contains("onTouchDown"));
		Phone.glView(activity).dispatchTouchEvent(touchBy(MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.ACTION_DOWN, 0, 2));
		assertTrue(Phone.engineCalls().contains("onTouchDown(20.0,40.0,0,1,1.0)"));
		Phone.glView(activity).dispatchTouchEvent(touchBy(MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.ACTION_UP, 0, 2));

		activity.onPrepareOptionsMenu(menu);
		// In pen-only mode the menu offers the touch-mode item instead of the pen-only one.
		assertNull(menu.findItem(R.id.menu_pen_only_mode));
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_pen_touch_mode));
		Phone.glView(activity).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 1));
		assertTrue(Phone.engineCalls().contains("onTouchDown(10.0,20.0,0,0,1.0)"));
	}

	@Test
	public void backKeyIsConsumedAndReachesTheEngine() {
		WaterColorPencilLite activity = Phone.start().get();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(Phone.engineCalls().contains("onButtonBack()"));
	}

	@Test
	public void lifeCycleReachesTheEngineOnlyOnceItIsReady() {
		ActivityController<WaterColorPencilLite> controller = Phone.start();
		// Before the surface exists, pause and resume are not passed on.
		controller.pause().resume();
		assertFalse(Phone.engineCalls().contains("onPause()"));

		Phone.surfaceCreated(controller.get());
		controller.pause().stop().destroy();
		assertTrue(Phone.engineCalls().containsAll(Arrays.asList("onPause()", "onDestroy()")));
		// Destroying the activity also clears its billing helper.
		assertNull(controller.get().mHelper);
	}

	@Test
	public void callbacksReachTheEngineOnTheGlThread() throws Exception {
		WaterColorPencilLite activity = Phone.start().get();
		// Holds the GL thread on a latch so that events queued behind it can't run. If the
		// callbacks stay unseen, they were queued on that thread rather than run at once.
		CountDownLatch glThreadHeld = new CountDownLatch(1);
		Phone.glView(activity).queueEvent(() -> {
			try {
				glThreadHeld.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		activity.callbackMessageBox(3);
		activity.callbackPopupMenuSelect(4);
		assertFalse(Phone.engineCalls().contains("onCallbackMessageBox(3)"));

		glThreadHeld.countDown();
		Phone.waitFor(() -> Phone.engineCalls().containsAll(Arrays.asList("onCallbackMessageBox(3)", "onCallbackPopupMenuSelect(4)")));
	}
}
