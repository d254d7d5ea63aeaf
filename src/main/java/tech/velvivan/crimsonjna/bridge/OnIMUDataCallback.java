package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

/**
 * Native callback receiving a device id and an IMUData report.
 */
public interface OnIMUDataCallback extends Callback {
    void invoke(String deviceId, IMUData imuData);
}
