/*
 * Notified by AccidentDetectionManager the first time acceleration crosses its threshold.
 */
package com.evviza.protodvr.utils;

public interface AccidentDetectionCallback {

    void onAccidentDetected();
}
