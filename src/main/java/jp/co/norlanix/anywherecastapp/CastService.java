/*
 * Foreground service that runs one screen cast task at a time. Each start command posts a
 * notification that opens MainActivity, stops any earlier task, builds a new CastTask from the
 * static MainActivity.castParam with port 20000 and the client credentials, and takes a
 * screen-bright wake lock. onDestroy stops the task and releases the lock.
 */
package jp.co.norlanix.anywherecastapp;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.zalbezo.ps4communication.CastTask;
import com.zalbezo.ps4communication.PS4Communication;

public class CastService extends Service {
    private CastTask castTask;
    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification = new Notification.Builder(this)
                .setContentTitle(getString(R.string.ID_CST_Info_0006))
                .setContentText(getString(R.string.ID_CST_Info_0007))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .build();
        // startId is never 0, which startForeground requires of a notification id.
        startForeground(startId, notification);

        // MainActivity.castParam must be set before the service is started, since it is read on
        // every start command.
        PS4Communication.CastParam castParam = MainActivity.castParam;
        // A repeated start replaces the running task instead of running two at once.
        if (castTask != null) {
            castTask.stop();
            castTask = null;
        }

        CastTask.Builder builder = new CastTask.Builder()
                .setResultCode(castParam.resultCode)
                .setMediaProjectionManager(castParam.mMediaProjectionManager)
                .setIntent(castParam.intent)
                .setIP(castParam.ip)
                .setPort(20000)
                .setQuality(castParam.quality)
                .setRealDisp(castParam.realdisp)
                .setActivityWidth(castParam.ActivityWidth)
                .setActivityHeight(castParam.ActivityHeight)
                .setLineLevel(castParam.LineLevel)
                .setAppId(PS4Communication.getClientId())
                .setSecretCode(PS4Communication.getSecretCode());
        // The task is kept so the next start command or onDestroy can stop it.
        castTask = builder.CreateToStart(this, null);

        PowerManager powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        // A bright screen wake lock keeps the display on for the whole cast; the lock of the task
        // stopped above is released first.
        if (wakeLock != null) {
            wakeLock.release();
        }
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "wake_lock");
        wakeLock.acquire();
        // The cast parameters live only in this process, so a service killed with it is not
        // recreated.
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null checks let onDestroy run even if no start command arrived, and wakeLock is
        // cleared so it is released only once.
        if (castTask != null) {
            castTask.stop();
            castTask = null;
        }

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
