package tech.velvivan.crimsonjna.bridge;

import com.sun.jna.Callback;

/**
 * Native callback receiving a device id and a float social engagement value.
 */
public interface OnSocialEngagementCallback extends Callback {
    void invoke(String deviceId, float socialEngagement);
}
