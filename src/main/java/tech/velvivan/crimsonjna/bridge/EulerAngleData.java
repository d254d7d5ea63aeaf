/*
 * JNA view of Euler angles held as three pointers to float arrays of one shared length, size;
 * ByReference lets IMUData embed it as a pointer.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EulerAngleData extends Structure {
    public static class ByReference extends EulerAngleData implements Structure.ByReference {}

    /** Each points at size floats. */
    public Pointer yaw;
    public Pointer pitch;
    public Pointer roll;
    public int size;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("yaw", "pitch", "roll", "size");
    }
}
