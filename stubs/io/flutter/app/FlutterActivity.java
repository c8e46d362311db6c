package io.flutter.app;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Stand-in for Flutter's v1 embedding activity: its Flutter view is the messenger that method
 * channels register on.
 */
public class FlutterActivity extends Activity {
    private final BinaryMessenger flutterView = new BinaryMessenger();

    public BinaryMessenger getFlutterView() {
        return flutterView;
    }
}
