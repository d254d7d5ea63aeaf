// Stand-in for the Flutter embedding (not served here): the Application class Flutter apps extend.
package io.flutter.app;

import android.app.Application;

/**
 * Empty here, whereas Flutter's FlutterApplication starts the Flutter loader's initialization in
 * onCreate.
 */
public class FlutterApplication extends Application {
}
