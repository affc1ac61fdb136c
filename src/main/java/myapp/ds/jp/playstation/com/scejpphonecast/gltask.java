/*
 * Runs as a render thread with its own EGL display, context and 1x1 pbuffer. run sets up EGL on
 * the calling thread and calls onStart. It then takes queued Runnables and runs them one at a
 * time, in order, with onError deciding whether a failed task ends the loop. On every exit, onStop
 * runs and then EGL is torn down. glSurface reads mEglDisplay, mEglConfig and mEglContext, so it
 * needs initEgl to have finished first.
 */
package myapp.ds.jp.playstation.com.scejpphonecast;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 専用のEGLコンテキストを持つ描画スレッド
 * EGLの生成はrun()(描画スレッド)で行い、queueEventで渡された処理を順に実行する
 */
public abstract class gltask implements Runnable {
	private final EGLContext mSharedContext;
	private final LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<Runnable>();
	private volatile boolean mRunning;

	EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
	EGLConfig mEglConfig;
	EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
	private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;    // 自身用の1x1 pbuffer

	/**
	 * @param shared_context 共有するコンテキスト(nullなら共有しない)
	 * @param flags 未使用
	 */
	public gltask(final EGLContext shared_context, final int flags) {
		// flags is not stored.
		mSharedContext = shared_context;
	}

	protected abstract void onStart();

	/** @return trueで描画スレッドを終了する */
	protected abstract boolean onError(Exception e);

	protected abstract boolean processRequest(int request, int arg1, Object obj);

	protected abstract void onStop();

	@Override
	public void run() {
		mRunning = true;
		try {
			initEgl();
			onStart();
			while (mRunning) {
				// take blocks until a task arrives. Because of this, releaseSelf alone does not
				// wake the loop: mRunning is checked again only after the next task has run.
				final Runnable task = mQueue.take();
				try {
					task.run();
				} catch (final Exception e) {
					// If onError returns true the loop ends; if it returns false, the failed task
					// is skipped and the loop goes on to the next task.
					if (onError(e)) {
						break;
					}
				}
			}
		} catch (final Exception e) {
			// This is reached when initEgl or onStart throws, or when take is interrupted.
			// onError's answer is ignored here, since the thread ends either way.
			onError(e);
		} finally {
			// Runs before EGL is released. If initEgl got that far, the context is still current
			// when onStop runs.
			onStop();
			releaseEgl();
		}
	}

	/** glSurfaceの生成に使うEGL情報(このタスク自身) */
	protected gltask getEglCore() {
		return this;
	}

	public void queueEvent(final Runnable task) {
		// offer on an unbounded LinkedBlockingQueue always succeeds. Tasks queued after the loop
		// has ended are kept but never run.
		mQueue.offer(task);
	}

	/** 自身のpbufferを描画先にする */
	public void makeCurrent() {
		EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
	}

	/** 描画スレッドの終了を要求する */
	public void releaseSelf() {
		// Only sets the flag. The loop sees it after the next queued task has run.
		mRunning = false;
	}

	private void initEgl() {
		mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		final int[] version = new int[2];
		if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
			throw new RuntimeException("eglInitialize failed");
		}
		// Asks for an RGBA8888 ES2 config usable for both window and pbuffer surfaces.
		// EGL_RECORDABLE_ANDROID asks that its surfaces be accepted by a video encoder's input
		// Surface.
		final int[] attribs = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
				EGLExt.EGL_RECORDABLE_ANDROID, 1,
				EGL14.EGL_NONE
		};
		final EGLConfig[] configs = new EGLConfig[1];
		final int[] num = new int[1];
		// One config is requested, and a count of 0 means none matched, which is treated as a
		// failure.
		if (!EGL14.eglChooseConfig(mEglDisplay, attribs, 0, configs, 0, 1, num, 0) || num[0] <= 0) {
			throw new RuntimeException("eglChooseConfig failed");
		}
		mEglConfig = configs[0];
		final int[] ctxAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
		mEglContext = EGL14.eglCreateContext(mEglDisplay, mEglConfig,
				mSharedContext != null ? mSharedContext : EGL14.EGL_NO_CONTEXT, ctxAttribs, 0);
		if (mEglContext == null || mEglContext == EGL14.EGL_NO_CONTEXT) {
			throw new RuntimeException("eglCreateContext failed");
		}
		// The 1x1 pbuffer lets the context be made current before any window surface exists.
		final int[] surfAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
		mEglSurface = EGL14.eglCreatePbufferSurface(mEglDisplay, mEglConfig, surfAttribs, 0);
		if (mEglSurface == null || mEglSurface == EGL14.EGL_NO_SURFACE) {
			throw new RuntimeException("eglCreatePbufferSurface failed");
		}
		makeCurrent();
	}

	private void releaseEgl() {
		if (mEglDisplay != EGL14.EGL_NO_DISPLAY) {
			// The context is unbound before the surface and context are destroyed. Teardown is
			// skipped when eglGetDisplay never ran.
			EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
					EGL14.EGL_NO_CONTEXT);
			if (mEglSurface != EGL14.EGL_NO_SURFACE) {
				EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
			}
			if (mEglContext != EGL14.EGL_NO_CONTEXT) {
				EGL14.eglDestroyContext(mEglDisplay, mEglContext);
			}
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(mEglDisplay);
		}
		// The fields are reset so that later reads see no display, context or surface.
		mEglSurface = EGL14.EGL_NO_SURFACE;
		mEglContext = EGL14.EGL_NO_CONTEXT;
		mEglDisplay = EGL14.EGL_NO_DISPLAY;
	}
}
