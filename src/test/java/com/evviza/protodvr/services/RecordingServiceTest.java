package com.evviza.protodvr.services;

import static com.evviza.protodvr.Fixtures.app;
import static com.evviza.protodvr.Fixtures.dir;
import static com.evviza.protodvr.Fixtures.favorites;
import static com.evviza.protodvr.Fixtures.file;
import static com.evviza.protodvr.Fixtures.idle;
import static com.evviza.protodvr.Fixtures.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.evviza.protodvr.Fixtures;
import com.evviza.protodvr.R;
import com.evviza.protodvr.activities.CameraActivity;
import com.evviza.protodvr.data.Favorite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordingServiceTest {
    private ActivityController<CameraActivity> screen;
    private RecordingService service;

    @Before
    public void setUp() {
        Fixtures.runTasksInline();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        addProfile(CamcorderProfile.QUALITY_1080P, 1920, 1080);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf((CameraManager) app().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    static void addProfile(int quality, int width, int height) {
        ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(60, quality,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 17000000, 30, width, height,
                MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
    }

    /** Record on the camera screen, then the service that the screen started. */
    private RecordingService record() {
        screen = Robolectric.buildActivity(CameraActivity.class).setup();
        screen.get().findViewById(R.id.record_button).performClick();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(0, started.getIntExtra("CURR_ORIENTATION", -1));
        service = Robolectric.buildService(RecordingService.class, started).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    @After
    public void stopRecording() {
        if (service != null) service.stopRecordingService();
    }

    private static void awaitRecording(RecordingService service) throws InterruptedException {
        for (int i = 0; i < 200 && shadowOf(service.mediaRecorder).getState() != ShadowMediaRecorder.STATE_RECORDING; i++) {
            Thread.sleep(10);
        }
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(service.mediaRecorder).getState());
    }

    private static String notificationText(RecordingService service) {
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }

    private String recordButtonText() {
        return ((Button) screen.get().findViewById(R.id.record_button)).getText().toString();
    }

    private static void nextClip(RecordingService service) throws InterruptedException {
        Thread.sleep(1100); // clip names have a resolution of one second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        idle();
        awaitRecording(service);
    }

    @Test
    public void recordStartsClipsOneAfterAnother() throws Exception {
        RecordingService service = record();
        awaitRecording(service);
        assertEquals("Stop", recordButtonText());
        File first = new File(service.outputFile);
        assertEquals(dir("/videos/"), first.getParentFile());
        ShadowMediaRecorder recorder = shadowOf(service.mediaRecorder);
        assertEquals(service.outputFile, recorder.getOutputPath());
        assertEquals(1080, recorder.getVideoHeight());
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        assertEquals(first.getName(), notificationText(service));

        nextClip(service);
        assertNotEquals(first.getPath(), service.outputFile);
        assertEquals(new File(service.outputFile).getName(), notificationText(service));
    }

    @Test
    public void clipsPastTheStorageLimitGoOldestFirstButFavouritesStay() throws Exception {
        prefs().edit().putString("pref_storage_size", "2000").apply();
        File videos = dir("/videos/");
        File oldest = file(videos, "a.mp4", 1500, 1000000);
        File favourite = file(videos, "b.mp4", 1500, 2000000);
        File newer = file(videos, "c.mp4", 1500, 3000000);
        Fixtures.offMain(() -> {
            app().getFavoritesDatabase().favoriteDao().insert(new Favorite("b.mp4"));
            return null;
        });
        RecordingService service = record();
        awaitRecording(service);
        nextClip(service);
        assertFalse(oldest.exists());
        assertTrue(favourite.exists());
        assertTrue(newer.exists());
    }

    @Test
    public void stopOnTheScreenEndsTheRecording() throws Exception {
        RecordingService service = record();
        awaitRecording(service);
        screen.get().findViewById(R.id.record_button).performClick();
        Intent stop = shadowOf(app()).getNextStartedService();
        assertTrue(stop.getBooleanExtra(RecordingBaseService.STOP_PRESSED, false));
        service.onStartCommand(stop, 0, 2);
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(service.mediaRecorder).getState());
        assertEquals("Record", recordButtonText());
    }

    @Test
    public void notificationStopActionEndsTheRecordingAndTheScreenShowsRecord() throws Exception {
        RecordingService service = record();
        awaitRecording(service);
        Notification.Action stopAction = shadowOf(service).getLastForegroundNotification().actions[0];
        service.onStartCommand(shadowOf(stopAction.actionIntent).getSavedIntent(), 0, 2);
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Record", recordButtonText());
    }

    @Test
    public void legacyModeRecordsThroughTheOldCameraInAnOverlay() throws Exception {
        prefs().edit().putBoolean("pref_legacy_mode", true).apply();
        RecordingService service = record();
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        SurfaceView overlay = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof SurfaceView) overlay = (SurfaceView) view;
        }
        assertEquals(1, overlay.getLayoutParams().width);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(overlay)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        awaitRecording(service);
        ShadowMediaRecorder recorder = shadowOf(service.mediaRecorder);
        assertEquals(MediaRecorder.VideoSource.CAMERA, recorder.getVideoSource());
        assertSame(ShadowCamera.getLastOpenedCameraId(), 0);
        assertTrue(shadowOf(recorder.getCamera()).isPreviewing());
    }

    @Test
    public void withoutOverlayPermissionTheServiceSaysSoAndStops() {
        ShadowSettings.setCanDrawOverlays(false);
        RecordingService service = record();
        assertEquals(app().getString(R.string.background_alert_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Record", recordButtonText());
    }

    @Test
    public void leavingTheScreenStopsTheRecordingWithoutBackgroundRecording() {
        record();
        screen.pause().stop();
        assertTrue(shadowOf(app()).getNextStartedService().getBooleanExtra(RecordingBaseService.STOP_PRESSED, false));
    }

    @Test
    public void anAccidentMakesTheCurrentClipAFavourite() throws Exception {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        RecordingService service = record();
        awaitRecording(service);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{300, 0, 0}).build(), accelerometer);
        idle();
        assertTrue(favorites().contains(new File(service.outputFile).getName()));
        assertEquals(app().getString(R.string.accident_occurred), ShadowToast.getTextOfLatestToast());
    }
}
