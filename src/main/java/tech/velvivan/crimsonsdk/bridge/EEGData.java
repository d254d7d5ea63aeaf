/*
 * JNA structure mapping a native block of EEG samples: a sequence number, a sample rate, two
 * channel data pointers with their sizes, and a contact state.
 */
package tech.velvivan.crimsonsdk.bridge;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EEGData extends Structure {

    /**
     * Marks the struct as passed by pointer when it appears in native signatures.
     */
    public static class ByReference extends EEGData
            implements Structure.ByReference {};

    public int sequence_num;
    public float sample_rate;
    public Pointer ch1_data;
    public Pointer ch2_data;
    public int ch1_size;
    public int ch2_size;
    public int contact_state;

    @Override
    public List getFieldOrder() {
        // JNA lays out memory in this order, so it must match the native struct; each string must
        // match a field name exactly.
        return Arrays.asList("sequence_num", "sample_rate","ch1_data","ch2_data","ch1_size","ch2_size","contact_state");
    }
}
