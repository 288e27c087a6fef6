/*
 * Watches the accelerometer and fires a one-time alert when the total acceleration, in multiples
 * of 9.8, rises above a threshold. startListening registers the listener and stopListening removes
 * it. Both do nothing when the threshold was -1, since no sensor service is fetched in that case.
 * The first crossing invokes the callback and shows a toast, and later crossings are ignored for
 * the life of the object.
 */
package com.evviza.protodvr.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.Toast;

import com.evviza.protodvr.R;

public class AccidentDetectionManager {

    private SensorManager mSensorManager;
    private AccidentDetectionCallback callback;
    private Context context;
    private boolean accidentOccurred;
    private int accidentThreshold;

    public AccidentDetectionManager(Context context, AccidentDetectionCallback callback, int threshold) {
        this.context = context;
        this.callback = callback;
        this.accidentThreshold = threshold;
        this.mSensorManager = threshold == -1 ? null : (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    private final SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Dividing by 9.8 turns m/s² into g, so a device at rest reading (0, 0, 9.8) gives a
            // magnitude of 1.0, far below a threshold of 25.
            float gX = event.values[0] / 9.8F;
            float gY = event.values[1] / 9.8F;
            float gZ = event.values[2] / 9.8F;
            float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);
            // accidentOccurred is never cleared, so detecting again needs a new manager.
            if (gForce > accidentThreshold && !accidentOccurred && callback != null) {
                accidentOccurred = true;
                callback.onAccidentDetected();
                Toast.makeText(context, R.string.accident_occurred, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    public void startListening() {
        if (mSensorManager != null) {
            mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stopListening() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
        }
    }
}
