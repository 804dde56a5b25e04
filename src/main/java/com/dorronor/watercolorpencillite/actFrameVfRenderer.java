package com.dorronor.watercolorpencillite;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hands the GL thread's surface and frame calls to the engine. The engine reaches the activity
 * through actFrameVfJni.setActivity, so the activity is not kept here.
 */
public class actFrameVfRenderer implements GLSurfaceView.Renderer {
	public actFrameVfRenderer(WaterColorPencilLite activity) {
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		actFrameVfJni.onSurfaceCreated();
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		actFrameVfJni.onSurfaceChanged(width, height);
	}

	public void onDrawFrame(GL10 gl) {
		actFrameVfJni.onDrawFrame();
	}
}
