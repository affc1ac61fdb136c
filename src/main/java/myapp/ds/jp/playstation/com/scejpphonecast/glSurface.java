/*
 * Wraps an EGL window surface on a Surface. It is created from the display and config of a gltask,
 * so it can be made current with that task's context. swapBuf presents a frame, and releaseGl
 * destroys the surface.
 */
package myapp.ds.jp.playstation.com.scejpphonecast;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

/**
 * Surface(エンコーダ入力など)に対するEGLウィンドウサーフェース
 */
public class glSurface {
	private final gltask mCore;
	private final EGLSurface mEglSurface;
	private final int mWidth, mHeight;

	/**
	 * @param width  0以下ならSurfaceの幅
	 * @param height 0以下ならSurfaceの高さ
	 */
	public glSurface(final gltask core, final int width, final int height, final Surface surface) {
		mCore = core;
		final int[] attribs = {EGL14.EGL_NONE};
		mEglSurface = EGL14.eglCreateWindowSurface(core.mEglDisplay, core.mEglConfig, surface, attribs, 0);
		if (mEglSurface == null || mEglSurface == EGL14.EGL_NO_SURFACE) {
			throw new RuntimeException("eglCreateWindowSurface failed");
		}
		final int[] value = new int[1];
		EGL14.eglQuerySurface(core.mEglDisplay, mEglSurface, EGL14.EGL_WIDTH, value, 0);
		// A positive width overrides the queried one. For example, width 0 on a 1280-wide Surface
		// gives 1280, while width 640 gives 640.
		mWidth = width > 0 ? width : value[0];
		EGL14.eglQuerySurface(core.mEglDisplay, mEglSurface, EGL14.EGL_HEIGHT, value, 0);
		mHeight = height > 0 ? height : value[0];
	}

	/** このサーフェースを描画先にし、全体をビューポートにする */
	public void makeCurrent() {
		// Has to run on the thread whose EGL context is mCore's, because a context is current on
		// only one thread at a time.
		EGL14.eglMakeCurrent(mCore.mEglDisplay, mEglSurface, mEglSurface, mCore.mEglContext);
		GLES20.glViewport(0, 0, mWidth, mHeight);
	}

	public void swapBuf() {
		EGL14.eglSwapBuffers(mCore.mEglDisplay, mEglSurface);
	}

	public void releaseGl() {
		EGL14.eglDestroySurface(mCore.mEglDisplay, mEglSurface);
	}
}
