/*
 * JNA view of a native struct of six float band values; getFieldOrder fixes their memory order, so
 * reordering it misreads every value.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EEGStats extends Structure {
    public float alpha;
    public float low_beta;
    public float high_beta;
    public float gamma;
    public float theta;
    public float delta;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("alpha", "low_beta", "high_beta", "gamma", "theta", "delta");
    }
}
