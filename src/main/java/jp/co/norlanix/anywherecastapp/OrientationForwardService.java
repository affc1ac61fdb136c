/*
 * Runs as a started service that listens to the accelerometer and, while a cast is active, sends a
 * one-byte orientation code (1 or 2) through CastTask whenever the detected orientation changes.
 * onStartCommand registers the listener and onDestroy unregisters it. Between those calls,
 * onSensorChanged classifies each reading and compares it with the last reported value kept in the
 * orientation field.
 */
package jp.co.norlanix.anywherecastapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalbezo.ps4communication.CastTask;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

public class OrientationForwardService extends Service implements SensorEventListener {

    private SensorManager mSensorManager;
    /**
     * Last orientation reported, 1 or 2. Because it starts at 1, a first reading that classifies
     * as 1 sends nothing.
     */
    private int orientation = 1;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Every sensor of accelerometer type is registered, so a device with several may deliver
        // events from each. START_STICKY asks the system to restart the service if it is killed.
        List sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        Iterator sensorsIterator = sensors.iterator();

        while (sensorsIterator.hasNext()) {
            Sensor currentSensor = (Sensor) sensorsIterator.next();
            if (currentSensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mSensorManager.registerListener(OrientationForwardService.this, currentSensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a service destroyed before onStartCommand ran.
        if(mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                if (CastTask.isCasting()) {

                    float[] gravity = event.values.clone();
                    float ax = gravity[0], ay = gravity[1], az = gravity[2];
                    // Dividing by the magnitude gives a unit vector, so the 0.75 thresholds do not
                    // depend on gravity's size. For (0, 9.8, 0) the result is (0, 1, 0): az and ax
                    // are both below 0.75, giving 1. For (9.8, 0, 0), ax is 1, giving 2. A zero
                    // vector yields NaN components, which fail every comparison, so nothing is
                    // sent.
                    float sqrt = (float) Math.sqrt(ax * ax + ay * ay + az * az);
                    ax /= sqrt;
                    ay /= sqrt;
                    az /= sqrt;

                    float offset = 0.75f;

                    // Only decide while the device is not lying flat.
                    if (Math.abs(az) < offset) {

                        // A small sideways component gives 1, a strong one gives 2; a change is
                        // sent before the field is updated.
                        if (Math.abs(ax) < offset) {
                            if (orientation != 1) {
                                sendOrientationData(1);
                                Log.d("Orientation", "orientation=1");
                            }
                            orientation = 1;
                        } else {
                            if (orientation != 2) {
                                sendOrientationData(2);
                                Log.d("Orientation", "orientation=2");
                            }
                            orientation = 2;
                        }
                    }
                }
            }
        }
    }

    private void sendOrientationData(int orientation) {
        byte data[] = new byte[]{(byte)orientation};
        ByteBuffer bb = ByteBuffer.allocate(data.length);
        bb.put(data);
        byte type = AppManager.UserDataType.Orientation.toByte();
        CastTask.sendUserData(type, bb.array());
    }
}
