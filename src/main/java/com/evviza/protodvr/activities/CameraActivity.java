/*
 * The launcher screen keeps one flag, `recording`, and the button text in step through
 * showRecording. The button flips the flag, the service's ACTION_STOP broadcast resets it, and
 * onResume reloads it from RecordingService's static state. On create it asks only for the
 * permissions still missing. The one-time move of old files runs as soon as write storage is
 * granted, whether that is already true at create time or comes in the permission result. Two
 * nested tasks do database reads and file deletion off the main thread for other screens.
 */
package com.evviza.protodvr.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evviza.protodvr.DVRApplication;
import com.evviza.protodvr.R;
import com.evviza.protodvr.services.RecordingBaseService;
import com.evviza.protodvr.services.RecordingService;
import com.evviza.protodvr.settings.DvrSettings;
import com.evviza.protodvr.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The launcher screen: starts and stops the recording service and opens the browse screen.
 */
public class CameraActivity extends AppCompatActivity {
    /**
     * These are checked one by one in onCreate, and only those not yet granted are requested.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int PERMISSIONS_REQUEST = 1;

    private DvrSettings dvrSettings;
    private Button recordButton;
    /**
     * Only showRecording changes this, so the flag and the button label cannot drift apart.
     */
    private boolean recording;

    /**
     * A stop broadcast only resets the button to record; nothing is sent back to the service, so
     * no second stop command is issued.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showRecording(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        dvrSettings = ((DVRApplication) getApplication()).getDvrSettings();
        recordButton = findViewById(R.id.record_button);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }
        });
        findViewById(R.id.videos_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CameraActivity.this, DVRBrowsingActivity.class));
            }
        });
        // Registered for the whole life of the screen and paired with the unregister in onDestroy,
        // so a stop is heard even while the screen is stopped.
        registerReceiver(stopReceiver, new IntentFilter(RecordingBaseService.ACTION_STOP));

        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When every permission is already granted, no request is made and no dialog appears.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
        // This runs even while the permission request is pending; without write storage it does
        // nothing, and onRequestPermissionsResult calls it again.
        moveOldFilesOnFirstStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The recording may have started or ended while the screen was hidden, so the service's
        // static flag is the source of truth here.
        showRecording(RecordingService.isRecording());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends the recording unless it may go on in the background; a
        // configuration change only recreates the screen.
        if (recording && !isChangingConfigurations() && !dvrSettings.getBackgroundRec()) {
            stopRecording();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver must have been registered in onCreate; unregistering one that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This is called whatever the request code or outcome. The method checks the grant itself,
        // so a denial leaves the first-start flag set for a later launch.
        moveOldFilesOnFirstStart();
    }

    /**
     * Files of the old public folders move into the app's own once, as soon as storage access is
     * granted.
     */
    private void moveOldFilesOnFirstStart() {
        if (dvrSettings.isFirstStart() && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The flag is cleared before the move begins, so a later call (for example after a
            // permission result) cannot start a second move.
            dvrSettings.setFirstStart(false);
            // The application context is handed to the background work, so the work does not hold
            // on to this activity.
            final Context context = getApplicationContext();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    FileUtils.moveFilesFromOldDir(context);
                }
            });
        }
    }

    private void startRecording() {
        Intent intent = new Intent(this, RecordingService.class);
        // A Surface rotation constant from 0 to 3 is turned into degrees: ROTATION_90 (1) gives
        // 90, ROTATION_270 (3) gives 270.
        intent.putExtra("CURR_ORIENTATION", getWindowManager().getDefaultDisplay().getRotation() * 90);
        // The button switches at once, before the service has opened a camera; a later camera
        // failure is reported back through the stop broadcast path.
        ContextCompat.startForegroundService(this, intent);
        showRecording(true);
    }

    private void stopRecording() {
        // Stopping is sent as an ordinary start command that carries STOP_PRESSED, and the button
        // does not wait for the service to confirm.
        startService(new Intent(this, RecordingService.class).putExtra(RecordingBaseService.STOP_PRESSED, true));
        showRecording(false);
    }

    private void showRecording(boolean recording) {
        this.recording = recording;
        recordButton.setText(recording ? R.string.stop : R.string.record);
    }

    /**
     * Reads the favourite clips' names in the background and hands them to the callback on the
     * main thread.
     */
    public static class FetchFavoritesAsyncTask extends AsyncTask<Void, Void, Set<String>> {
        private final DVRApplication app;
        private final FavoritesCallback callback;

        public FetchFavoritesAsyncTask(DVRApplication app, FavoritesCallback callback) {
            this.app = app;
            this.callback = callback;
        }

        @Override
        protected Set<String> doInBackground(Void... voids) {
            // The names are copied into a HashSet so they can be looked up quickly, and any
            // duplicates collapse into one.
            return new HashSet<>(app.getFavoritesDatabase().favoriteDao().getAll());
        }

        @Override
        protected void onPostExecute(Set<String> favorites) {
            // This runs on the main thread, so the callback may touch views.
            callback.receiveResults(favorites);
        }
    }

    /**
     * Deletes one file in the background.
     */
    public static class DeleteAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private final File file;

        public DeleteAsyncTask(File file) {
            this.file = file;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // File.delete returns false when the file was missing or could not be removed; no
            // exception is thrown.
            return file.delete();
        }
    }
}
