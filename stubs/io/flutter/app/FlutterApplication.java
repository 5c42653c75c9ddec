package io.flutter.app;

import android.app.Application;

/** Stand-in for the Flutter host's FlutterApplication: a plain Application. */
public class FlutterApplication extends Application {
}
