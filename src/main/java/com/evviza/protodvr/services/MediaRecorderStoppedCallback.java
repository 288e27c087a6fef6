package com.evviza.protodvr.services;

/**
 * Called on the main thread once a stopped clip's recorder has been reset and released.
 */
public interface MediaRecorderStoppedCallback {
    /**
     * The old recorder no longer holds the camera, so a new clip may start here.
     */
    void mediaRecorderStopped();
}
