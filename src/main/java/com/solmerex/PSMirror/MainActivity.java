/*
 * Answers Flutter calls on the "adb" channel by reporting whether USB debugging is on: the handler
 * set in onCreate sends "checkingadb" to a settings lookup that replies 1 or 0.
 */
package com.solmerex.PSMirror;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {
    private String CHANNEL = "adb";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GeneratedPluginRegistrant.registerWith(this);

        // Any method name other than "checkingadb" gets notImplemented, which the Dart caller sees
        // as a missing-implementation error.
        new MethodChannel(getFlutterView(), CHANNEL).setMethodCallHandler(
                (call, result) -> {
                    if (call.method.equals("checkingadb")) {
                        checkingadb(call, result);
                    } else {
                        result.notImplemented();
                    }
                });
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private void checkingadb(MethodCall call, MethodChannel.Result result) {
        // A missing setting falls back to 0 and reads as debugging off; only the exact value 1
        // replies 1.
        int adbCon = Settings.Secure.getInt(getContentResolver(),
                Settings.Global.ADB_ENABLED, 0);
        if (adbCon == 1) {
            //调试开启,
            result.success(1);
        } else {
            //调试未开启
            result.success(0);
        }
    }

}
