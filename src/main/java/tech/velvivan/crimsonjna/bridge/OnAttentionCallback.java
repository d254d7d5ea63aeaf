package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

/**
 * Native callback receiving a device id and a float attention value.
 */
public interface OnAttentionCallback extends Callback {
    void invoke(String deviceId, float attention);
}
