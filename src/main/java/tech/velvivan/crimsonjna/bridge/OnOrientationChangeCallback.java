package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

/**
 * Native callback receiving a device id and an int orientation.
 */
public interface OnOrientationChangeCallback extends Callback {
    void invoke(String deviceId, int orientation);
}
