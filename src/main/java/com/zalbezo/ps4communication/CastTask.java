/*
 * Runs one screen-cast session as an AsyncTask and passes its input events on to a listener.
 * Builder fills a TaskParam, and CreateToStart runs the task on the thread-pool executor; there
 * doInBackground settles the line level, calls StartCast and reports the returned code. The cast
 * object, listener, level and active flag are all static, so the static query and control methods
 * act on the session of the most recently constructed task until stop clears it. scejpPhomeCast
 * callbacks arrive on this class and go out through CastListenerWrapper, which holds the listener
 * weakly.
 */
package com.zalbezo.ps4communication;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import myapp.ds.jp.playstation.com.scejpphonecast.TaskParam;
import myapp.ds.jp.playstation.com.scejpphonecast.padInfo;
import myapp.ds.jp.playstation.com.scejpphonecast.scejpPhomeCast;
import myapp.ds.jp.playstation.com.scejpphonecast.touchInfo;

public class CastTask extends AsyncTask<TaskParam, Integer, Long> implements scejpPhomeCast.toCallbacks {

    public enum State {
        Ready,
        CastWating,
        Casting
    }

    /**
     * Shared by every instance: the constructor replaces it, and stop closes it and sets it to
     * null, which getState reports as Ready.
     */
    private static scejpPhomeCast cast;
    private Context context;
    private static CastListenerWrapper listener;
    private Handler mHandler;

    private static int currentLevel = 0;
    /**
     * Becomes true only when StartCast returns 0, and false again in stop; resetQuality,
     * resetFrame and sendUserData act only while it is true.
     */
    private static boolean isActive = false;

    /**
     * The wrapper holds the listener weakly, so the caller must keep its own strong reference or
     * events stop once the listener is collected.
     */
    public static void setListener(CastListener listener) {
        CastTask.listener = new CastListenerWrapper(listener);
    }
    /**
     * Levels 1 to 5 are kept; any other value is replaced by SpeedChk's result for the target ip
     * and port and written back into param. For example, LineLevel 7 triggers SpeedChk, while
     * LineLevel 3 is stored unchanged.
     */
    private void adjustLevel(TaskParam param) {
        if(param.LineLevel < 1 || param.LineLevel > 5) {
            param.LineLevel = cast.SpeedChk(param.ip, param.port);
        }
        currentLevel = param.LineLevel;
    }
    public static int getCurrentLevel() {
        return currentLevel;
    }
    public static boolean isCasting() {return isActive;}
    public static State getState() {
        if(cast == null) {
            return State.Ready;
        }
        return isActive ? State.Casting : State.CastWating;
    }

