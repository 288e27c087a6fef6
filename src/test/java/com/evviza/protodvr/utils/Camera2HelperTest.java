/*
 * Registers shadow cameras with chosen lens facings and capability lists, then checks that
 * Camera2Helper.getCameraList keeps only backward-compatible cameras, each labelled by id and
 * facing.
 */
package com.evviza.protodvr.utils;

import static com.evviza.protodvr.Fixtures.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class Camera2HelperTest {

    /**
     * Builds characteristics that hold only the lens facing and a single capability, then adds
     * them under the given id to the shadow CameraManager, so each camera advertises exactly one
     * capability.
     */
    private static void addCamera(String id, int facing, int capability) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{capability});
        shadowOf((CameraManager) app().getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    @Test
    public void onlyBackwardCompatibleCamerasAreListedByLensFacing() {
        int compatible = CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE;
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, compatible);
        // Camera 1 offers only depth output, so it must be left out of the list even though it
        // faces back.
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT);
        addCamera("2", CameraCharacteristics.LENS_FACING_FRONT, compatible);
        addCamera("3", CameraCharacteristics.LENS_FACING_EXTERNAL, compatible);
        // The expected string also fixes the order of the map, ids 0, 2 and 3.
        assertEquals("{0=Camera 0 (back), 2=Camera 2 (front), 3=Camera 3 (external)}",
                Camera2Helper.getCameraList(app()).toString());
    }
}
