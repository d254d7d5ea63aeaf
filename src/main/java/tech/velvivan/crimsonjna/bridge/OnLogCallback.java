package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

/**
 * Native callback receiving a single log message string, with no device id.
 */
public interface OnLogCallback extends Callback {
    void invoke(String message);
}
