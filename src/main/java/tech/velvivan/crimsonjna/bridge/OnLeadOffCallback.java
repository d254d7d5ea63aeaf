package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

/**
 * Native callback with a device id and three ints, which are forwarded to Dart as one list event.
 */
public interface OnLeadOffCallback extends Callback {
    void invoke(String deviceId, int leadOff, int center, int side);
}
