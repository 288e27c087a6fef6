/*
 * Builds an ordered map from camera id to a readable label for the cameras that Camera2 reports as
 * backward compatible. getCameraList walks the ids from CameraManager in the order given and keeps
 * those whose capability list contains BACKWARD_COMPATIBLE. It then asks getCameraDescription for
 * each kept camera's label. A missing camera service yields an empty map, and access errors are
 * logged rather than thrown.
 */
package com.evviza.protodvr.utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.evviza.protodvr.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class Camera2Helper {

    public static Map<String, String> getCameraList(Context context) {
        Map<String, String> cameraArray = new LinkedHashMap<>();
        CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cm == null) return cameraArray;
        try {
            for (String camId : cm.getCameraIdList()) {
                // An access error on one camera skips only that camera, while an error listing the
                // ids ends the scan with what was gathered so far.
                try {
                    if (camId == null) continue;
                    CameraCharacteristics characteristics = cm.getCameraCharacteristics(camId);
                    int[] caps = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                    // A camera with no capability array ends the whole scan, returning only the
                    // cameras added before it.
                    if (caps == null) {
                        return cameraArray;
                    }
                    boolean isFullCapable = false;
                    for (int cap : caps) {
                        if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) {
                            isFullCapable = true;
                            break;
                        }
                    }
                    if (isFullCapable) {
                        cameraArray.put(camId, getCameraDescription(camId, context, characteristics));
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return cameraArray;
    }

    private static String getCameraDescription(String camId, Context context, CameraCharacteristics characteristics) {
        // The label takes the form camera word, id, then facing in parentheses; for example, id 1
        // on a front lens gives the camera string, " 1 (", the front string and ")".
        String description = context.getString(R.string.shared_string_camera);
        description += " " + camId + " (";
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        switch (facing) {
            case CameraCharacteristics.LENS_FACING_BACK:
                description += context.getString(R.string.cam_back);
                break;
            case CameraCharacteristics.LENS_FACING_FRONT:
                description += context.getString(R.string.cam_front);
                break;
            case CameraCharacteristics.LENS_FACING_EXTERNAL:
                description += context.getString(R.string.cam_external);
                break;
            // Any facing value other than back, front or external gets the unknown label.
            default:
                description += context.getString(R.string.cam_unknown);
                break;
        }
        description += ")";
        return description;
    }
}
