package com.solmerex.PSMirror

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.solmerex.PSMirror.Utils.Constants
import com.solmerex.PSMirror.socket.Server
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import standin.WebServer
import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.URI
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.concurrent.thread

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

/** Moves the main looper's clock on, running what falls due (countdown ticks, delays, timeouts). */
fun advance(millis: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

fun setWifi(connected: Boolean) {
    val context = RuntimeEnvironment.getApplication()
    (context.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = connected
    val state = if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
    shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
            ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state))
}

/**
 * Opens the preview as the home screen does, logged in as a@b.example (uid 7), with the Server service
 * created and its binder handed to the preview's bindService, as Android would.
 */
fun openPreview(type: Constants.CONNECTION_TYPE, hostIp: String? = null): PreviewActivity {
    val app = RuntimeEnvironment.getApplication()
    val index = Robolectric.buildActivity(IndexActivity::class.java).setup().get()
    val server = Robolectric.buildService(Server::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, Server::class.java), ComponentName(app, Server::class.java), server.onBind(null))
    PreviewActivity.Start(index, "a@b.example", "7", type, hostIp)
    return Robolectric.buildActivity(PreviewActivity::class.java, shadowOf(index).nextStartedActivity).setup().get()
}

/** A finger's tap: down, then up. */
fun tap(view: View) {
    for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5f, 5f, 0))
    }
}

/** A private field's value: what the phone's servers hold, for a test to wait on. */
fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/** [bytes] cut at the given offsets, in order. */
fun cut(bytes: ByteArray, vararg at: Int) =
        (intArrayOf(0) + at).zip(at.toList() + bytes.size).map { bytes.copyOfRange(it.first, it.second) }.toTypedArray()

/** A host's plain TCP link of the test's own: each piece sent arrives as its own read; what comes back gathers in [received]. */
class TcpLink(val socket: Socket) {
    constructor(port: Int) : this(Socket("127.0.0.1", port))

    val received = StringBuffer()
    @Volatile var closed = false

    init {
        socket.tcpNoDelay = true
        thread(isDaemon = true) {
            val chunk = ByteArray(64 * 1024)
            try {
                for (n in generateSequence { socket.getInputStream().read(chunk) }.takeWhile { it >= 0 }) {
                    received.append(String(chunk, 0, n, Charsets.ISO_8859_1))
                }
            } catch (ignore: IOException) {
            }
            closed = true
        }
    }

    fun send(vararg pieces: ByteArray) = pieces.forEach {
        socket.getOutputStream().apply { write(it); flush() }
        Thread.sleep(200)
    }
}

/** A host's link to the phone's websocket server: each piece sent is one message; what comes back gathers in [received]. */
class WebSocketLink : WebSocketClient(URI("ws://127.0.0.1:53340/wserver")) {
    val received = StringBuffer()

    init {
        connectBlocking()
    }

    fun sendPieces(vararg pieces: ByteArray) = pieces.forEach {
        send(it)
        Thread.sleep(100)
    }

    override fun onMessage(message: ByteBuffer) {
        received.append(String(message.array(), message.position(), message.remaining(), Charsets.ISO_8859_1))
    }

    override fun onMessage(message: String) {
        received.append(message)
    }

    override fun onOpen(handshake: ServerHandshake?) {}
    override fun onClose(code: Int, reason: String?, remote: Boolean) {}
    override fun onError(ex: Exception?) {}
}
