/*
 * Runs PreviewActivity end to end over loopback. Each test starts a Host that serves black PNG
 * artboards from a temporary folder, opens the preview as Wi‑Fi or USB, and checks which
 * connection path wins, what the status list shows and what the host received. Several tests send
 * frames split at chosen byte offsets, to check that the phone's TCP server, its WebSocket server,
 * the relay link and the host's websocket all put them back together. Gallery is a content
 * provider used by the photo-upload test. The After hook stops the preview and the host that a
 * test started.
 */
package com.solmerex.PSMirror

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.solmerex.PSMirror.Utils.Constants
import com.solmerex.PSMirror.Utils.Tools
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.Host
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Base64
import javax.imageio.ImageIO

/** A gallery with a file path column but no rows ("none"), or rows without that column. */
class Gallery : ContentProvider() {
    /**
     * The "none" path gives a cursor with the file path column and no rows. Any other path gives
     * one row with only an _id column. Either way, no file path can be read.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            if (uri.lastPathSegment == "none") MatrixCursor(arrayOf(MediaStore.Images.ImageColumns.DATA)) else MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(1)) }

    /**
     * Returning true marks the provider as loaded. The other operations answer with null or 0.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** Connecting and mirroring, against the host stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class PreviewActivityTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Kept in fields so that stopAll can stop whatever a test started, even when an assertion
     * fails first.
     */
    private var host: Host? = null
    private var preview: PreviewActivity? = null

    @After
    fun stopAll() {
        preview?.stop()
        host?.stop()
    }

    /** A host serving [count] artboards, 200 x 100 PNGs. */
    private fun host(count: Int): Host {
        // TemporaryFolder.newFolder fails if the folder already exists, so host can be called only
        // once per test.
        val artboards = folder.newFolder("artboards")
        for (i in 1..count) {
            // Each artboard is 200 × 100 pixels. The fit-screen check later divides the device
            // width by this 200.
            ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", File(artboards, "artboard$i.png"))
        }
        // Also stored in the host field, so that stopAll shuts it down.
        return Host(artboards, folder.newFolder("uploads"), "a@b.example", "7").also { host = it }
    }

    private fun open(type: Constants.CONNECTION_TYPE): PreviewActivity {
        // Wi‑Fi is switched on before opening, for USB as well as Wi‑Fi.
        setWifi(true)
        return openPreview(type).also { preview = it }
    }

    /** Waits for the connection, then for the panel that replaces the connecting screen a second later. */
    private fun connected(preview: PreviewActivity, through: Constants.CONNECTION_THROUGH) {
        waitFor { preview.state == Constants.CONNECTION_STATE.CONNECTED }
        // Checks which transport won before the clock moves the second the panel switch waits.
        assertEquals(through, preview.connectionThrough)
        advance(1000)
        assertEquals(View.GONE, preview.findViewById<RelativeLayout>(R.id.connection_layout).visibility)
        assertEquals(View.VISIBLE, preview.findViewById<RelativeLayout>(R.id.artboards_layout).visibility)
    }

    /**
     * The status lines of the connecting screen's adapter, in the order they were added.
     */
    private fun statusLines(preview: PreviewActivity) = preview.connectingAdapter.status

    @Test
    fun wifiHostAnswersTheUdpBroadcastAfterTheRelayTimesOut() {
        // This host has no relay, only the UDP broadcast listener.
        host(2).startBroadcastListener()
        val preview = open(Constants.CONNECTION_TYPE.WIFI)
        // After 3 s the relay attempt has timed out and says so. One more second brings the
        // broadcast answer and a plain socket connection.
        advance(3000)
        assertTrue(statusLines(preview).contains(preview.getString(R.string.preview_remote_timeout)))
        advance(1000)
        connected(preview, Constants.CONNECTION_THROUGH.SOCKET)
        // The host recorded a UDP packet whose JSON command is broadcast.
        assertTrue(host!!.received.any { it.startsWith("udp ") && it.contains("\"command\":\"broadcast\"") })
    }

    @Test
    fun wifiHostRegistersOnThePhonesWebSocketServer() {
        val host = host(2)
        val preview = open(Constants.CONNECTION_TYPE.WIFI)
        // Nothing runs on the relay, so the only connection is the host dialing the phone's
        // WebSocket server.
        host.connectPhoneWebSocket()
        connected(preview, Constants.CONNECTION_THROUGH.WSSERVER)
    }

