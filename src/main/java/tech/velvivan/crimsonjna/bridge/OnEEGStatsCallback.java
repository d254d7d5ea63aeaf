package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

/**
 * Native callback receiving a device id and an EEGStats struct of band values.
 */
public interface OnEEGStatsCallback extends Callback {
    void invoke(String deviceId, EEGStats eegStats);
}
