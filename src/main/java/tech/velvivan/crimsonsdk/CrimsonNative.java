/*
 * Binds Java static native methods directly to functions of the native library "cmsn" through JNA,
 * for a device that sends EEG and IMU data. The caller creates an opaque device handle with
 * cmsn_create_device and registers callbacks on it. Each block of received bytes is then passed to
 * cmsn_did_receive_data, and results arrive through the registered callbacks. Outgoing
 * configuration commands come from the *_pack functions, which return the packet through a
 * PointerByReference.
 */
package tech.velvivan.crimsonsdk;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import tech.velvivan.crimsonjna.bridge.OnAttentionCallback;
import tech.velvivan.crimsonjna.bridge.OnBlinkCallback;
import tech.velvivan.crimsonjna.bridge.OnConfigResponseCallback;
import tech.velvivan.crimsonjna.bridge.OnContactStateChangeCallback;
import tech.velvivan.crimsonjna.bridge.OnEEGDataCallback;
import tech.velvivan.crimsonjna.bridge.OnEEGStatsCallback;
import tech.velvivan.crimsonjna.bridge.OnErrorCallback;
import tech.velvivan.crimsonjna.bridge.OnIMUDataCallback;
import tech.velvivan.crimsonjna.bridge.OnLeadOffCallback;
import tech.velvivan.crimsonjna.bridge.OnLogCallback;
import tech.velvivan.crimsonjna.bridge.OnMeditationCallback;
import tech.velvivan.crimsonjna.bridge.OnOrientationChangeCallback;
import tech.velvivan.crimsonjna.bridge.OnSignalQualityWarningCallback;
import tech.velvivan.crimsonjna.bridge.OnSocialEngagementCallback;

public class CrimsonNative {
    static {
        // Runs on class initialisation, so the first use of any member loads the library; if JNA
        // cannot find "cmsn" for this platform, the class fails to initialise and none of these
        // methods can be called.
        Native.register(CrimsonNative.class, "cmsn");
    }

    public static native String cmsn_get_sdk_version();
    public static native String cmsn_err_code_to_msg(int errCode);
    public static native void cmsn_set_log_level(int level);
    /**
     * JNA can free a callback whose Java object has been garbage-collected, so the caller must
     * keep a strong reference to every callback it registers here or below for as long as native
     * code may call it.
     */
    public static native int cmsn_set_log_callback(OnLogCallback callback);
    public static native int cmsn_gen_msg_id();
    /**
     * The returned Pointer is an opaque handle, and every method that takes a device parameter
     * expects a handle obtained here.
     */
    public static native Pointer cmsn_create_device(String name);
    /**
     * JNA copies the array into native memory for the call; size tells native code how many bytes
     * to read, so it must not exceed packet.length.
     */
    public static native int cmsn_did_receive_data(Pointer device, byte[] packet, int size);
    /**
     * The raw and processed EEG setters share the OnEEGDataCallback type, so one implementation
     * can serve both streams.
     */
    public static native int cmsn_set_raw_eeg_data_callback(Pointer device, OnEEGDataCallback callback);
    public static native int cmsn_set_eeg_data_callback(Pointer device, OnEEGDataCallback callback);
    public static native int cmsn_set_imu_data_callback(Pointer device, OnIMUDataCallback callback);
    public static native int cmsn_get_contact_state(Pointer device);

    public static native int cmsn_set_attention_callback(Pointer device, OnAttentionCallback callback);
    public static native int cmsn_set_meditation_callback(Pointer device, OnMeditationCallback callback);
    public static native int cmsn_set_social_engagement_callback(Pointer device, OnSocialEngagementCallback callback);

    public static native int cmsn_set_eeg_stats_callback(Pointer device, OnEEGStatsCallback callback);
    public static native int cmsn_set_signal_quality_warning_callback(Pointer device, OnSignalQualityWarningCallback callback);
    public static native int cmsn_set_lead_off_status_callback(Pointer device, OnLeadOffCallback callback);
    public static native int cmsn_set_contact_state_change_callback(Pointer device, OnContactStateChangeCallback callback);
    public static native int cmsn_set_orientation_change_callback(Pointer device, OnOrientationChangeCallback callback);
    public static native int cmsn_set_blink_callback(Pointer device, OnBlinkCallback callback);

    public static native int cmsn_set_error_callback(Pointer device, OnErrorCallback callback);

    /**
     * The system, AFE and IMU response setters all take OnConfigResponseCallback; pass separate
     * instances to tell the three apart.
     */
    public static native int cmsn_set_sys_config_resp_callback(Pointer device, OnConfigResponseCallback callback);
    public static native int cmsn_set_afe_config_resp_callback(Pointer device, OnConfigResponseCallback callback);
    public static native int cmsn_set_imu_config_resp_callback(Pointer device, OnConfigResponseCallback callback);

    /**
     * Each family has its own decoder, so pass a code only to the decoder of its own family.
     */
    public static native String sys_config_err_code_to_msg(int code);
    public static native String afe_config_err_code_to_msg(int code);
    public static native String imu_config_err_code_to_msg(int code);

    /**
     * Native code writes the address of the built packet into the reference, which the caller
     * reads back with getValue(). The msgId argument takes an int such as cmsn_gen_msg_id returns.
     */
    public static native int sys_config_pack(PointerByReference packet, int configVersion, int msgId);
    public static native int sys_config_pair_pack(PointerByReference packet, String pairInfo, int msgId);
    public static native int sys_config_validate_pair_info_pack(PointerByReference packet, String pairInfo, int msgId);
    public static native int sys_config_set_device_name_pack(PointerByReference packet, String deviceName, int msgId);
    public static native int sys_config_set_sleep_idle_time_pack(PointerByReference packet, int idleTime, int msgId);
    public static native int sys_config_set_led_color_pack(PointerByReference packet, int brightness, int color, int blinkFreq, int msgId);
    public static native int sys_config_set_vibration_intensity_pack(PointerByReference packet, int intensity, int msgId);

    public static native int afe_config_pack(PointerByReference packet, int configVersion, int eegSamplingRate, int eegDataType, int leadOffOption, int sensitivityControl, int msgId);

    public static native int imu_config_pack(PointerByReference packet, int configVersion, int msgId);
}
