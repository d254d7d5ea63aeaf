// Stand-in for the Flutter embedding (not served here): the listener types and the Registrar of
// the older plugin API.
package io.flutter.plugin.common;

import android.content.Context;

public interface PluginRegistry {
    interface Registrar {
        BinaryMessenger messenger();

        Context activeContext();

        Registrar addViewDestroyListener(ViewDestroyListener listener);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface ViewDestroyListener {
        boolean onViewDestroy(Object view);
    }
}
