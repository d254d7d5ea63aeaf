package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

/**
 * Native callback receiving a device id and an int error code.
 */
public interface OnErrorCallback extends Callback {
    void invoke(String deviceId, int errorCode);
}
