/*
 * Runs a foreground recording service that writes camera video into fixed-length files, starting
 * each next file on a timer and trimming old files to a storage budget. onStartCommand sets up in
 * order: overlay check, orientation listener, notification builder, recHandler, an async favorites
 * fetch that calls back receiveResults, and accident sensors, then calls startForeground.
 * Recording moves through setupMediaRecorderParameters, startMediaRecorder, and startNewVideo,
 * which stops the current file on a background release task whose callback refreshes the
 * notification. A detected accident marks the current file and the next one as favorites so
 * clearSpace spares them. stopRecordingService tears all of this down once, guarded by
 * isFinishing.
 */
package com.evviza.protodvr.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.evviza.protodvr.DVRApplication;
import com.evviza.protodvr.R;
import com.evviza.protodvr.activities.CameraActivity;
import com.evviza.protodvr.activities.FavoritesCallback;
import com.evviza.protodvr.adapters.ExpandableAdapter;
import com.evviza.protodvr.settings.DvrSettings;
import com.evviza.protodvr.utils.AccidentDetectionCallback;
import com.evviza.protodvr.utils.AccidentDetectionManager;
import com.evviza.protodvr.utils.FileUtils;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

// Do not add base implementation methods
// for methods that won't rarely be used in the inheritor
public class RecordingBaseService extends Service
        implements FavoritesCallback, MediaRecorderStoppedCallback, AccidentDetectionCallback {
    private static final String TAG = RecordingBaseService.class.getSimpleName();

    /**
     * Shared by every startForeground call, so updateNotification replaces the same notification
     * instead of adding one.
     */
    public static final int NOTIFICATION_ID = 13456;

    // Broadcast settings
    public static final String ACTION_STOP = "action_stop";
    /**
     * Boolean extra key; when true, onStartCommand stops the service instead of starting it.
     */
    public static final String STOP_PRESSED = "STOP_PRESSED";

    // Default settings
    public static final int DEFAULT_ORIENTATION = 90;

    // Recording services
    protected boolean accidentOccurred;
    /**
     * Gates stopCurrentVideo and onAccidentDetected; releaseCamera clears it, so a second stop
     * does not touch the recorder again.
     */
    protected boolean VIDEO_RECORDER_ON = false;
    protected MediaRecorder mediaRecorder = null;
    protected String outputFile;
    /**
     * When set, startNewVideo keeps the finished file out of mVideoFiles, so clearSpace never
     * picks it for deletion.
     */
    protected boolean currentIsFavorite = false;

    // Handlers
    protected Handler recHandler;
    /**
     * Created in onCreate, which runs on the main thread, so toasts posted from recorder threads
     * show on the main looper.
     */
    protected Handler toastHandler;

    // Orientation listener
    protected OrientationEventListener mListener;
    /**
     * Holds 0, 90, 180 or 270 once the listener reports, or whatever value the CURR_ORIENTATION
     * extra carried.
     */
    int cachedOrientation;

    // Window manager
    protected WindowManager windowManager;

    /**
     * Built once in onStartCommand and reused by updateNotification, which only swaps the content
     * text.
     */
    NotificationCompat.Builder notificationBuilder;

    // Accident detection listener
    private AccidentDetectionManager mAccidentDetectionManager;

    /**
     * File names (not paths) of favorite videos; assigned in receiveResults, and created empty on
     * first accident if still null.
     */
    protected Set<String> favorites;
    protected DVRApplication app;
    /**
     * Video files eligible for deletion, rebuilt from the videos folder in receiveResults;
     * startNewVideo appends each finished non-favorite file.
     */
    protected LinkedList<File> mVideoFiles;
    /**
     * Set after the first full stop so repeated stopRecordingService calls send ACTION_STOP and
     * call stopSelf only once.
     */
    protected boolean isFinishing = false;

    /**
     * Read only by getValidCamcorderProfile when 2160 is requested without a matching profile.
     */
    protected VideoSize maxResolution;

    /**
     * Handles both start and stop requests; with START_STICKY the system may restart the service
     * with a null intent, which the null check allows. The order matters: notificationBuilder must
     * exist before getNotification, and recHandler before any startMediaRecorder call. The
     * favorites task finishes later, so favorites and mVideoFiles stay unset until receiveResults
     * runs.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            // A stop request returns right after cleanup, so none of the setup below runs.
            if (intent.getBooleanExtra(STOP_PRESSED, false)) {
                stopRecordingService();
                return super.onStartCommand(intent, flags, startId);
            } else if (intent.hasExtra("CURR_ORIENTATION")) {
                // The default is unused in practice, since hasExtra was just checked.
                cachedOrientation = intent.getIntExtra("CURR_ORIENTATION", DEFAULT_ORIENTATION);
            }
        }

        // Test if user has granted access
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            // Without overlay permission the service shows a toast and shuts down before any
            // recording setup.
            displayToastWithMessage(R.string.background_alert_toast);
            stopRecordingService();
            return super.onStartCommand(intent, flags, startId);
        }

        app = (DVRApplication) getApplication();
        // Create a directories if missing
        FileUtils.createDirsIfMissing(app);

        // Init orientation listener
        initOrientationListener();
        // Devices without a usable orientation sensor leave mListener null, which
        // stopRecordingService checks for.
        if (mListener.canDetectOrientation()) {
            mListener.enable();
        } else {
            mListener = null;
        }

        notificationBuilder =
                new NotificationCompat.Builder(this, "videoRecordingServiceChannel");

        // Init handlers
        recHandler = new Handler();

        // Fetch data from DB about favorite videos - receiveResults will be invoked
        new CameraActivity.FetchFavoritesAsyncTask(app, this).execute();

        // Init sensors listener
        mAccidentDetectionManager = new AccidentDetectionManager(getApplicationContext(), this,
                app.getDvrSettings().getAccidentDetectionThreshold());
        mAccidentDetectionManager.startListening();

        // Promotes to foreground before returning, using the notification that getNotification
        // builds from notificationBuilder.
        startForeground(NOTIFICATION_ID, getNotification());
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Made here, since the overlay check in onStartCommand already shows a toast.
        toastHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Describes a 1 by 1 pixel overlay window at the top left corner. FLAG_NOT_TOUCH_MODAL and
     * FLAG_NOT_FOCUSABLE let touches and key input pass to other windows, so the overlay does not
     * block the screen.
     */
    protected WindowManager.LayoutParams getLayoutParams() {
        // Begin windows manager logic
        final int type;
        // Set the type of the layout to TYPE_APPLICATION_OVERLAY since
        // TYPE_SYSTEM_OVERLAY has been deprecated as of Android OREO
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, // Width
                1, // Height
                type, // Type of window
                flags, // Flags
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    private void initOrientationListener() {
        // Converts raw sensor degrees into four buckets and stores them in cachedOrientation. For
        // example 100 maps to 90, 350 and 20 both map to 0, and ORIENTATION_UNKNOWN also yields 0.
        mListener = new OrientationEventListener(getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int sensorValue) {
                int value = 0;
                if (sensorValue == ORIENTATION_UNKNOWN
                        || (sensorValue >= 315 && sensorValue < 360)
                        || (sensorValue >= 0 && sensorValue < 45))
                    value = 0;
                else if (sensorValue >= 45 && sensorValue < 135)
                    value = 90;
                else if (sensorValue >= 135 && sensorValue < 225)
                    value = 180;
                else if (sensorValue >= 225 && sensorValue < 315)
                    value = 270;

                // Only writes when the bucket changes, so small tilts inside a bucket leave the
                // value as is.
                if (cachedOrientation != value) {
                    cachedOrientation = value;
                }
            }
        };
    }

    /**
     * Safe to call from any thread because the Toast is created on toastHandler's looper;
     * toastHandler must already exist, which onCreate ensures.
     */
    protected void displayToastWithMessage(final int resourceID) {
        toastHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RecordingBaseService.this, resourceID, Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void displayToastWithMessage(final String message) {
        toastHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RecordingBaseService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Tapping the notification brings CameraActivity forward; CLEAR_TOP with SINGLE_TOP reuses an
     * existing instance instead of stacking a new one. The stop action uses getStopIntent, which
     * returns null in this class. The chronometer shows elapsed time instead of a timestamp.
     */
    private Notification getNotification() {
        PendingIntent stopIntent = getStopIntent();

        Intent notificationIntent = new Intent(this, CameraActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        return notificationBuilder
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(FileUtils.getFilenameWithoutExtension() + ".mp4")
                .addAction(R.drawable.ic_stop, getString(R.string.notification_stop), stopIntent)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.ic_shortcut_notification)
                .setShowWhen(false)
                .setUsesChronometer(true)
                .build();
    }

    /**
     * Runs from ReleaseRecorderAsyncTask.onPostExecute only when stopCurrentVideo was called with
     * notify true.
     */
    @Override
    public void mediaRecorderStopped() {
        updateNotification();
    }

    /**
     * Shows the name of the file in outputFile, so it reflects whichever path
     * setupMediaRecorderParameters last assigned.
     */
    protected void updateNotification() {
        startForeground(NOTIFICATION_ID,
                notificationBuilder.setContentText(new File(outputFile).getName()).build());
    }

    /**
     * Cancels the pending next-file timer first, so startNewVideo cannot fire during teardown,
     * then stops sensors, the current file and the camera. It can be reached from the stop extra,
     * the missing-permission path, or the recorder-start thread on failure.
     */
    protected void stopRecordingService() {
        // Cancel callbacks
        if (recHandler != null) {
            recHandler.removeCallbacksAndMessages(null);
        }

        // Disable listeners
        if (mListener != null) {
            mListener.disable();
            mListener = null;
        }

        if (mAccidentDetectionManager != null) {
            mAccidentDetectionManager.stopListening();
            mAccidentDetectionManager = null;
        }

        // Passes false so the release task does not update a notification that is about to be
        // removed.
        stopCurrentVideo(false);
        releaseCamera();

        if (!isFinishing) {
            sendBroadcast(new Intent(RecordingBaseService.ACTION_STOP));
            // Removes the notification before stopSelf; the broadcast lets other components react
            // to the stop.
            stopForeground(true);
            stopSelf();
            isFinishing = true;
        }
    }

    /**
     * Stopping only happens while VIDEO_RECORDER_ON is set. Runtime errors from stop are swallowed
     * so the recorder is still released and shutdown can carry on releasing the camera.
     */
    protected void stopCurrentVideo(boolean notify) {
        if (VIDEO_RECORDER_ON) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Ignore all errors
            }
            // Release runs off the calling thread; the task keeps its own reference, so the
            // mediaRecorder field itself is left as is here.
            ReleaseRecorderAsyncTask release = new ReleaseRecorderAsyncTask(mediaRecorder, notify ? this : null);
            release.execute();
        }
    }

    /**
     * start is run on a new thread, and a failure there shows a toast and stops the whole service.
     * The next-file timer is posted at once, not after start succeeds. In time-lapse mode the
     * delay scales by the speed, e.g. 60000 ms with speed 10 gives 600000 ms, because each
     * wall-clock minute yields far less playback time.
     */
    protected void startMediaRecorder() {
        // Start recording in new thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaRecorder.start();
                } catch (RuntimeException e) {
                    displayToastWithMessage(R.string.camera_error_occured);
                    stopRecordingService();
                }
            }
        }).start();

        // Start a new video once the configured duration has passed
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                startNewVideo();
            }
        };

        recHandler.postDelayed(task, app.getDvrSettings().getVideoDuration() *
                (app.getDvrSettings().recordTimeLapse() ? app.getDvrSettings().getTimeLapseSpeed() : 1));
    }

    /**
     * Registers the finished file for cleanup unless it is a favorite or an accident clip, then
     * trims storage before stopping. Stopping with notify true leads to mediaRecorderStopped and a
     * notification refresh.
     */
    protected void startNewVideo() {
        File video = new File(outputFile);
        if (!currentIsFavorite && !accidentOccurred) {
            mVideoFiles.add(video);
        }
        // Trims storage against the settings limit; favorites is passed along as well.
        FileUtils.clearSpace(mVideoFiles, favorites, app, app.getDvrSettings().getStorageSize());

        // Stop old video
        stopCurrentVideo(true);
    }

    /**
     * MediaRecorder must be configured in order: output file, video and audio sources, output
     * format, then sizes, rates and encoders. Setting an encoder before the format, or a source
     * after it, throws IllegalStateException. outputFile changes here, so later updateNotification
     * calls show the new name.
     */
    protected void setupMediaRecorderParameters() {
        // Legacy (safe) mode off: Camera2 feeds the recorder's surface.
        boolean useCamera2 = !app.getDvrSettings().getIsSafeMode();

        // Create a new file name for the new video and add it to the list
        outputFile = new File(FileUtils.getFullPath("/videos/", app),
                FileUtils.getFilenameWithoutExtension() + ".mp4").getAbsolutePath();

        mediaRecorder.setOutputFile(outputFile);
        Log.d(TAG, "Saving file to " + outputFile);

        // After an accident every new file is also a favorite, since accidentOccurred stays set.
        if (accidentOccurred) {
            final File video = new File(outputFile);
            // Set current video as favorite if there is an accident
            favorites = favorites == null ? new HashSet<String>() : favorites;
            favorites.add(video.getName());

            // FavoritesAsyncTask is started on the main looper, as AsyncTask.execute expects the
            // UI thread and this method may run elsewhere.
            new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new ExpandableAdapter.FavoritesAsyncTask(false, app, video.getName()).execute();
                }
            });
        }

        // Record in time lapse mode
        boolean timeLapse = app.getDvrSettings().recordTimeLapse();
        CamcorderProfile camcorderProfile = getValidCamcorderProfile(timeLapse);

        if (!timeLapse) {
            // SURFACE only when Camera2 is in use and the API level supports it; otherwise the
            // legacy camera feeds the recorder.
            mediaRecorder.setVideoSource(isLollipop() && useCamera2 ?
                    MediaRecorder.VideoSource.SURFACE : MediaRecorder.VideoSource.CAMERA);
            boolean recordAudio = app.getDvrSettings().recordAudio();

            if (recordAudio) {
                // Must come before setOutputFormat below; the source follows the same Camera2 or
                // legacy choice as video.
                mediaRecorder.setAudioSource(useCamera2 ?
                        MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.CAMCORDER);
            }

            mediaRecorder.setOutputFormat(camcorderProfile.fileFormat);
            mediaRecorder.setVideoFrameRate(camcorderProfile.videoFrameRate);
            mediaRecorder.setVideoSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
            mediaRecorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);
            mediaRecorder.setVideoEncoder(camcorderProfile.videoCodec);

            // Set audio settings
            if (recordAudio) {
                mediaRecorder.setAudioEncodingBitRate(camcorderProfile.audioBitRate);
                mediaRecorder.setAudioChannels(camcorderProfile.audioChannels);
                mediaRecorder.setAudioSamplingRate(camcorderProfile.audioSampleRate);
                mediaRecorder.setAudioEncoder(camcorderProfile.audioCodec);
            }
        } else {
            // Time lapse records no audio, so no audio source or encoder is set.
            mediaRecorder.setVideoSource(isLollipop() && useCamera2 ?
                    MediaRecorder.VideoSource.SURFACE : MediaRecorder.VideoSource.CAMERA);

            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
            // Capture rate sets how often frames are taken while playback keeps the profile rate,
            // e.g. 30 fps with speed 10 captures 3 frames per second.
            mediaRecorder.setCaptureRate(camcorderProfile.videoFrameRate / app.getDvrSettings().getTimeLapseSpeed());
            mediaRecorder.setVideoFrameRate(camcorderProfile.videoFrameRate);
            mediaRecorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);
            mediaRecorder.setVideoEncoder(camcorderProfile.videoCodec);
        }
    }

    private boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Starts at the requested quality and falls through the cases to lower ones until the camera
     * reports a profile, ending at QUALITY_HIGH. For example a 1080 request on a camera without
     * 1080P but with 720P returns the 720P profile. In time-lapse mode a missing time-lapse
     * profile at one level returns that level's regular profile, not a lower time-lapse one.
     */
    protected CamcorderProfile getValidCamcorderProfile(boolean timeLapse) {
        // Profiles of the camera that records: the legacy index, or the chosen Camera2 id.
        int cameraId = app.getDvrSettings().getIsSafeMode() ? app.getDvrSettings().getCamera()
                : Integer.parseInt(app.getDvrSettings().getCameraIndexLollipop());
        // Fall through to lower qualities when the requested one is not available
        switch (app.getDvrSettings().getVideoQuality()) {
            case DvrSettings.VIDEO_QUALITY_2160:
                if (isLollipop() && CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_2160P)
                        && timeLapse) {
                    return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_2160P);
                } else if (isLollipop() && CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_2160P)) return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_2160P);
                else if (!timeLapse && maxResolution.height == DvrSettings.VIDEO_QUALITY_2160) {
                    CamcorderProfile camcorderProfile =
                            CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
                    camcorderProfile.videoFrameWidth = maxResolution.width;
                    camcorderProfile.videoFrameHeight = maxResolution.height;
                    // Raises bitrate for the larger frame, e.g. 17000000 becomes 47600000 after
                    // truncation to int.
                    camcorderProfile.videoBitRate = (int) (camcorderProfile.videoBitRate * 2.8);
                    return camcorderProfile;
                } else {
                    // Do not break here, this is intentional
                }
            case DvrSettings.VIDEO_QUALITY_1080:
                if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_1080P)
                        && timeLapse) {
                    return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_1080P);
                } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P)) return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_1080P);
            case DvrSettings.VIDEO_QUALITY_720:
                if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_720P)
                        && timeLapse) {
                    return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_720P);
                } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P);
            case DvrSettings.VIDEO_QUALITY_480:
                if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_480P)
                        && timeLapse) {
                    return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_480P);
                } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
            case DvrSettings.VIDEO_QUALITY_QVGA:
                if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_QVGA)
                        && timeLapse) {
                    return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_QVGA);
                } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_QVGA);
            default:
                return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
        }
    }

    /**
     * Only clears the recording flag here; no recorder or camera object is released in this class.
     */
    protected void releaseCamera() {
        VIDEO_RECORDER_ON = false;
        Log.v(TAG, "Released camera and media recorder");
    }

    /**
     * Callback from FetchFavoritesAsyncTask started in onStartCommand; rebuilds the deletable file
     * list from the videos folder, passing along the fresh favorites set.
     */
    @Override
    public void receiveResults(Set<String> favorites) {
        this.favorites = favorites;

        // Populate file list in case we are play from background
        mVideoFiles =
                FileUtils.getLinkedList(FileUtils.getFullPath("/videos/", app), this.favorites);
    }

    /**
     * Resets and releases a stopped recorder on a background thread, then calls the callback on
     * the main thread. A null callback means no one is told when release ends.
     */
    public static class ReleaseRecorderAsyncTask extends AsyncTask<Void, Void, Void> {
        private MediaRecorder mediaRecorder;
        private MediaRecorderStoppedCallback callback;

        ReleaseRecorderAsyncTask(MediaRecorder mediaRecorder, MediaRecorderStoppedCallback callback) {
            this.mediaRecorder = mediaRecorder;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Reset before release returns the recorder to its initial state; any exception is
                // logged so onPostExecute still runs.
                mediaRecorder.reset(); // set state to initial
                mediaRecorder.release();
            } catch (Exception e) {
                Log.w("RecordingService:", "Error while closing media recorder.", e);
            }
            mediaRecorder = null;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.v(TAG, "Stopped media recorder");
            if (callback != null) {
                callback.mediaRecorderStopped();
            }
        }
    }

    /**
     * Ignored unless a recorder exists and recording is on. The current file is marked favorite in
     * memory and saved through FavoritesAsyncTask, and accidentOccurred makes later files
     * favorites too.
     */
    @Override
    public void onAccidentDetected() {
        if (mediaRecorder != null && VIDEO_RECORDER_ON) {
            accidentOccurred = true;
            if (outputFile != null) {
                File video = new File(outputFile);
                // Set current video as favorite if there is an accident
                favorites = favorites == null ? new HashSet<String>() : favorites;
                favorites.add(video.getName());

                new ExpandableAdapter.FavoritesAsyncTask(false, app, video.getName()).execute();
            }

            displayToastWithMessage(R.string.accident_occurred);
        }
    }

    /**
     * Below API level M, overlay permission is granted at install, so this returns true.
     */
    protected boolean hasDrawPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this);
        }
        else {
            // Check if Android version is older than M, then user has granted access during installation
            return true;
        }
    }

    /**
     * Returns null in this class.
     */
    protected VideoSize getMaxVideoResolution() {
        return null;
    }

    /**
     * Returns null in this class; the result is used as the notification's stop action.
     */
    protected PendingIntent getStopIntent() {
        return null;
    }

    /**
     * Width and height pair used for maxResolution.
     */
    protected class VideoSize {
        int width;
        int height;

        VideoSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
