package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

/**
 * Native callback receiving a device id, a message id and an error code.
 */
public interface OnConfigResponseCallback extends Callback {
    void invoke(String deviceId, int msgId, int errorCode);
}
