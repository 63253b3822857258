package com.zenvavo.ffmpeg;

/**
 * Listener that VideoProcessor.setOnStopProcess keeps for a stop of the running process.
 */
public interface StopProcess {
}