    @Test
    fun wifiRelayGivesTheHostsAddressAndTheWebSocketRegisters() {
        val host = host(2)
        // With both the relay and the host's WebSocket server up, the relay's reply gives the host
        // address, and the preview dials the host's websocket.
        host.startRelay()
        host.startWebSocketServer()
        val preview = open(Constants.CONNECTION_TYPE.WIFI)
        connected(preview, Constants.CONNECTION_THROUGH.WEBSOCKET)
        // The address, the port and the time found are saved, the time within the last minute.
        // These are the same hostIp and hostIpTime keys the home screen tests seed.
        assertEquals("127.0.0.1", Tools.getString("hostIp"))
        assertEquals(Host.WEBSOCKET_PORT.toString(), Tools.getString("hostPort"))
        assertTrue(Tools.getString("hostIpTime")!!.toLong() > System.currentTimeMillis() - 60000)
        // The status line names the discovered host in brackets.
        assertTrue(statusLines(preview).contains(preview.getString(R.string.preview_descover_ps) + "[127.0.0.1]"))
    }

    @Test
    fun wifiRelayWithoutAHostFallsBackToBroadcasting() {
        // The relay is up but the host's WebSocket server is not, so the relay finds no host.
        // needBroadCast is then set, and a second later the broadcast reaches the host over a
        // plain socket.
        host(2).startRelay()
        val preview = open(Constants.CONNECTION_TYPE.WIFI)
        waitFor { statusLines(preview).contains(preview.getString(R.string.preview_no_ps)) }
        assertTrue(preview.needBroadCast)
        advance(1000)
        connected(preview, Constants.CONNECTION_THROUGH.SOCKET)
        assertTrue(host!!.received.any { it.startsWith("broadcast ") })
    }

