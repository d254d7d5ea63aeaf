package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

/**
 * Native callback receiving a device id and an EEGData block read from native memory.
 */
public interface OnEEGDataCallback extends Callback {
    void invoke(String deviceId, EEGData eegData);
}
