/*
 * Drives accident detection through a Robolectric shadow sensor manager that holds one
 * accelerometer. A threshold of -1 must register no listener, and a threshold of 3 must report
 * exactly once for readings of 2, 4 and 5 g.
 */
package com.evviza.protodvr.utils;

import static com.evviza.protodvr.Fixtures.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AccidentDetectionManagerTest {

    @Test
    public void onlyTheFirstReadingOverTheThresholdIsReportedAndMinusOneListensToNothing() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // A one-element array lets both lambdas increment a shared count, since captured locals
        // must be effectively final.
        int[] reports = new int[1];
        new AccidentDetectionManager(app(), () -> reports[0]++, -1).startListening();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        new AccidentDetectionManager(app(), () -> reports[0]++, 3).startListening();
        for (float g : new float[]{2, 4, 5}) {
            // Each reading puts g times 9.8 on the y axis, so 2 g stays under the threshold of 3
            // while 4 g and 5 g both cross it, yet only one report may follow.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{0, 9.8f * g, 0}).build());
        }
        assertEquals(1, reports[0]);
    }
}
