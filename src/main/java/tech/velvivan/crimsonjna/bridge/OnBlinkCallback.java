package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

/**
 * Native callback signature that takes only a device id string.
 */
public interface OnBlinkCallback extends Callback {
    void invoke(String deviceId);
}
