// Stand-in for the Flutter embedding (not served here): the activity a plugin is attached to.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

import io.flutter.plugin.common.PluginRegistry;

public class ActivityPluginBinding {
    private final Activity activity;
    /**
     * Kept but never called here; Flutter passes the activity's permission results to these
     * listeners.
     */
    private final Set<PluginRegistry.RequestPermissionsResultListener> permissionsListeners = new HashSet<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionsListeners.add(listener);
    }

    public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionsListeners.remove(listener);
    }
}
