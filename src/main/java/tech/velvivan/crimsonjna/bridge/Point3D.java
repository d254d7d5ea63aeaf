/*
 * JNA view of one three-float point; ByReference lets IMUSensorData point at the first point of a
 * contiguous run.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class Point3D extends Structure {
    public static class ByReference extends Point3D implements Structure.ByReference {}

    public float x;
    public float y;
    public float z;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("x", "y", "z");
    }
}