    @Test
    fun wifiWithoutAHostForTwentySecondsOffersHelp() {
        val preview = open(Constants.CONNECTION_TYPE.WIFI)
        // After 21 s, past a 20 s limit, with nothing answering, the connect-fail dialog appears.
        advance(21000)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(preview.getString(R.string.preview_connect_fail), shadowOf(dialog).message.toString())
        assertEquals(preview.getString(R.string.preview_try_again), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        // The positive button finishes the preview and opens HelpActivity. The negative button
        // reads "try again".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { preview.isFinishing }
        val help = shadowOf(preview).nextStartedActivity
        assertEquals(HelpActivity::class.java.name, help.component!!.className)
        val helpScreen = org.robolectric.Robolectric.buildActivity(HelpActivity::class.java, help).setup().get()
        assertEquals(helpScreen.getString(R.string.help_text), (helpScreen.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.widget.TextView).text.toString())
    }

    @Test
    fun usbRefreshThroughTheRelayBringsTheHostToPort54330() {
        host(2).startRelay()
        // USB goes through the relay. The host sees host_info, the preview reports that no host
        // was found, and a second later a socket connection comes up with usb_refresh recorded.
        val preview = open(Constants.CONNECTION_TYPE.USB)
        waitFor { host!!.received.any { it.startsWith("host_info") } }
        waitFor { statusLines(preview).contains(preview.getString(R.string.preview_no_ps)) }
        advance(1000)
        connected(preview, Constants.CONNECTION_THROUGH.SOCKET)
        assertTrue(host!!.received.any { it.startsWith("usb_refresh ") })
        // closing says exit on the phone's server and on the relay
        preview.stop()
        waitFor { host!!.received.count { it.startsWith("exit ") } == 2 }
    }

    /**
     * Builds a document_list frame as bytes, so tests can cut it at offsets. The body is a JSON
     * array of objects with an id, parent 0 and a name, with ids counting from 1: two names give
     * ids 1 and 2.
     */
    private fun documentList(vararg names: String) =
            host!!.frame("document_list", names.mapIndexed { i, name -> "{\"id\":${i + 1},\"parent\":0,\"name\":\"$name\"}" }.joinToString(",", "[", "]"), null)

    /**
     * Moves the clock 100 ms per check until the loading overlay is hidden, so timed work gets to
     * run.
     */
    private fun loaded(preview: PreviewActivity) = waitFor { advance(100); preview.findViewById<RelativeLayout>(R.id.loading_layout).visibility == View.GONE }

    @Test
    fun phonesServerReadsFramesCutAnywhereAndServesOneHostAtATime() {
        val host = host(1)
        val preview = open(Constants.CONNECTION_TYPE.WIFI)
        waitFor { statusLines(preview).contains(preview.getString(R.string.preview_service_start)) }
        // Two hosts connect to the phone's server on port 54320. Only the first is served, and the
        // second is closed once the first registers.
        val first = TcpLink(54320)
        val second = TcpLink(54320)
        // the register cut after three bytes, while a second host is connected
        first.send(*cut(host.frame("register", "", null), 3))
        waitFor { first.received.contains("\"command\":\"register\"") && second.closed }
        connected(preview, Constants.CONNECTION_THROUGH.SOCKET)

        // a list cut inside its header and before its "\r\n", then an image cut four bytes in
        val list = documentList("artboard1.png", "b.png")
        first.send(*cut(list + host.image(1, true), 5, list.size - 2, list.size + 4))
        loaded(preview)
        // Two documents are parsed from the reassembled list, though only the first one has an
        // image.
        assertEquals(2, preview.docManager.size())
        // image_ack shows that the split image was read whole.
        waitFor { first.received.contains("image_ack") }

        // once the active host leaves, the next one is served
        val server = preview.field("server")!!
        first.socket.close()
        // Closing the active socket returns the server to NOT_START, ready to serve the next host.
        waitFor { server.field("state") == Constants.CONNECTION_STATE.NOT_START }
        val third = TcpLink(54320)
        third.send(host.frame("register", "", null))
        waitFor { third.received.contains("\"command\":\"register\"") }

        // refresh closes every host connected
        third.socket.close()
        waitFor { server.field("state") == Constants.CONNECTION_STATE.NOT_START }
        val waiting = listOf(TcpLink(54320), TcpLink(54320))
        // Two connections are waiting in connectedSockets, so refresh has more than one to close.
        waitFor { (server.field("connectedSockets") as List<*>).size == 2 }
        preview.findViewById<Button>(R.id.refresh_btn).performClick()
        waitFor { waiting.all { it.closed } }
    }

    @Test
    fun phonesWebSocketServerReadsFramesCutAnywhereAndKeepsTheActiveHost() {
        val host = host(1)
        val preview = open(Constants.CONNECTION_TYPE.WIFI)
        waitFor { statusLines(preview).contains(preview.getString(R.string.preview_websocket_start)) }
        val first = WebSocketLink()
        // A second link is opened but never registers, so only the first becomes active.
        WebSocketLink()
        first.sendPieces(*cut(host.frame("register", "", null), 3))
        waitFor { first.received.contains("\"command\":\"register\"") }
        connected(preview, Constants.CONNECTION_THROUGH.WSSERVER)

        // another host connecting leaves the active one answered
        WebSocketLink()
        first.sendPieces(host.frame("ping", "", null))
        waitFor { first.received.contains("\"command\":\"pong\"") }

        // a list cut inside its header and before its "\r\n", then the image with its bytes in the JSON as Base64
        val list = documentList("artboard1.png", "b.png")
        val png = File(folder.root, "artboards/artboard1.png").readBytes()
        // The PNG travels inside the JSON as Base64, framed as L:<length>;<json> followed by a
        // line end. The length counts the JSON's characters, which equal its bytes because every
        // value in it is ASCII.
        val json = JSONObject(mapOf("command" to "image", "from" to "host", "identity" to "a@b.example", "binary" to Base64.getEncoder().encodeToString(png),
                "extra" to "{\"id\":1,\"parent\":0,\"name\":\"artboard1.png\",\"active\":true,\"width\":200,\"height\":100}")).toString()
        first.sendPieces(*cut(list + "L:${json.length};$json\r\n".toByteArray(), 5, list.size - 2))
        loaded(preview)
        assertEquals(2, preview.docManager.size())

        // once the active host leaves, the next one is served
        first.closeBlocking()
        // Closing the active link returns wsServer to NOT_START, and a new link can then register.
        waitFor { preview.field("wsServer")!!.field("state") == Constants.CONNECTION_STATE.NOT_START }
        val next = WebSocketLink()
        next.sendPieces(host.frame("register", "", null))
        waitFor { next.received.contains("\"command\":\"register\"") }
    }

    @Test
    fun relayRepliesCutAnywhereAreReadOnceEach() {
        val host = host(0)
        // The test binds the relay port itself. The preview's relay connection lands on this
        // socket, and the test chooses every byte the phone receives.
        ServerSocket().use { relay ->
            relay.reuseAddress = true
            relay.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), Host.RELAY_PORT))
            val preview = open(Constants.CONNECTION_TYPE.WIFI)
            val phone = TcpLink(relay.accept())
            waitFor { phone.received.contains("\"command\":\"register\"") }
            // the register with the start of the host_info, its rest but the "\n", then that with a ping's first three
            // bytes, two more that still end inside its header, and its rest
            val info = host.frame("host_info", "{\"host_ip\":\"127.0.0.1\",\"host_port\":\"53350\"}", null)
            val ping = host.frame("ping", "x".repeat(100), null)
            phone.send(host.frame("register", "", null) + info.copyOfRange(0, 8), info.copyOfRange(8, info.size - 1),
                    *cut(info.copyOfRange(info.size - 1, info.size) + ping, 4, 6))
            waitFor { statusLines(preview).contains(preview.getString(R.string.preview_descover_ps) + "[127.0.0.1]") }
            waitFor { phone.received.contains("\"command\":\"pong\"") }
            // Exactly one host_info command went back from the preview, so the split frame was not
            // handled twice.
            assertEquals(1, Regex("\"command\":\"host_info\"").findAll(phone.received).count())
        }
    }

    @Test
    fun hostsWebSocketReadsFramesCutAnywhere() {
        // a host with no artboards, once its empty list is in, so that nothing else comes in on the websocket meanwhile
        val preview = mirroring(0)
        waitFor { ShadowToast.getLatestToast() != null }
        // A new observer on the preview's websocket, fed binary messages directly, so the test
        // chooses the split points.
        val observer = preview.websocket!!.WebSocketObserver()
        val three = documentList("a.png", "b.png", "c.png")
        // three artboards cut inside the header and before the "\r\n", that with the next list's first three bytes
        val (header, body, end, rest) = cut(three + documentList("a.png"), 5, three.size - 2, three.size + 3)
        arrayOf(header, body, end).forEach { observer.onBinaryMessage(it) }
        waitFor { true }
        assertEquals(3, preview.docManager.size())
        observer.onBinaryMessage(rest)
        waitFor { true }
        // The second list replaces the three documents with one.
        assertEquals(1, preview.docManager.size())
    }

    /** Connected through the host's own websocket server, with the active artboard showing. */
    private fun mirroring(count: Int): PreviewActivity {
        val host = host(count)
        host.startRelay()
        host.startWebSocketServer()
        val preview = open(Constants.CONNECTION_TYPE.WIFI)
        connected(preview, Constants.CONNECTION_THROUGH.WEBSOCKET)
        // With no artboards, no image arrives, so the loading overlay is not waited on.
        if (count > 0) {
            waitFor { advance(100); preview.findViewById<RelativeLayout>(R.id.loading_layout).visibility == View.GONE }
        }
        return preview
    }

    /**
     * A cached image is stored as <key>.jpg in the cache directory. The keys here run from 0_1 to
     * 0_4 for the four artboards.
     */
    private fun cached(key: String) = File(Tools.getCacheDir(), "$key.jpg")

    @Test
    fun documentListFillsThePagerAndTheArtboardList() {
        val preview = mirroring(3)
        // Three artboards give three pager pages and three list rows, and row 2 shows the third
        // file's name.
        assertEquals(3, preview.findViewById<AlbumViewPager>(R.id.artboard_pager_view).adapter!!.count)
        val list = preview.findViewById<ListView>(R.id.artboards_listview)
        assertEquals(3, list.adapter.count)
        val row = list.adapter.getView(2, null, list)
        assertEquals("artboard3.png", row.findViewById<TextView>(R.id.text_item).text.toString())
    }

    @Test
    fun anEmptyDocumentListIsToasted() {
        mirroring(0)
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(preview!!.getString(R.string.preview_no_open_doc), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun imagesAreCachedShownAcknowledgedAndMissingOrStalePagesRequestedInTurn() {
        val preview = mirroring(4)
        // The host's active artboard is shown on page 0, and the host received an image_ack for
        // it.
        assertTrue(preview.artboardPageAdapter.getImageView(0)!!.bitmap != null)
        assertTrue(host!!.received.any { it.startsWith("image_ack ") })
        waitFor { cached("0_1").exists() && cached("0_2").exists() }

        // on page 3, away from the host's active artboard: current and previous stale, next missing
        preview.findViewById<AlbumViewPager>(R.id.artboard_pager_view).currentItem = 2
        waitFor { advance(100); cached("0_3").exists() }
        // Sleeps and then lets pending work run, so the requests caused by the page change are
        // finished before counting starts.
        Thread.sleep(300)
        waitFor { true }
        val requests = { host!!.received.filter { it.startsWith("image ") } }
        cached("0_4").delete()
        // Three hours is 3 × 60 × 60 × 1000 = 10,800,000 ms, old enough to count as stale.
        val threeHoursAgo = System.currentTimeMillis() - 3 * 60 * 60 * 1000
        cached("0_2").setLastModified(threeHoursAgo)
        cached("0_3").setLastModified(threeHoursAgo)
        // Each requestImage asks for one image, in the order current page, previous page, next
        // page: stale 0_3, stale 0_2, then missing 0_4. Each answer gives the file a new
        // modification time.
        for (key in arrayOf("0_3", "0_2", "0_4")) {
            val before = requests().size
            preview.requestImage()
            waitFor { requests().size == before + 1 && cached(key).lastModified() > threeHoursAgo }
            assertEquals("image {\"key\":\"$key\"}", requests().last())
        }
        val before = requests().size
        // With all three files fresh, a further call sends nothing.
        preview.requestImage()
        Thread.sleep(200)
        assertEquals(before, requests().size)
    }

    @Test
    fun trialExpiredFromTheHostStopsThePreview() {
        val preview = mirroring(1)
        // trial_expire stops the preview: a toast, a final status line, state NOT_START and an
        // emptied document list.
        host!!.send("trial_expire")
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(preview.getString(R.string.preview_trial_expire), ShadowToast.getTextOfLatestToast())
        assertEquals(preview.getString(R.string.preview_trial_expire_1), statusLines(preview).last())
        assertEquals(Constants.CONNECTION_STATE.NOT_START, preview.state)
        assertEquals(0, preview.docManager.size())
    }

    @Test
    fun uploadLogFromTheHostSendsTheLogToTheWebServer() {
        freshLogger()
        val uploads = folder.newFolder("logs")
        // The log is uploaded to a local web server that writes into uploads. The log must hold
        // the document-list line written while mirroring.
        val web = startWebServer(1, uploads)
        try {
            mirroring(1)
            host!!.send("upload_log")
            // the stand-in writes the file while the test looks: wait for the line itself
            waitFor { uploads.listFiles()!!.singleOrNull()?.readText()?.contains("receive document list") == true }
        } finally {
            web.stop(0)
        }
    }

    @Test
    fun viewingTapsToggleTheToolsListScrollsScaleAndRefreshReconnects() {
        val preview = mirroring(3)
        val image = preview.artboardPageAdapter.getImageView(0)!!
        val title = (image.parent as View).findViewById<TextView>(R.id.doc_title)
        val toolbar = preview.findViewById<LinearLayout>(R.id.toobar_layout)
        // Each tap on the image toggles the toolbar and the page title together.
        tap(image)
        assertEquals(View.GONE, toolbar.visibility)
        assertEquals(View.GONE, title.visibility)
        tap(image)
        assertEquals(View.VISIBLE, toolbar.visibility)
        assertEquals(View.VISIBLE, title.visibility)

        preview.findViewById<Button>(R.id.orginsize_btn).performClick()
        // Original size means scale 1.
        assertEquals(1f, image.currentScale)
        preview.findViewById<Button>(R.id.fitscreen_btn).performClick()
        // Fit screen scales the 200-pixel-wide artboard to the device width, for example 1080 /
        // 200 = 5.4.
        assertEquals(image.getDeviceWidth(preview) / 200f, image.currentScale)

        val list = preview.findViewById<ListView>(R.id.artboards_listview)
        preview.findViewById<Button>(R.id.artboard_list_btn).performClick()
        assertEquals(View.VISIBLE, list.visibility)
        // Picking row 2 hides the list and moves the pager to page 2.
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        assertEquals(View.GONE, list.visibility)
        assertEquals(2, preview.findViewById<AlbumViewPager>(R.id.artboard_pager_view).currentItem)

        // With artboard3 removed from the host folder, refresh reconnects and the new list has two
        // documents.
        File(folder.root, "artboards/artboard3.png").delete()
        preview.findViewById<Button>(R.id.refresh_btn).performClick()
        advance(200)
        waitFor { preview.docManager.size() == 2 }
    }

    @Test
    fun screenshotSavesTheCurrentArtboard() {
        val preview = mirroring(1)
        preview.findViewById<Button>(R.id.screenshot_btn).performClick()
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(preview.getString(R.string.preview_capture_success), ShadowToast.getTextOfLatestToast())
        val shot = Tools.getScreenShotDir().listFiles()!!.single()
        // The file name is 13 digits, as a millisecond timestamp has, followed by .jpg.
        assertTrue(shot.name.matches(Regex("\\d{13}\\.jpg")))
        assertTrue(shot.length() > 0)
    }

    @Test
    fun uploadShowsTheNoticeOnceAndSendsAPickedPhotoUnderTheLimitAsPng() {
        val preview = mirroring(1)
        preview.findViewById<Button>(R.id.upload_btn).performClick()
        val notice = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(preview.getString(R.string.preview_upload_limit), shadowOf(notice).message.toString())
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
        val pick = shadowOf(preview).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals("image/*", pick.intent.type)

        // 2 × 1024 × 1024 + 1 = 2,097,153 bytes, one byte over 2 MiB, and the file is refused.
        val big = folder.newFile("big.png").apply { writeBytes(ByteArray(2 * 1024 * 1024 + 1)) }
        shadowOf(preview).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(big)))
        assertEquals(preview.getString(R.string.preview_upload_limit_1), ShadowToast.getTextOfLatestToast())
        // A file path that does not exist gives the album error.
        shadowOf(preview).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(folder.root, "gone.png"))))
        assertEquals(preview.getString(R.string.preview_album_error), ShadowToast.getTextOfLatestToast())
        // a gallery that has no row for the photo, or no file path for it
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")
        for (photo in arrayOf("content://gallery/none", "content://gallery/nopath")) {
            ShadowToast.reset()
            shadowOf(preview).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(photo)))
            assertEquals(preview.getString(R.string.preview_album_error), ShadowToast.getTextOfLatestToast())
        }

        ShadowAlertDialog.reset()
        preview.findViewById<Button>(R.id.upload_btn).performClick()
        // The notice is shown only once, so the second tap goes straight to the picker.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        val photo = File(folder.root, "photo.png")
        ImageIO.write(BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", photo)
        shadowOf(preview).receiveResult(shadowOf(preview).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val uploads = File(folder.root, "uploads")
        val sent = { uploads.listFiles()!!.singleOrNull()?.readBytes() ?: ByteArray(0) }
        waitFor { sent().size >= 4 }
        assertEquals(preview.getString(R.string.preview_uploading), ShadowToast.getTextOfLatestToast())
        // Bytes 1 to 3 of a PNG signature read "PNG", so the 30 × 20 photo reached the host as
        // PNG.
        assertEquals("PNG", String(sent(), 1, 3))
    }

    @Test
    fun shareReportsSuccessWithAnArtboardShowing() {
        val preview = mirroring(1)
        preview.findViewById<Button>(R.id.share_btn).performClick()
        // Item 0 of the share dialog is picked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(preview.getString(R.string.preview_share_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareFailsWithNoArtboardShowing() {
        val preview = mirroring(0)
        preview.findViewById<Button>(R.id.share_btn).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // With no artboard showing there is nothing to share, so sharing reports failure.
        assertEquals(preview.getString(R.string.preview_share_fail), ShadowToast.getTextOfLatestToast())
    }
}
