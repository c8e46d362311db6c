/*
 * Hosts the Flutter UI and answers Dart calls on one method channel. On creation it
 * pre-initializes the Umeng SDK; when the engine is configured it registers plugins, then serves
 * three calls: the ADB setting, the oaid field, and launching HelpActivity with caller-supplied
 * extras.
 */
package com.solmerex.mirror_flutter_app

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import com.solmerex.PSMirror.HelpActivity
import com.umeng.commonsdk.UMConfigure
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterActivity() {

    /**
     * The Dart side must use this exact channel name, or its calls never reach the handler.
     */
    private val CHANNEL = "plugin_demo"
    /**
     * getOaid replies with whatever this field holds at call time.
     */
    var oaid = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", "website")
        Log.d("MainActivity", "after onCreate")
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // This override skips super, so plugins must be registered explicitly here.
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // Inside this lambda, this is the activity, so the Intent and startActivity use the
        // activity context.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler{ methodCall,result ->

            when(methodCall.method){
                "checkingadb" -> {
                    // reports 1 when USB debugging is enabled, otherwise 0
                    if( Settings.Global.getInt(contentResolver,Settings.Global.ADB_ENABLED, 0) == 1) {
                        result.success(1)
                    } else {
                        result.success(0)
                    }
                }
                "getOaid" -> {
                    result.success(oaid)
                }
                "startHelpActivity" -> {
                    Log.d("MainActivity", "start feedback activity")
                    val intent = Intent(this, HelpActivity::class.java)
                    // every call argument is forwarded as an intent extra
                    val extras = methodCall.arguments<Map<String,String>>()!!
                    extras.forEach {
                        intent.putExtra(it.key, it.value)
                    }
                    startActivity(intent)
                    // This reports success once the launch is requested, before the help screen is
                    // visible.
                    result.success(true)
                }
                else -> {
                    // Unknown method names reach Dart as a MissingPluginException.
                    result.notImplemented()
                }
            }

        }
    }

}
