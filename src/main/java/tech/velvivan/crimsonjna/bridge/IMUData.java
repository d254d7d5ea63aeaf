/*
 * JNA view of one IMU report: accelerometer and gyroscope blocks embedded by value, then a pointer
 * to Euler angles, in that memory order.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class IMUData extends Structure {
    public IMUSensorData acc_data;
    public IMUSensorData gyro_data;
    /** Null when the device sends no Euler angles. */
    public EulerAngleData.ByReference euler_angle_data;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("acc_data", "gyro_data", "euler_angle_data");
    }
}
