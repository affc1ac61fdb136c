/*
 * Runs a started service that sends a five-byte user-data packet once per second while CastTask
 * reports a cast: screen width and height as 16-bit big-endian values, then one orientation byte.
 * The size comes from the starting intent's extras, or from the display's real size when the
 * intent is null. A receiver for configuration changes keeps the orientation current. The fields
 * displaySize and orientation are written by the start command and the receiver, and read by the
 * timer task. Each start replaces the timer and receiver of an earlier start, and onDestroy
 * cancels and unregisters them.
 */
package jp.co.norlanix.anywherecastapp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.IBinder;
import android.view.WindowManager;

import com.zalbezo.ps4communication.CastTask;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

//==================================================================================================
// CastWatchDogService class
//==================================================================================================
public class CastWatchDogService extends Service {

    // --- members
    private Timer timer;
    /**
     * Kept so that a later start or onDestroy can unregister it.
     */
    private BroadcastReceiver receiver;
    /**
     * Holds zeros until a start command fills it in.
     */
    private Point displaySize = new Point(0, 0);
    /**
     * Overwritten when the receiver runs at start. Only the landscape and portrait values update
     * it; any other orientation keeps the last one.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    // --- Service methods
    //----------------------------------------------------------------------------------------------
    // Create
    @Override
    public void onCreate() {
        super.onCreate();
    }

    //----------------------------------------------------------------------------------------------
    // Start Command
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Get Real Screen Size
        if (intent != null) {
            // Missing extras default to 0, so a caller that omits them makes the packet carry a 0
            // by 0 size.
            displaySize.x = intent.getIntExtra("display_width", 0);
            displaySize.y = intent.getIntExtra("display_height", 0);
        } else {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                // getRealSize reports the full display size without subtracting system
                // decorations.
                wm.getDefaultDisplay().getRealSize(displaySize);
            }
        }

        // Set watch dog timer; a new start replaces the earlier one's timer and receiver.
        if (timer != null) {
            timer.cancel();
        }
        // A cancelled Timer cannot be rescheduled, so a new one is made. The task first runs after
        // one second, then repeats with a one-second fixed delay.
        timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        sendWatchDog();
                    }
                },
                1000,
                1000
        );

        // Track screen orientation
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        if (receiver != null) {
            // Unregistering the previous receiver before replacing it keeps only one registered
            // for this service.
            unregisterReceiver(receiver);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                    // Reads the service's current configuration rather than the intent, so the
                    // manual call below works with a bare intent.
                    switch (CastWatchDogService.this.getResources().getConfiguration().orientation) {
                        case Configuration.ORIENTATION_LANDSCAPE:
                            orientation = Configuration.ORIENTATION_LANDSCAPE;
                            break;
                        case Configuration.ORIENTATION_PORTRAIT:
                            orientation = Configuration.ORIENTATION_PORTRAIT;
                            break;
                    }
                }
            }
        };
        registerReceiver(receiver, filter);
        // The orientation at start is read as a change is.
        receiver.onReceive(this, new Intent(Intent.ACTION_CONFIGURATION_CHANGED));

        // If the process is killed, the system restarts the service with the last intent, so the
        // size extras come back.
        return START_REDELIVER_INTENT;
    }

    //----------------------------------------------------------------------------------------------
    // Destroy
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Timer
        if (timer != null) {
            timer.cancel();
        }

        // Broadcast receiver
        if (receiver != null) {
            unregisterReceiver(receiver);
            // Cleared so the receiver is not used again after it has been unregistered.
            receiver = null;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Bind
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }

    // --- Task methods
    //----------------------------------------------------------------------------------------------
    // WatchDog
    private void sendWatchDog() {
        // Nothing is sent while no cast runs, but the timer keeps ticking.
        if (CastTask.isCasting()) {

            // width (2 bytes, big-endian)
            int width = displaySize.x;
            byte[] widthBytes = new byte[2];
            // For example, width 1920 (0x0780) gives bytes 0x07 and 0x80. Values above 65535 lose
            // their upper bits.
            widthBytes[0] = (byte) ((width >> 8) & 0xff);
            widthBytes[1] = (byte) (width & 0x0ff);

            // height (2 bytes, big-endian)
            int height = displaySize.y;
            byte[] heightBytes = new byte[2];
            heightBytes[0] = (byte) ((height >> 8) & 0xff);
            heightBytes[1] = (byte) (height & 0x0ff);

            // orientation
            byte[] deg = new byte[1];
            // Configuration uses 1 for portrait and 2 for landscape, so this byte is 1 or 2.
            deg[0] = (byte) orientation;

            // Convert Bytes
            int bufferSize = widthBytes.length + heightBytes.length + deg.length;
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            buffer.put(widthBytes);
            buffer.put(heightBytes);
            buffer.put(deg);

            // Send watch dog
            byte userDataType = AppManager.UserDataType.CastWatchDog.toByte();
            // Tagged with the CastWatchDog user-data type from AppManager so the receiving side
            // can tell this packet apart.
            CastTask.sendUserData(userDataType, buffer.array());
        }
    }

}
