/*
 * JNA view of one sensor's samples: a sequence number, a by-reference Point3D and a count, size,
 * laid out in getFieldOrder's order.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class IMUSensorData extends Structure {
    public int sequence_num;
    /** The first of size consecutive points. */
    public Point3D.ByReference data;
    public int size;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("sequence_num", "data", "size");
    }
}
