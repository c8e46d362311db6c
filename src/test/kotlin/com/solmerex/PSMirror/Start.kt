/*
 * Start runs as a program: main runs the launcher test through JUnit, prints each failure's trace
 * to stderr and exits 0 on success, 1 otherwise. The test finds the activity the app's own launch
 * intent names and sets it up. It then draws its whole window into a bitmap, using native graphics
 * so the pixels are real, and saves it as a PNG.
 */
package com.solmerex.PSMirror

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess

/**
 * The app's start (README): Robolectric, the Android host here, starts the activity of the
 * manifest's launcher intent, and its screen is written to a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The RunWith annotation makes JUnitCore run the class under Robolectric, so main
            // needs no Android device.
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    @Test
    fun launcher() {
        val context = RuntimeEnvironment.getApplication()
        // Both !! operators and asSubclass throw if the package has no launcher entry or it names
        // a class that is not an Activity, failing the test.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // Idling first runs queued layout work. createBitmap throws if the window still measures
        // zero wide or high.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screenshots/start.png")
        // The relative path resolves against the working directory, and mkdirs creates
        // target/screenshots when missing.
        png.parentFile.mkdirs()
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.localClassName} started; screen written to ${png.absolutePath}")
    }
}
