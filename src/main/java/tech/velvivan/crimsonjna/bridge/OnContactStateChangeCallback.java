package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

/**
 * Native callback receiving a device id and an int contact state.
 */
public interface OnContactStateChangeCallback extends Callback {
    void invoke(String deviceId, int contactState);
}
