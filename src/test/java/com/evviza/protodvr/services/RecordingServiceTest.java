/*
 * Drives the recording service together with the camera screen under Robolectric, using fake
 * camera, camcorder profile, sensor and window shadows. Most tests press Record, build the service
 * from the intent the screen started and wait until its MediaRecorder reports recording, and the
 * service is stopped after each test. The tests cover clip rolling, a storage limit that spares
 * favourites, and stopping from the screen, the notification or by leaving. They also cover legacy
 * overlay recording, a missing overlay permission, accidents that favourite the current clip,
 * profile fallback, and time-lapse capture rate and clip length.
 */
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
import static org.junit.Assert.assertNotSame;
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
import com.evviza.protodvr.adapters.ExpandableAdapter;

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
    /**
     * Holds the camera screen of the current test; record() sets it so later steps can press its
     * button or recreate it.
     */
    private ActivityController<CameraActivity> screen;
    private RecordingService service;

    @Before
    public void setUp() {
        // Tasks run inline so the service's background work finishes within each step.
        Fixtures.runTasksInline();
        // Overlay permission is on for every test unless a test turns it off itself.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A single back-facing camera 0 is registered both for the old Camera API and for camera2,
        // so either recording path can find it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // Only a 1080p profile exists at first; tests add other qualities themselves.
        addProfile(CamcorderProfile.QUALITY_1080P, 1920, 1080);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf((CameraManager) app().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    /**
     * Registers a profile for camera 0 with a 60 s duration and MPEG-4 H.264 video at 17000000
     * bit/s and 30 frame/s in the given size. Its audio is AAC at 96000 bit/s and 48000 Hz in two
     * channels.
     */
    static void addProfile(int quality, int width, int height) {
        ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(60, quality,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 17000000, 30, width, height,
                MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
    }

    /** Record on the camera screen, then the service that the screen started, until it records. */
    private void record() throws InterruptedException {
        screen = Robolectric.buildActivity(CameraActivity.class).setup();
        screen.get().findViewById(R.id.record_button).performClick();
        Intent started = shadowOf(app()).getNextStartedService();
        // The start intent must carry the current orientation, which is 0 here.
        assertEquals(0, started.getIntExtra("CURR_ORIENTATION", -1));
        // Robolectric does not run the started service by itself, so it is built from the captured
        // intent and given start id 1.
        service = Robolectric.buildService(RecordingService.class, started).create().startCommand(0, 1).get();
        idle();
        // Waiting is skipped while the service has no recorder, so a test that must first supply a
        // surface, or that expects the service to stop, can go on.
        if (service.mediaRecorder != null) awaitRecording();
    }

    @After
    public void stopRecording() {
        // Stopping after each test keeps a running recorder and its timers from carrying over into
        // the next test.
        if (service != null) service.stopRecordingService();
    }

    private void awaitRecording() throws InterruptedException {
        // Polls up to 200 times at 10 ms, about two seconds, because the recorder may reach the
        // recording state only after the calling step returns.
        for (int i = 0; i < 200 && shadowOf(service.mediaRecorder).getState() != ShadowMediaRecorder.STATE_RECORDING; i++) {
            Thread.sleep(10);
        }
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(service.mediaRecorder).getState());
    }

    private String notificationText() {
        // The notification text is expected to be the current clip's file name.
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }

    private String recordButtonText() {
        return ((Button) screen.get().findViewById(R.id.record_button)).getText().toString();
    }

    private void nextClip() throws InterruptedException {
        Thread.sleep(1100); // clip names have a resolution of one second
        // A minute of main looper time lets the service's clip timer roll over to the next clip,
        // and idle() then runs whatever that step posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        idle();
        awaitRecording();
    }

    @Test
    public void recordStartsClipsOneAfterAnother() throws Exception {
        record();
        assertEquals("Stop", recordButtonText());
        File first = new File(service.outputFile);
        // Clips go to the app's videos folder by default.
        assertEquals(dir("/videos/"), first.getParentFile());
        ShadowMediaRecorder recorder = shadowOf(service.mediaRecorder);
        assertEquals(service.outputFile, recorder.getOutputPath());
        // 1080 is the height of the only registered profile.
        assertEquals(1080, recorder.getVideoHeight());
        // On the camera2 path the recorder takes its frames from a surface rather than from the
        // camera directly.
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        assertEquals(first.getName(), notificationText());

        nextClip();
        assertNotEquals(first.getPath(), service.outputFile);
        assertEquals(new File(service.outputFile).getName(), notificationText());
        // The recreated screen must still show Stop, since the service keeps recording.
        screen.recreate();
        assertEquals("Stop", recordButtonText());
    }

    @Test
    public void clipsPastTheStorageLimitGoOldestFirstButFavouritesStay() throws Exception {
        // Three existing clips of size 1500 already exceed a limit of 2000, so once a clip rolls
        // over the service has to free space.
        prefs().edit().putString("pref_storage_size", "2000").apply();
        File videos = dir("/videos/");
        File oldest = file(videos, "a.mp4", 1500, 1000000);
        File favourite = file(videos, "b.mp4", 1500, 2000000);
        File newer = file(videos, "c.mp4", 1500, 3000000);
        // Marks b.mp4 as a favourite before recording starts, so the cleanup must skip it even
        // though it is older than c.mp4.
        new ExpandableAdapter.FavoritesAsyncTask(false, app(), "b.mp4").execute();
        record();
        nextClip();
        assertFalse(oldest.exists());
        assertTrue(favourite.exists());
        assertTrue(newer.exists());
    }

    @Test
    public void stopOnTheScreenEndsTheRecording() throws Exception {
        record();
        screen.get().findViewById(R.id.record_button).performClick();
        Intent stop = shadowOf(app()).getNextStartedService();
        // The screen's second click sends a stop intent marked STOP_PRESSED instead of stopping
        // the service itself.
        assertTrue(stop.getBooleanExtra(RecordingBaseService.STOP_PRESSED, false));
        // Robolectric does not deliver that intent, so it is passed to onStartCommand by hand.
        service.onStartCommand(stop, 0, 2);
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The recorder must end up released, not just stopped.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(service.mediaRecorder).getState());
        // The screen learns of the stop and turns its button back to Record.
        assertEquals("Record", recordButtonText());
    }

    @Test
    public void notificationStopActionEndsTheRecordingAndTheScreenShowsRecord() throws Exception {
        record();
        // The first action of the foreground notification is the stop action, and the intent saved
        // in its PendingIntent is replayed.
        Notification.Action stopAction = shadowOf(service).getLastForegroundNotification().actions[0];
        Intent stop = shadowOf(stopAction.actionIntent).getSavedIntent();
        service.onStartCommand(stop, 0, 2);
        // The stop intent is delivered twice, yet only one ACTION_STOP broadcast may result.
        service.onStartCommand(stop, 0, 3);
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, shadowOf(app()).getBroadcastIntents().stream()
                .filter(sent -> RecordingBaseService.ACTION_STOP.equals(sent.getAction())).count());
        assertEquals("Record", recordButtonText());
    }

    @Test
    public void legacyModeRecordsThroughTheOldCameraInAnOverlay() throws Exception {
        // Legacy mode makes the service record through the old Camera API into a window overlay.
        prefs().edit().putBoolean("pref_legacy_mode", true).apply();
        record();
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        SurfaceView overlay = null;
        // The service adds its overlay to the window manager, and the last SurfaceView among the
        // added views is taken as that overlay.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof SurfaceView) overlay = (SurfaceView) view;
        }
        // The overlay is one pixel wide.
        assertEquals(1, overlay.getLayoutParams().width);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(overlay)).getFakeSurfaceHolder();
        // Robolectric never creates the surface, so each registered callback is told of it by hand
        // to let the service go on with recording.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        awaitRecording();
        ShadowMediaRecorder recorder = shadowOf(service.mediaRecorder);
        assertEquals(MediaRecorder.VideoSource.CAMERA, recorder.getVideoSource());
        // The old camera must be previewing while the recorder uses it.
        assertTrue(shadowOf(recorder.getCamera()).isPreviewing());
    }

    @Test
    public void withoutOverlayPermissionTheServiceSaysSoAndStops() throws Exception {
        // Without overlay permission the service is expected to show a toast, stop itself and
        // leave the screen at Record.
        ShadowSettings.setCanDrawOverlays(false);
        record();
        assertEquals(app().getString(R.string.background_alert_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Record", recordButtonText());
    }

    @Test
    public void leavingTheScreenStopsTheRecordingWithoutBackgroundRecording() throws Exception {
        record();
        // With background recording left off, leaving the screen sends a stop intent marked
        // STOP_PRESSED.
        screen.pause().stop();
        assertTrue(shadowOf(app()).getNextStartedService().getBooleanExtra(RecordingBaseService.STOP_PRESSED, false));
    }

    @Test
    public void anAccidentMakesTheCurrentClipAFavourite() throws Exception {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // A service that is created but not recording must ignore an accident.
        RecordingService notRecording = Robolectric.buildService(RecordingService.class).create().get();
        notRecording.onAccidentDetected();
        assertFalse(notRecording.accidentOccurred);
        record();
        // An x acceleration of 300 is expected to exceed the default accident threshold.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{300, 0, 0}).build(), accelerometer);
        idle();
        // The clip being recorded at that moment is the one stored as a favourite.
        assertTrue(favorites().contains(new File(service.outputFile).getName()));
        assertEquals(app().getString(R.string.accident_occurred), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theProfileFallsToTheNextLowerQualityAndTimeLapseTakesItsOwn() {
        // The profile choice reads the quality preference at each call, so each preference edit
        // below applies to the call after it.
        RecordingService service = Robolectric.buildService(RecordingService.class).create().get();
        service.app = app();
        addProfile(CamcorderProfile.QUALITY_TIME_LAPSE_720P, 1280, 720);
        addProfile(CamcorderProfile.QUALITY_HIGH, 1920, 1080);
        // 2160 is requested, but the maximum is 1920 by 1080 and no 2160 profile exists, so the
        // next lower registered quality, 1080P, is chosen.
        prefs().edit().putString("pref_video_quality", "2160").apply();
        service.maxResolution = service.new VideoSize(1920, 1080);
        assertEquals(CamcorderProfile.QUALITY_1080P, service.getValidCamcorderProfile(false).quality);
        // With a 3840 by 2160 maximum, the 1080P profile is stretched to that size and its
        // 17000000 bit rate is raised to 47600000.
        service.maxResolution = service.new VideoSize(3840, 2160);
        CamcorderProfile stretched = service.getValidCamcorderProfile(false);
        assertEquals(3840, stretched.videoFrameWidth);
        assertEquals(2160, stretched.videoFrameHeight);
        assertEquals(47600000, stretched.videoBitRate);
        prefs().edit().putString("pref_video_quality", "720").apply();
        // With time-lapse on, the 720 choice maps to the time-lapse 720P profile instead of a
        // normal one.
        assertEquals(CamcorderProfile.QUALITY_TIME_LAPSE_720P, service.getValidCamcorderProfile(true).quality);
    }

    @Test
    public void timeLapseCapturesAtTheRateOverTheSpeedAndRollsAfterDurationTimesSpeed() throws Exception {
        // A time-lapse clip rolls after the clip duration times the speed, which is 600 s here: at
        // 599 s the first recorder is still in use, and at 600 s a new one has replaced it.
        prefs().edit().putBoolean("pref_timelapse", true).putString("pref_timelapse_speed", "10").apply();
        record();
        MediaRecorder first = service.mediaRecorder;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(599000));
        assertSame(first, service.mediaRecorder);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        idle();
        assertNotSame(first, service.mediaRecorder);

        double[] rate = new double[1];
        // This MediaRecorder subclass records the capture rate instead of applying it, so the rate
        // can be read back.
        service.mediaRecorder = new MediaRecorder() {
            @Override
            public void setCaptureRate(double fps) {
                rate[0] = fps;
            }
        };
        service.setupMediaRecorderParameters();
        // The profile records at 30 frame/s, and 30 / 10 gives a capture rate of 3.
        assertEquals(3, rate[0], 0);
    }
}
