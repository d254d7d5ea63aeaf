package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

/**
 * Native callback receiving a device id and an int quality, which is posted to Dart unchanged.
 */
public interface OnSignalQualityWarningCallback extends Callback {
    void invoke(String deviceId, int quality);
}
