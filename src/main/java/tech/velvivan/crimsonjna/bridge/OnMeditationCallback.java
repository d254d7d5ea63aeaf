package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

/**
 * Native callback receiving a device id and a float meditation value.
 */
public interface OnMeditationCallback extends Callback {
    void invoke(String deviceId, float meditation);
}
