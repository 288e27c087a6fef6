/*
 * Each start command that is not a finishing one opens a camera. In safe mode that is the legacy
 * Camera on its index; otherwise it is the Camera2 device on its id. Clips are then recorded in a
 * chain: startVideo builds a recorder for one clip, and once that clip's recorder has been
 * released, mediaRecorderStopped starts the next. Every failure goes through cameraError, which
 * shows a toast and stops the service. The static `recording` flag, raised at the start command
 * and lowered in releaseCamera, is how the launcher screen learns whether a session is running.
 */
package com.evviza.protodvr.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.evviza.protodvr.R;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Records clips one after another: through Camera2 on the chosen camera id, or in legacy mode
 * through android.hardware.Camera with its preview in a 1x1 overlay window.
 */
public class RecordingService extends RecordingBaseService {
    /**
     * Kept static so the activity can read it without binding to the service.
     */
    private static boolean recording;

    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private Camera camera;
    private SurfaceView overlayView;

    public static boolean isRecording() {
        return recording;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        // If the base's handling has set isFinishing, no camera is opened and `recording` keeps
        // its current value.
        if (isFinishing) {
            return result;
        }
        recording = true;
        try {
            if (app.getDvrSettings().getIsSafeMode()) {
                camera = Camera.open(app.getDvrSettings().getCamera());
                // In legacy mode the camera must already be open, because getMaxVideoResolution
                // reads its parameters; on the Camera2 path camera is null, so camera
                // characteristics are read instead.
                maxResolution = getMaxVideoResolution();
                showLegacyPreview();
            } else {
                maxResolution = getMaxVideoResolution();
                openCamera2();
            }
        } catch (RuntimeException | CameraAccessException e) {
            cameraError();
        }
        return result;
    }

    private void openCamera2() throws CameraAccessException {
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        // Opening is asynchronous: recording begins in onOpened on recHandler's thread, not when
        // this method returns.
        manager.openCamera(app.getDvrSettings().getCameraIndexLollipop(), new CameraDevice.StateCallback() {
            @Override
            public void onOpened(@NonNull CameraDevice device) {
                cameraDevice = device;
                // The notification is updated only when setup succeeded; on failure startVideo has
                // already stopped the service.
                if (startVideo()) {
                    updateNotification();
                }
            }

            @Override
            public void onDisconnected(@NonNull CameraDevice device) {
                // The device is kept even on failure, so that releaseCamera closes it.
                cameraDevice = device;
                cameraError();
            }

            @Override
            public void onError(@NonNull CameraDevice device, int error) {
                cameraDevice = device;
                cameraError();
            }
        }, recHandler);
    }

