/*
 * Checks, under Robolectric, that DvrSettings reads preference values saved as strings back as
 * numbers, and that a focus value set in code is returned by its getter.
 */
package com.evviza.protodvr.settings;

import static com.evviza.protodvr.Fixtures.app;
import static com.evviza.protodvr.Fixtures.prefs;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DvrSettingsTest {

    @Test
    public void valuesStoredAsStringsByThePreferenceScreenAreParsed() {
        // Every value is put as a string, as a preference screen stores it; 10737418240 is beyond
        // int range, so the storage size must be parsed as a long.
        prefs().edit().putString("pref_video_quality", "720").putString("pref_video_duration", "30000")
                .putString("pref_storage_size", "10737418240").putString("pref_g_force", "-1")
                .putString("pref_timelapse_speed", "4").putString("pref_storage_dir", "1").apply();
        DvrSettings settings = app().getDvrSettings();
        assertEquals(720, settings.getVideoQuality());
        assertEquals(30000, settings.getVideoDuration());
        assertEquals(10737418240L, settings.getStorageSize());
        // -1 must come back unchanged; the accident detection test treats a threshold of -1 as
        // listening to nothing.
        assertEquals(-1, settings.getAccidentDetectionThreshold());
        assertEquals(4, settings.getTimeLapseSpeed());
        assertEquals(1, settings.getStorageDir());
        settings.setFocus(2);
        assertEquals(2, settings.getFocus());
    }
}
