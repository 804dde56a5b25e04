// Stand-in for the native painting engine ("VF"), which is a native library and not part of this
// source. Each call is only logged (tag "actFrameVf") with its name and arguments; onSurfaceCreated
// reports the engine ready as the engine does once its resources are loaded.
package com.dorronor.watercolorpencillite;

import android.content.Context;
import android.util.Log;

public class actFrameVfJni {
	private static WaterColorPencilLite sActivity;

	private static void log(String call) {
		Log.i("actFrameVf", call);
	}

	public static void setContext(Context context) { log("setContext(" + context + ")"); }
	public static void setActivity(WaterColorPencilLite activity) {
		sActivity = activity;
		log("setActivity(" + activity + ")");
	}

	public static void onTouchDown(float x, float y, int id, int pen, float pressure) { log("onTouchDown(" + x + "," + y + "," + id + "," + pen + "," + pressure + ")"); }
	public static void onTouchMove(float x, float y, int id, int pen, float pressure) { log("onTouchMove(" + x + "," + y + "," + id + "," + pen + "," + pressure + ")"); }
	public static void onTouchUp(float x, float y, int id, int pen, float pressure) { log("onTouchUp(" + x + "," + y + "," + id + "," + pen + "," + pressure + ")"); }
	public static void onButtonBack() { log("onButtonBack()"); }
	public static void onPause() { log("onPause()"); }
	public static void onDestroy() { log("onDestroy()"); }

	public static void onCallbackPickImageFile(String path) { log("onCallbackPickImageFile(" + path + ")"); }
	public static void onCallbackSaveImage(int type) { log("onCallbackSaveImage(" + type + ")"); }
	public static void onCallbackMessageBox(int which) { log("onCallbackMessageBox(" + which + ")"); }
	public static void onCallbackPopupMenuSelect(int which) { log("onCallbackPopupMenuSelect(" + which + ")"); }
	public static void onCallbackIAPRequest() { log("onCallbackIAPRequest()"); }
	public static void onCallbackIAPItemPurchased() { log("onCallbackIAPItemPurchased()"); }
	public static void onCallbackIAPItemStateChange() { log("onCallbackIAPItemStateChange()"); }

	public static void onSurfaceCreated() {
		log("onSurfaceCreated()");
		WaterColorPencilLite.setVFInit();
		sActivity.dismissProgressDlg();
	}
	public static void onSurfaceChanged(int width, int height) { log("onSurfaceChanged(" + width + "," + height + ")"); }
	public static void onDrawFrame() { }
}