    /**
     * Swaps in a new shared cast object and registers this task for its callbacks, so the static
     * methods act on this session from now on.
     */
    public CastTask(Context context_, CastListener listener) {
        this.context = context_;
        cast = new scejpPhomeCast();
        cast.setCallbacks(this);
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Closes the session, cancels the task with interruption allowed, then drops the shared
     * object; isActive is cleared even when there was no cast.
     */
    public void stop() {
        if(cast != null) {
            cast.close();
            this.cancel(true);
            cast = null;
        }
        isActive = false;
    }
    /**
     * Does nothing unless a session has started; unlike resetFrame, it leaves currentLevel
     * unchanged.
     */
    public static void resetQuality(int quality) {
        if(isCasting()) {
            cast.ReSetQuality(quality);
        }
    }
    public static void resetFrame(int frame) {
        if(isCasting()) {
            cast.ReSetFrame(frame);
            currentLevel = frame;
        }
    }
    /**
     * Returns -1 without sending when no session is active; otherwise returns whatever
     * UserDataSendCall returns.
     */
    public static int sendUserData(byte id, byte[] data) {
        return isCasting() ? cast.UserDataSendCall(id, data) : -1;
    }

    @Override
    protected Long doInBackground(TaskParam... params_) {

        // Runs on a pool thread and uses only the first parameter; the level is settled first
        // because StartCast receives the adjusted param.
        adjustLevel(params_[0]);

        final int code = cast.StartCast(context, params_[0]);
        if(code == 0) {
            isActive = true;
        }

        // Called on this background thread with the raw code, whether or not it is 0, so a
        // listener that updates views must switch to the main thread itself.
        if(listener != null) {
            listener.onCastStarted(code);
        }

        return 0L;
    }

    @Override
    protected void onCancelled() {
        // stop() may already have closed and released the cast
        if(cast != null) {
            cast.close();
        }
    }

    @Override
    public void callbackKey(int s_keyState, touchInfo s_pad, int dup) {
        if(listener != null) {
            // Each event gets a fresh PS4TouchInfo holding a field-by-field copy, so listeners
            // never receive the library's touchInfo type.
            PS4TouchInfo info = new PS4TouchInfo();
            info.s_padid1 = s_pad.s_padid1;
            info.s_padx1 = s_pad.s_padx1;
            info.s_pady1 = s_pad.s_pady1;

            info.s_padid2 = s_pad.s_padid2;
            info.s_padx2 = s_pad.s_padx2;
            info.s_pady2 = s_pad.s_pady2;

            info.s_pad_resolution_x = s_pad.s_pad_resolution_x;
            info.s_pad_resolution_y = s_pad.s_pad_resolution_y;

            listener.onInputKey(s_keyState, info, dup);
        }
    }

    @Override
    public void callbackKey2(padInfo info, int dup) {

    }

    @Override
    public void callbackInput(String inputstr) {
        if(listener != null) {
            listener.onInputString(inputstr);
        }
    }

    @Override
    public void callbackUserData(byte[] data, int len) {
        if(listener != null) {
            listener.onUserData(data, len);
        }
    }

    @Override
    public void callbackCastError(String result) {
        // Cancels first, so onCancelled later closes the cast if stop has not already released it;
        // then the listener gets the message.
        this.cancel(true);
        if(listener != null) {
            listener.onCastError(result);
        }
    }

    /**
     * Every setter writes into the one TaskParam the builder owns, and each CreateToStart passes
     * that same object, so a LineLevel rewritten by adjustLevel carries into later tasks.
     */
    public static class Builder {
        private TaskParam param = new TaskParam();
        public Builder setResultCode(int resultCode) {
            param.resultCode = resultCode;
            return this;
        }
        public Builder setMediaProjectionManager(MediaProjectionManager mediaProjectionManager) {
            param.mMediaProjectionManager = mediaProjectionManager;
            return this;
        }
        public Builder setIntent(Intent intent) {
            param.intent = intent;
            return this;
        }
        public Builder setIP(String ip) {
            param.ip = ip;
            return this;
        }
        public Builder setPort(int port) {
            param.port = port;
            return this;
        }
        public Builder setQuality(String quality) {
            param.quality = quality;
            return this;
        }
        public Builder setRealDisp(Point disp) {
            param.realdisp = disp;
            return this;
        }
        public Builder setActivityWidth(int width) {
            param.ActivityWidth = width;
            return this;
        }
        public Builder setActivityHeight(int height) {
            param.ActivityHeight = height;
            return this;
        }
        public Builder setLineLevel(int level) {
            param.LineLevel = level;
            return this;
        }
        public Builder setAppId(String appid) {
            param.appid = appid;
            return this;
        }
        public Builder setSecretCode(String secret) {
            param.secret = secret;
            return this;
        }
        public CastTask CreateToStart(Context context, CastListener listener) {
            CastTask task = new CastTask(context, listener);
            // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
            // queueing on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
            return task;
        }
    }

    /**
     * Each callback checks both the reference and its referent, and drops the event once the
     * listener has been collected.
     */
    public static class CastListenerWrapper implements CastListener {

        private WeakReference<CastListener> castListener;

        CastListenerWrapper(CastListener castListener) {
            this.castListener = new WeakReference<>(castListener);
        }
        public void setCastListener(CastListener castListener) {
            this.castListener = new WeakReference<>(castListener);
        }

        @Override
        public void onCastStarted(int result) {
            if(castListener != null) {
                CastListener listener = castListener.get();
                if(listener != null) {
                    listener.onCastStarted(result);
                }
            }
        }

        @Override
        public void onInputKey(int s_keyState, PS4TouchInfo s_pad, int dup) {
            if (castListener != null) {
                CastListener listener = castListener.get();
                if (listener != null) {
                    listener.onInputKey(s_keyState, s_pad, dup);
                }
            }
        }

        @Override
        public void onInputString(String inputstr) {
            if (castListener != null) {
                CastListener listener = castListener.get();
                if(listener != null) {
                    listener.onInputString(inputstr);
                }
            }
        }

        @Override
        public void onUserData(byte[] data, int len) {
            if (castListener != null) {
                CastListener listener = castListener.get();
                if (listener != null) {
                    listener.onUserData(data, len);
                }
            }
        }

        @Override
        public void onCastError(String result) {
            if (castListener != null) {
                CastListener listener = castListener.get();
                if (listener != null) {
                    listener.onCastError(result);
                }
            }
        }
    }
}
