package com.evviza.protodvr.fragments;

import com.evviza.protodvr.data.VideoFile;

import java.util.List;
import java.util.Map;

/**
 * an interface to send results from an async task back here
 */

interface MediaCallback {
	/**
	 * Receives date-keyed video lists; map may be null when the task's context was already gone.
	 */
	void setResult(Map<String, List<VideoFile>> result);
}
