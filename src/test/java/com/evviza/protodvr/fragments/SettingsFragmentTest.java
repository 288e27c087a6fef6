/*
 * Checks the settings page inside the browse screen. Every list and switch preference must start
 * at the value DvrSettings reports. The switches must keep time-lapse, its speed and the camera
 * choice consistent with each other. Choosing another storage location must, after a confirmation
 * dialog, move existing clips and photos there and delete the old folders.
 */
package com.evviza.protodvr.fragments;

import static com.evviza.protodvr.Fixtures.app;
import static com.evviza.protodvr.Fixtures.dir;
import static com.evviza.protodvr.Fixtures.file;
import static com.evviza.protodvr.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreference;

import com.evviza.protodvr.Fixtures;
import com.evviza.protodvr.R;
import com.evviza.protodvr.activities.DVRBrowsingActivity;
import com.evviza.protodvr.settings.DvrSettings;
import com.evviza.protodvr.utils.FileUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Position 2 of the pager holds the settings fragment, which is found through the pager's
     * "android:switcher" tag.
     */
    private static SettingsFragment open() {
        DVRBrowsingActivity activity = Robolectric.buildActivity(DVRBrowsingActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bottom_settings);
        idle();
        return (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":2");
    }

    /**
     * Clicks the given button of the most recent dialog, then idles the main looper so the
     * button's handler has run before the caller checks anything.
     */
    private static AlertDialog answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    @Test
    public void everyPreferenceStartsAtTheDefaultOfDvrSettings() {
        DvrSettings s = app().getDvrSettings();
        String[] keys = {"pref_timelapse_speed", "pref_video_quality", "pref_video_duration", "pref_storage_size",
                "pref_g_force", "pref_camera_id", "pref_storage_dir"};
        // Each default is turned into the string form that a ListPreference stores; the camera
        // index is already a string.
        String[] defaults = {"" + s.getTimeLapseSpeed(), "" + s.getVideoQuality(), "" + s.getVideoDuration(),
                "" + s.getStorageSize(), "" + s.getAccidentDetectionThreshold(), s.getCameraIndexLollipop(),
                "" + s.getStorageDir()};
        boolean[] switches = {s.recordTimeLapse(), s.getIsSafeMode(), s.getBackgroundRec(), s.recordAudio()};
        SettingsFragment settings = open();
        for (int i = 0; i < keys.length; i++) {
            ListPreference list = settings.findPreference(keys[i]);
            assertEquals(keys[i], defaults[i], list.getValue());
            // Only the first five lists are also checked to offer their default among their
            // entries; the camera id and storage dir lists are only compared.
            if (i < 5) assertTrue(keys[i], list.findIndexOfValue(list.getValue()) >= 0);
        }
        String[] switchKeys = {"pref_timelapse", "pref_legacy_mode", "pref_background", "pref_audio"};
        for (int i = 0; i < switchKeys.length; i++) {
            assertEquals(switchKeys[i], switches[i], ((SwitchPreference) settings.findPreference(switchKeys[i])).isChecked());
        }
    }

    @Test
    public void switchesKeepTimeLapseAndTheCameraChoiceConsistent() {
        SettingsFragment settings = open();
        SwitchPreference timeLapse = settings.findPreference("pref_timelapse");
        SwitchPreference background = settings.findPreference("pref_background");
        SwitchPreference legacy = settings.findPreference("pref_legacy_mode");
        ListPreference speed = settings.findPreference("pref_timelapse_speed");
        ListPreference camera = settings.findPreference("pref_camera_id");

        // Turning time-lapse on raises an alert, and even after its positive button the switch is
        // expected to be off and the speed list disabled.
        timeLapse.performClick();
        AlertDialog alert = answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.timelapse_alert_message),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(timeLapse.isChecked());
        assertFalse(speed.isEnabled());

        // Overlay permission is granted so the background switch is able to turn on.
        ShadowSettings.setCanDrawOverlays(true);
        background.performClick();
        assertTrue(camera.isEnabled());
        legacy.performClick();
        // With legacy mode on, the camera list is expected to be disabled again.
        assertFalse(camera.isEnabled());

        // Time-lapse is forced on directly, and another click on the background switch must then
        // clear it.
        timeLapse.setChecked(true);
        background.performClick();
        assertFalse(timeLapse.isChecked());
    }

    @Test
    public void anotherStorageLocationGetsTheFilesAndTheOldFoldersGo() throws Exception {
        // Tasks run inline so the file move has finished before the assertions run.
        Fixtures.runTasksInline();
        Fixtures.clip("a.mp4", 1000000, "5000");
        file(dir("/photos/"), "p.jpg", 10, 1000000);
        ListPreference storage = open().findPreference("pref_storage_dir");
        // callChangeListener fires the preference's listener with "1" without storing the value,
        // and that is what raises the confirmation dialog answered next.
        storage.callChangeListener("1");
        answer(DialogInterface.BUTTON_POSITIVE);
        File internal = new File(FileUtils.getDCIMPath(app(), 1));
        // The summary must show the absolute path of the new location.
        assertEquals(internal.getAbsolutePath(), storage.getSummary().toString());
        assertTrue(new File(internal, "videos/a.mp4").exists());
        assertTrue(new File(internal, "photos/p.jpg").exists());
        assertFalse(dir("/videos/").exists());
        assertFalse(dir("/photos/").exists());
    }
}
