/*
 * Each handler is stored by channel name in the messenger's map, where invokeMethod finds it;
 * Flutter's Result also has error(), which this stub lacks.
 */
package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's MethodChannel: a named channel on a BinaryMessenger.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
