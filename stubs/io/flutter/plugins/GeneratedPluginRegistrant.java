package io.flutter.plugins;

/**
 * Stand-in for Flutter's generated registrant: the Dart side uses no plugins, so it registers none.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(Object registry) {
    }
}
