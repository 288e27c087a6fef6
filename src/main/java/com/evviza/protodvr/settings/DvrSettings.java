/*
 * Reads and writes the app's settings in the default SharedPreferences of the given context, with
 * one accessor per key. Keys for list-style choices hold numeric text that is parsed on each read,
 * so a stored value that is not a number makes that getter throw NumberFormatException. Keys
 * written by the setters here hold the same type their getters read. Setters commit through apply,
 * so a following getter sees the new value at once while the disk write finishes in the
 * background.
 */
package com.evviza.protodvr.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

@SuppressWarnings({"WeakerAccess","unused"})
public class DvrSettings {

    // getVideoQuality parses the stored text into a number to compare against these constants;
    // with nothing stored it yields VIDEO_QUALITY_1080.
    public static final int VIDEO_QUALITY_QVGA = 360;
    public static final int VIDEO_QUALITY_480 = 480;
    public static final int VIDEO_QUALITY_720 = 720;
    public static final int VIDEO_QUALITY_1080 = 1080;
    public static final int VIDEO_QUALITY_2160 = 2160;
    public static final String DEF_TIMELAPSE_SPEED = "2";

    private static final String DEF_QUALITY_VALUE = "1080";
    private static final String DEF_DURATION = "60000";

    // Keys must stay stable: renaming one orphans the value already saved under the old key, and
    // the getter falls back to its default.
    private static final String RECORD_AUDIO = "pref_audio";
    private static final String CAMERA_SOUND = "pref_cam_sound";
    private static final String TIMELAPSE_MODE = "pref_timelapse";
    private static final String TIMELAPSE_SPEED = "pref_timelapse_speed";
    private static final String VIDEO_QUALITY = "pref_video_quality";
    private static final String VIDEO_DURATION = "pref_video_duration";
    private static final String STORAGE_DIR = "pref_storage_dir";
    private static final String CAMERA_INDEX = "pref_camera";
    // Kept apart from CAMERA_INDEX because this key holds a string id while the other holds an
    // int; reading either with the other type's getter would throw ClassCastException.
    private static final String CAMERA_INDEX_LOLLIPOP = "pref_camera_id";
    private static final String FLASH = "pref_flash";
    private static final String WHITE_BALANCE = "pref_wb";
    private static final String HDR = "pref_hdr";
    private static final String STABILIZATION = "pref_stabilization";
    private static final String FOCUS = "pref_focus";
    private static final String STORAGE_LIMIT = "pref_storage_size";
    private static final String ACC_DETECTION = "pref_g_force";
    private static final String BACKGROUND_REC = "pref_background";
    private static final String SAFE_MODE = "pref_legacy_mode";
    private static final String FIRST_START = "first_start";

    private SharedPreferences sharedPreferences;

    public DvrSettings(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean recordAudio(){
        return sharedPreferences.getBoolean(RECORD_AUDIO, true);
    }

    public boolean playCameraSound(){
        return sharedPreferences.getBoolean(CAMERA_SOUND, true);
    }

    public boolean recordTimeLapse(){
        return sharedPreferences.getBoolean(TIMELAPSE_MODE, false);
    }

    public int getTimeLapseSpeed(){
        return Integer.parseInt(sharedPreferences.getString(TIMELAPSE_SPEED, DEF_TIMELAPSE_SPEED));
    }

    public int getVideoQuality(){
        return Integer.parseInt(sharedPreferences.getString(VIDEO_QUALITY, DEF_QUALITY_VALUE));
    }

    public int getVideoDuration(){
        return Integer.parseInt(sharedPreferences.getString(VIDEO_DURATION, DEF_DURATION));
    }

    // Returns an index into the list of external storage folders; FileUtils.getDCIMPath falls back
    // to internal storage when the index is out of range.
    public int getStorageDir(){
        return Integer.parseInt(sharedPreferences.getString(STORAGE_DIR, "0"));
    }

    public int getCamera(){
        return sharedPreferences.getInt(CAMERA_INDEX, 0);
    }

    public String getCameraIndexLollipop(){
        return sharedPreferences.getString(CAMERA_INDEX_LOLLIPOP, "0");
    }

    public boolean getHDR(){
        return sharedPreferences.getBoolean(HDR,false);
    }

    public int getWB(){
        return sharedPreferences.getInt(WHITE_BALANCE,0);
    }

    public boolean getFlash(){
        return sharedPreferences.getBoolean(FLASH, false);
    }

    public boolean getStabilization(){
        return sharedPreferences.getBoolean(STABILIZATION, true);
    }

    public int getFocus(){
        // Read as text rather than with getInt because setFocus writes String.valueOf; getInt on
        // that value would throw ClassCastException.
        return Integer.valueOf(sharedPreferences.getString(FOCUS,"0"));
    }

    public long getStorageSize(){
        // Parsed as long because a byte limit may exceed int range; a limit of 0 passed to
        // FileUtils.clearSpace turns off its size check.
        return Long.parseLong(sharedPreferences.getString(STORAGE_LIMIT, "1073741824"));
    }

    public int getAccidentDetectionThreshold(){
        return Integer.parseInt(sharedPreferences.getString(ACC_DETECTION, "25"));
    }

    public boolean getBackgroundRec(){
        return sharedPreferences.getBoolean(BACKGROUND_REC, false);
    }

    public boolean getIsSafeMode(){
        return sharedPreferences.getBoolean(SAFE_MODE, false);
    }

    public boolean isFirstStart(){
        // Returns true until setFirstStart(false) is stored, so first-run work repeats on every
        // start if that call is never made.
        return sharedPreferences.getBoolean(FIRST_START, true);
    }

    public void setFirstStart(boolean status) {
        sharedPreferences.edit().putBoolean(FIRST_START, status).apply();
    }

    public void setCamera(int index){
        sharedPreferences.edit().putInt(CAMERA_INDEX, index).apply();
    }

    public void setHDR(boolean hdr){
        sharedPreferences.edit().putBoolean(HDR,hdr).apply();
    }

    public void setWB(int wb){
        sharedPreferences.edit().putInt(WHITE_BALANCE,wb).apply();
    }

    public void setFlash(boolean flash){
        sharedPreferences.edit().putBoolean(FLASH,flash).apply();
    }

    public void setFocus(int focus) {
        sharedPreferences.edit().putString(FOCUS, String.valueOf(focus)).apply();
    }


}