    /**
     * The legacy camera needs a preview surface to record; it lives in a 1x1 overlay window.
     */
    private void showLegacyPreview() {
        // Without permission to draw over other apps, no overlay is added, so surfaceCreated never
        // fires and no clip starts from this path.
        if (!hasDrawPermission()) {
            return;
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlayView = new SurfaceView(this);
        overlayView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                try {
                    // The preview has to be running on a real surface before the legacy camera can
                    // be handed to MediaRecorder.
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                    if (startVideo()) {
                        updateNotification();
                    }
                } catch (IOException | RuntimeException e) {
                    cameraError();
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            }
        });
        // The window parameters come from the base; adding the view is what eventually triggers
        // surfaceCreated.
        windowManager.addView(overlayView, getLayoutParams());
    }

    /**
     * Starts one clip: a new recorder set up by the base, fed by the open camera. Returns false
     * when the camera failed and the service stops.
     */
    private boolean startVideo() {
        try {
            // Each clip gets a new MediaRecorder, because the previous one has been reset and
            // released by the time mediaRecorderStopped runs.
            mediaRecorder = new MediaRecorder();
            if (camera != null) {
                // unlock hands the legacy camera to MediaRecorder and must come before setCamera.
                camera.unlock();
                mediaRecorder.setCamera(camera);
            }
            setupMediaRecorderParameters();
            // The orientation hint must be set before prepare, and so must the base's parameters
            // on the line above.
            mediaRecorder.setOrientationHint(getOrientationHint());
            if (camera != null) {
                // overlayView is non-null here, because the legacy path only reaches startVideo
                // from the overlay's surfaceCreated.
                mediaRecorder.setPreviewDisplay(overlayView.getHolder().getSurface());
                mediaRecorder.prepare();
                startRecorder();
            } else {
                mediaRecorder.prepare();
                // Camera2 can only use the recorder's surface after prepare, so prepare comes
                // first. The recorder starts only in onConfigured, once the repeating record
                // request is sending frames to that surface.
                final Surface surface = mediaRecorder.getSurface();
                cameraDevice.createCaptureSession(Collections.singletonList(surface),
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(@NonNull CameraCaptureSession session) {
                                try {
                                    captureSession = session;
                                    CaptureRequest.Builder request =
                                            cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                                    request.addTarget(surface);
                                    session.setRepeatingRequest(request.build(), null, null);
                                    startRecorder();
                                } catch (CameraAccessException | RuntimeException e) {
                                    cameraError();
                                }
                            }

                            @Override
                            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                                cameraError();
                            }
                        }, recHandler);
            }
            // True only means setup began. On the Camera2 path, later failures arrive through the
            // session callbacks and cameraError, not through this return value.
            return true;
        } catch (IOException | CameraAccessException | RuntimeException e) {
            cameraError();
            return false;
        }
    }

    private void startRecorder() {
        startMediaRecorder();
        // VIDEO_RECORDER_ON is raised only after startMediaRecorder has returned without throwing.
        VIDEO_RECORDER_ON = true;
    }

    /**
     * The clip is turned by the camera's sensor orientation and the device's orientation, the
     * other way round for a front camera.
     */
    private int getOrientationHint() throws CameraAccessException {
        int sensorOrientation;
        boolean front;
        if (camera != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(app.getDvrSettings().getCamera(), info);
            sensorOrientation = info.orientation;
            front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            CameraCharacteristics characteristics = getCharacteristics();
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // A missing sensor orientation counts as 0, and a missing lens facing counts as
            // back-facing.
            sensorOrientation = orientation == null ? 0 : orientation;
            front = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        }
        // With cachedOrientation 90: a back sensor at 90 gives (90+90)%360 = 180, and a front
        // sensor at 270 gives (270-90+360)%360 = 180. Adding 360 keeps the front result
        // non-negative: sensor 90 with orientation 270 gives 180.
        return front ? (sensorOrientation - cachedOrientation + 360) % 360
                : (sensorOrientation + cachedOrientation) % 360;
    }

    private CameraCharacteristics getCharacteristics() throws CameraAccessException {
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        return manager.getCameraCharacteristics(app.getDvrSettings().getCameraIndexLollipop());
    }

    /**
     * Any failure ends the whole service, not just the current clip, after showing the error
     * toast.
     */
    private void cameraError() {
        displayToastWithMessage(R.string.camera_error_occured);
        stopRecordingService();
    }

    @Override
    public void mediaRecorderStopped() {
        // A clip stopped by the user's stop is followed by none.
        if (!isFinishing && startVideo()) {
            super.mediaRecorderStopped();
        }
    }

    @Override
    protected VideoSize getMaxVideoResolution() {
        // This returns null when no sizes are listed, when the stream map is missing or when
        // characteristics cannot be read.
        VideoSize max = null;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
            // getSupportedVideoSizes returns null when the camera has no video sizes separate from
            // its preview sizes, so the preview sizes are used in that case.
            for (Camera.Size size : sizes != null ? sizes : parameters.getSupportedPreviewSizes()) {
                max = larger(max, size.width, size.height);
            }
        } else {
            try {
                StreamConfigurationMap map = getCharacteristics().get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) {
                    for (Size size : map.getOutputSizes(MediaRecorder.class)) {
                        max = larger(max, size.getWidth(), size.getHeight());
                    }
                }
            } catch (CameraAccessException e) {
                return null;
            }
        }
        return max;
    }

    private VideoSize larger(VideoSize max, int width, int height) {
        // Sizes are compared by pixel area, and a tie keeps the earlier one. For example,
        // 1920x1080 (2,073,600 pixels) beats 1280x720 (921,600 pixels).
        return max == null || width * height > max.width * max.height ? new VideoSize(width, height) : max;
    }

    @Override
    protected PendingIntent getStopIntent() {
        Intent intent = new Intent(this, RecordingService.class).putExtra(STOP_PRESSED, true);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent, with
        // its extras replaced each time.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void releaseCamera() {
        super.releaseCamera();
        // The flag is lowered once the base's release has run. Each resource below is closed only
        // if it is held and is then set to null, so calling this again releases nothing twice.
        recording = false;
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (overlayView != null) {
            // windowManager was set in showLegacyPreview whenever overlayView was created, so it
            // is non-null here.
            windowManager.removeView(overlayView);
            overlayView = null;
        }
    }
}
