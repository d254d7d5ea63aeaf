/*
 * JNA view of a native EEG block: a sequence number and a pointer to eeg_size floats, in
 * getFieldOrder's memory order.
 */
package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EEGData extends Structure {
    public int sequence_num;
    /** eeg_size floats. */
    public Pointer eeg_data;
    public int eeg_size;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("sequence_num", "eeg_data", "eeg_size");
    }
}
