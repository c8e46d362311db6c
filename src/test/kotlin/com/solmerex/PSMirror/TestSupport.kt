package com.solmerex.PSMirror

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import standin.WebServer
import java.io.File

/** Runs the main looper until [condition] holds, while sockets and HTTP answer on their own threads. */
fun waitFor(timeoutMillis: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    shadowOf(Looper.getMainLooper()).idle()
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The web server stand-in on the port the tests' address settings name (pom.xml). */
fun startWebServer(latestCode: Int, uploads: File): HttpServer =
        WebServer.start(18080, uploads, latestCode, "1.1", arrayOf("Faster image transfer"), mapOf("a@b.example" to "secret"))

/** Logger is a process-wide singleton; each Robolectric test has its own storage, so each gets its own log. */
fun freshLogger() {
    Logger::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
