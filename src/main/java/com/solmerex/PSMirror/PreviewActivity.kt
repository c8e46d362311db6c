/*
 * Shows documents mirrored from a connected peer as swipeable pages. The peer can be reached over
 * several channels: a bound Server service, a Client, a WebSocketChannel and a WebSocketServer.
 * onCreate reads the intent extras, binds the service, builds the three local channels around one
 * shared SocketCallback, then calls render() to wire the views and start() to begin listening and
 * a once-per-second countdown. SocketCallback receives messages on channel threads, writes image
 * bytes to cache files named "<key>.jpg", and posts UI work through runOnUiThread. DocumentManager
 * holds the page order that both adapters read, and requestImage pulls missing or stale images
 * around the current page. stop() must run before finish() so every channel gets EXIT and the
 * service is unbound.
 */
package com.solmerex.PSMirror

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.MediaStore
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.solmerex.PSMirror.Utils.Constants
import com.solmerex.PSMirror.Utils.Document
import com.solmerex.PSMirror.Utils.DocumentMessage
import com.solmerex.PSMirror.Utils.Message
import com.solmerex.PSMirror.Utils.Tools
import com.solmerex.PSMirror.socket.Client
import com.solmerex.PSMirror.socket.Server
import com.solmerex.PSMirror.socket.SocketInterface
import com.solmerex.PSMirror.socket.WebSocketChannel
import com.solmerex.PSMirror.socket.WebSocketServer
import com.umeng.analytics.MobclickAgent
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONArray
import org.json.JSONObject

class PreviewActivity : Activity() {

	/**
	 * Parsed from the INPUT_TYPE extra in onCreate. WIFI versus USB decides which channels start,
	 * what the status text shows and how long the countdown runs.
	 */
	private var connectionType: Constants.CONNECTION_TYPE = Constants.CONNECTION_TYPE.WIFI
	private var email: String = ""
	private var uid: String = ""

	/**
	 * Assigned only in Connection.onServiceConnected, which runs some time after bindService. It
	 * is null until then, which is why every use goes through ?.
	 */
	private var server: Server? = null
	private var client: Client? = null
	var websocket: WebSocketChannel? = null
	private var wsServer: WebSocketServer? = null
	/**
	 * While true, each Wi-Fi countdown tick sends a broadcast through both server and client.
	 */
	var needBroadCast: Boolean = false

	/**
	 * Flipped at the end of every showHideToolbar call, so it is true while the toolbar is hidden
	 * after a toggle and means "the next toggle shows it". showImage reads it the same way to
	 * decide the title visibility.
	 */
	private var isToolbarShow = false

	// 日志记录,上传工具
	var logger: Logger = Logger.getInstance()

	/**
	 * Request codes that onActivityResult uses to tell the settings result from the album-pick
	 * result.
	 */
	private val SETTING_REQUEST = 1
	val ALBUM_PHOTO_REQUEST = 2

	var hostIp: String? = null
	var hostPort: String? = null
	/**
	 * Chooses the channel used by sendImageRequest, refresh and UploadImageTask. The default is
	 * WEBSOCKET.
	 */
	var connectionThrough = Constants.CONNECTION_THROUGH.WEBSOCKET

	/*
	 * 与服务的连接回调
	 */
	private val connection = Connection()
	val connectingAdapter = ConnectingStatusAdapter(this)
	/**
	 * One callback instance is shared by client, websocket, wsServer and the service. The `as
	 * SocketCallback` casts in onCreate and onServiceConnected need it to be non-null, and stop()
	 * sets it to null.
	 */
	private var socketCallback: SocketCallback? = SocketCallback()

	/**
	 * NOT_START stops the countdown from doing anything. LISTENING keeps it rescheduling every
	 * second.
	 */
	var state: Constants.CONNECTION_STATE = Constants.CONNECTION_STATE.NOT_START
	val docManager = DocumentManager()

	// 连接等待UI更新
	private var waitTime = 20
	private var waitingHandler: Handler = Handler()
	/**
	 * Each run calls connectingStatusRender, which posts this same runnable again while the state
	 * is LISTENING, which makes a self-repeating timer. stop() removes it.
	 */
	private val waitingRun = Runnable {
		connectingStatusRender()
	}

	// 画板预览列表
	val artboardPageAdapter = ArtboardAdapter(this)
	private val artboardListAdapter = ArtboardListAdapter(this)

	// 画布触屏事件监听
	private val canvasTouchListener = CanvasTouch()

	companion object Factory {
		// The extras are read back under the same keys in onCreate. The type is stored with
		// toString() and parsed with valueOf(), so it round-trips as an enum constant name.
		fun Start(context: Context, email: String?, uid: String?, type: Constants.CONNECTION_TYPE, hostIp: String?) {
			val intent = Intent(context, PreviewActivity::class.java)
			intent.putExtra("INPUT_EMAIL", email)
			intent.putExtra("INPUT_UID", uid)
			intent.putExtra("INPUT_TYPE", type.toString())
			intent.putExtra("INPUT_HOST_IP", hostIp)
			context.startActivity(intent)
		}
	}

	/**
	 * The channels are created before render() and start() because start() calls into client,
	 * websocket and wsServer. The service binding completes asynchronously, so server is still
	 * null at that point.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		setContentView(R.layout.activity_preview)

		// valueOf throws on a name that is not a CONNECTION_TYPE constant. email and uid are
		// non-null String fields, so those two extras must be present.
		connectionType = Constants.CONNECTION_TYPE.valueOf(intent.getStringExtra("INPUT_TYPE"))
		email = intent.getStringExtra("INPUT_EMAIL")
		uid = intent.getStringExtra("INPUT_UID")
		hostIp = intent.getStringExtra("INPUT_HOST_IP")

		logger.debug("preview start with email[$email] uid[$uid] connection_type[$connectionType]")
		// This local intent shadows the activity's intent property for the rest of onCreate.
		val intent = Intent(this, Server::class.java)
		bindService(intent, connection, Context.BIND_AUTO_CREATE)

		logger.debug("max texture size: ${Tools.getMaxTextureSize()}")

		client = Client(email, uid, socketCallback as SocketCallback)
		websocket = WebSocketChannel(email, uid, socketCallback as SocketCallback)
		wsServer = WebSocketServer(email, socketCallback as SocketCallback)

		render()
		start()
	}

	override fun onResume() {
		super.onResume()
		MobclickAgent.onResume(this)
	}

	override fun onPause() {
		super.onPause()
		MobclickAgent.onPause(this)
	}

	fun isWifi(): Boolean {
		return connectionType == Constants.CONNECTION_TYPE.WIFI
	}

	fun isUSB(): Boolean {
		return connectionType == Constants.CONNECTION_TYPE.USB
	}

	fun render() {
		findViewById<TextView>(R.id.title_text).setText(getString(R.string.preview_searching))
		findViewById<TextView>(R.id.email_text).setText(email)
		if (isWifi()) {
			findViewById<TextView>(R.id.ip_text).setText("ip: " + Tools.getLocalIP())
		}else {
			findViewById<TextView>(R.id.ip_text).setText(getString(R.string.preview_waiting_connect))
			waitTime = 1000 // usb connect waits much longer
		}

		// set canvas background
		var canvas_bg: String? = Tools.getString("canvas_bg")
		// A saved background index that is parsed as an integer and falls back to 2 when nothing
		// is stored. A non-numeric stored value makes toInt() throw.
		var idx = canvas_bg?.toInt() ?: 2

		findViewById<RelativeLayout>(R.id.artboards_layout).background = getCanvasBackground(idx)

		// set adapters
		findViewById<ListView>(R.id.connecting_status_list).adapter = connectingAdapter

		findViewById<AlbumViewPager>(R.id.artboard_pager_view).adapter = artboardPageAdapter
		findViewById<AlbumViewPager>(R.id.artboard_pager_view).addOnPageChangeListener(ArtboardScrollListener())

		findViewById<ListView>(R.id.artboards_listview).adapter = artboardListAdapter
		// Tapping an entry hides the list and moves the pager to that document, but only when it
		// is not already the current page.
		findViewById<ListView>(R.id.artboards_listview).setOnItemClickListener { parent, view, position, id ->
			findViewById<ListView>(R.id.artboards_listview).visibility = View.GONE
			if (position != findViewById<AlbumViewPager>(R.id.artboard_pager_view).currentItem) {
				// If the adapter's reset flag is still true, this makes the pager drop and rebuild
				// every page before scrollTo clears the flag and jumps.
				artboardPageAdapter.notifyDataSetChanged()
				artboardPageAdapter.scrollTo(docManager.getDocument(position))
			}
		}

		// set button callbacks
		findViewById<Button>(R.id.back_btn).setOnClickListener {
			stop()
			finish()
		}

		findViewById<Button>(R.id.setting_btn).setOnClickListener {
			val intent = Intent(this, SettingActivity::class.java)
			startActivityForResult(intent, SETTING_REQUEST)
		}

		findViewById<Button>(R.id.close_btn).setOnClickListener {
			stop()
			finish()
		}

		findViewById<Button>(R.id.refresh_btn).setOnClickListener {
			toast("刷新中，请稍后...")
			refresh()
		}

		findViewById<Button>(R.id.setting_btn1).setOnClickListener {
			val intent = Intent(this, SettingActivity::class.java)
			startActivityForResult(intent, SETTING_REQUEST)
		}

		findViewById<Button>(R.id.artboard_list_btn).setOnClickListener {
			if (findViewById<ListView>(R.id.artboards_listview).visibility == View.VISIBLE) {
				findViewById<ListView>(R.id.artboards_listview).visibility = View.GONE
			}else {
				findViewById<ListView>(R.id.artboards_listview).visibility = View.VISIBLE
				artboardListAdapter.notifyDataSetChanged()
			}
		}

		findViewById<Button>(R.id.share_btn).setOnClickListener {
			// The image view is looked up by the current page's document key. It is null when that
			// page has no live view, and then a null bitmap is passed on.
			val imgView = artboardPageAdapter.getImageView(findViewById<AlbumViewPager>(R.id.artboard_pager_view).currentItem)
			val bitmap = imgView?.bitmap

			val image = UMImage(this, bitmap)
			image.compressStyle = UMImage.CompressStyle.SCALE

			ShareAction(this).withMedia(image)
				.setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA)
				.setCallback(ShareListener())
				.open();
		}

		findViewById<Button>(R.id.orginsize_btn).setOnClickListener {
			val imgView = artboardPageAdapter.getImageView(findViewById<AlbumViewPager>(R.id.artboard_pager_view).currentItem)
			imgView?.setOrignSize()
		}
		findViewById<Button>(R.id.fitscreen_btn).setOnClickListener {
			val imgView = artboardPageAdapter.getImageView(findViewById<AlbumViewPager>(R.id.artboard_pager_view).currentItem)
			imgView?.setFitScreen()
		}
		findViewById<Button>(R.id.upload_btn).setOnClickListener(AlbumPickClickListener(this))
		findViewById<Button>(R.id.screenshot_btn).setOnClickListener {
			val imgView = artboardPageAdapter.getImageView(findViewById<AlbumViewPager>(R.id.artboard_pager_view).currentItem)
			val bitmap = imgView?.bitmap
			// Compresses and writes the image off the main thread. The toast appears in
			// onPostExecute.
			SaveScreenShot(bitmap).execute()
		}
		findViewById<Button>(R.id.history_btn).setOnClickListener {
			// The history screen opens only when at least one saved screenshot exists. Otherwise a
			// tip is shown.
			val images = Tools.getScreenShotImages()
			if (images.size > 0) {
				val intent = Intent(this, ScreenshotActivity::class.java)
				startActivity(intent)
			}else {
				val tip = getString(R.string.preview_no_screenshot)
				toast(tip)
			}
		}
	}

	/**
	 * The client starts whenever Wi-Fi is enabled, even in USB mode. wsServer, the network status
	 * lines and the websocket connect run only in Wi-Fi mode. Setting LISTENING before the first
	 * tick is what lets the countdown reschedule itself.
	 */
	fun start() {
		if (Tools.isWifiEnable()) {
			client?.start()
		}

		if (isWifi()) {
			wsServer?.start()

			connectingAdapter.add(getString(R.string.preview_network_monitor))
			if (Tools.isWifiEnable()) {
				connectingAdapter.add(getString(R.string.preview_wifi) + " wifi [${Tools.getWifiName()}]")
				connectingAdapter.add(getString(R.string.preview_device_ip) + " [${Tools.getLocalIP()}]")
			}else {
				connectingAdapter.add(getString(R.string.preview_no_wifi))
			}

			if (hostIp != null && hostPort != null) {
				websocket?.connect("ws://$hostIp:$hostPort")
			}

		}else {
			// USB mode shows only the static first frame here. Later ticks animate it.
			findViewById<ImageView>(R.id.connecting_icon).setImageResource(R.mipmap.usb_connecting_3)
		}

		state = Constants.CONNECTION_STATE.LISTENING
		connectingStatusRender()
	}

	/**
	 * Sends EXIT on each channel while the references are still set, then stops the channels.
	 * After that it empties the documents and pages, drops the callback and unbinds the service.
	 */
	fun stop() {
		server?.sendCommand(Constants.COMMAND.EXIT.VALUE)
		// The client runs in both modes (see start); the websocket is torn down only in Wi-Fi mode.
		client?.sendCommand(Constants.COMMAND.EXIT.VALUE)
		if (isWifi()) {
			websocket?.sendCommand(Constants.COMMAND.EXIT.VALUE)
			wsServer?.sendCommand(Constants.COMMAND.EXIT.VALUE)

			websocket?.disconnect()
			websocket = null
		}
		client?.stop()
		client = null

		state = Constants.CONNECTION_STATE.NOT_START
		// Setting NOT_START and removing the pending tick together end the countdown. A tick
		// already running would see NOT_START and do nothing.
		waitingHandler.removeCallbacks(waitingRun)

		server?.stop()
		wsServer?.stop()

		docManager.clear()

		socketCallback = null
		artboardPageAdapter.notifyDataSetChanged()
		// docManager is already empty, so the pager sees zero pages. clear() then sets each cached
		// view's bitmap to null before dropping the map.
		artboardPageAdapter.clear()

		Runtime.getRuntime().gc()
		System.runFinalization()

		// unbindService throws when the activity is no longer bound, for example when stop() runs
		// a second time. That exception is caught and only printed.
		try {
			unbindService(connection)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * WEBSOCKET drops the connection and reconnects to the same host after 200 ms, with the state
	 * set back to LISTENING. SOCKET clears the service. Any other value, SERVER included, clears
	 * wsServer.
	 */
	fun refresh() {
		logger.debug("start refresh")
		if (connectionThrough == Constants.CONNECTION_THROUGH.WEBSOCKET) {
			websocket?.disconnect()

			Handler().postDelayed({
				state = Constants.CONNECTION_STATE.LISTENING
				websocket?.connect("ws://$hostIp:$hostPort")
			}, 200)
		}else if (connectionThrough == Constants.CONNECTION_THROUGH.SOCKET) {
			server?.clear()
		}else {
			wsServer?.clear()
		}
	}

	/**
	 * Only logs the new orientation. Nothing is re-laid out here.
	 */
	override fun onConfigurationChanged(newConfig: Configuration?) {
		super.onConfigurationChanged(newConfig)
		if (newConfig?.orientation == Configuration.ORIENTATION_PORTRAIT) {
			logger.debug("now is portrate")
		}

		if (newConfig?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			logger.debug("now is landsacpe")
		}
	}

	override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stop()
			this.finish()
			return true
		}
		return super.onKeyDown(keyCode, event)
	}

	/**
	 * LISTENING adds a broadcast line in Wi-Fi mode only. CONNECTED swaps the connection layout
	 * for the artboard layout after a one-second delay. Other states only update the field.
	 */
	fun updateCurrentState(s: Constants.CONNECTION_STATE) {
		state = s
		when(state) {
			Constants.CONNECTION_STATE.LISTENING -> {
				if (isWifi()) {
					connectingAdapter.add(getString(R.string.preview_start_broadcast))
				}
			}
			Constants.CONNECTION_STATE.CONNECTED -> {
				Handler().postDelayed({
					findViewById<RelativeLayout>(R.id.connection_layout).visibility = View.GONE
					findViewById<RelativeLayout>(R.id.artboards_layout).visibility = View.VISIBLE
				}, 1000)
			}
			else -> {}
		}
	}

	/**
	 * Runs one countdown tick. In Wi-Fi mode, starting from 20, the first tick makes waitTime 19,
	 * shows "19s" and picks wifis[19 % 3] = wifis[1]. At 0, Wi-Fi shows a dialog whose two buttons
	 * both stop and finish, while USB appends two status lines. Leaving LISTENING ends the
	 * rescheduling without reaching 0.
	 */
	fun connectingStatusRender() {
		if (state != Constants.CONNECTION_STATE.NOT_START) {
			waitTime--
			if (waitTime == 0) {
				if (isWifi()) {
					val alert = AlertDialog.Builder(this)
					alert.setTitle(getString(R.string.preview_tip))
					alert.setMessage(getString(R.string.preview_connect_fail))
					alert.setPositiveButton(getString(R.string.preview_help)) { dialog, _ ->
						dialog.dismiss()
						val intent = Intent(this, HelpActivity::class.java)
						startActivity(intent)
						stop()
						finish()
					}
					alert.setNegativeButton(getString(R.string.preview_try_again)) { dialog, _ ->
						dialog.dismiss()
						stop()
						finish()
					}
					alert.create().show()
				}else {
					connectingAdapter.add(getString(R.string.preview_usb_refresh_timeout))
					connectingAdapter.add(getString(R.string.preview_use_connect))
				}
			}else {
				// The icon cycles through three frames, indexed by waitTime % 3, so it changes on
				// every tick.
				val wifis = arrayOf(R.mipmap.wifi_conneting_3, R.mipmap.wifi_conneting_2, R.mipmap.wifi_conneting_1)
				val usbs = arrayOf(R.mipmap.usb_connecting_3, R.mipmap.usb_connecting_2, R.mipmap.usb_connecting_1)
				if (isWifi()) {
					findViewById<TextView>(R.id.title_text).setText(getString(R.string.preview_searching) + " " + waitTime + "s")
					findViewById<ImageView>(R.id.connecting_icon).setImageResource(wifis[waitTime % 3])
					if (needBroadCast) {
						server?.sendBroadCast()
						client?.sendBroadcast()
					}
				}else {
					findViewById<ImageView>(R.id.connecting_icon).setImageResource(usbs[waitTime % 3])
					// In USB mode each tick asks the client for a USB refresh.
					client?.sendUsbRefresh()
				}

				if (state == Constants.CONNECTION_STATE.LISTENING) {
					waitingHandler.postDelayed(waitingRun, 1000)
				}
			}
		}
	}

	/**
	 * Sends at most one request per call. The current page goes first if its cache is stale.
	 * Otherwise the previous page is tried, and the next page only if the previous one needed
	 * nothing. Example: current 3 is fresh and page 2 is stale, so only 2 is requested and page 4
	 * waits for a later call.
	 */
	fun requestImage() {
		// first request current image
		val current = findViewById<AlbumViewPager>(R.id.artboard_pager_view).currentItem
		var idx = current
		if (docManager.needUpdateCache(idx)) {
			sendImageRequest(idx)
		}else {
			// load pre page
			if (current > 0) {
				idx = current - 1
				if (sendImageRequest(idx)) {
					return
				}
			}

			// load next page
			if (current < docManager.size() - 1) {
				// With an empty list, size() - 1 is -1, so this branch is skipped.
				idx = current + 1
				sendImageRequest(idx)
			}
		}
	}

	/**
	 * Returns true whenever the document's cache needed updating and a message was built, even if
	 * the chosen channel field is null. Returns false for an empty list or a fresh cache. idx must
	 * be a valid position, because getDocument does not check it.
	 */
	fun sendImageRequest(idx: Int): Boolean {
		var ret = false
		if (!docManager.empty()) {
			val doc = docManager.getDocument(idx)
			if (docManager.needUpdateCache(idx)) {
				logger.debug("image ${doc.key()} not exists, now request it")
				val msg = Message()
				msg.command = Constants.COMMAND.IMAGE.VALUE
				msg.from = Constants.IDENTITY.DEVICE.VALUE
				msg.identity = email

				// The peer is told which image to send through a JSON extra of the form {"key":
				// <doc key>}.
				val extraObj = JSONObject()
				extraObj.put("key", doc.key())
				val extra = extraObj.toString()
				msg.extra = extra

				when(connectionThrough) {
					Constants.CONNECTION_THROUGH.WEBSOCKET -> websocket?.sendMessage(msg)
					Constants.CONNECTION_THROUGH.SOCKET -> server?.sendMessage(msg)
					Constants.CONNECTION_THROUGH.SERVER -> client?.sendMessage(msg)
					Constants.CONNECTION_THROUGH.WSSERVER -> wsServer?.sendMessage(msg)
				}
				ret = true
			}
		}
		return ret
	}

	fun toast(msg: String) {
		val toast = Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT)
		toast.show()
	}

	/**
	 * Both branches set the same five controls and the toolbar layout, plus the current page
	 * title, to one visibility.
	 */
	fun showHideToolbar() {
		if (isToolbarShow) {
			findViewById<Button>(R.id.close_btn).visibility = View.VISIBLE
			findViewById<Button>(R.id.refresh_btn).visibility = View.VISIBLE
			findViewById<Button>(R.id.setting_btn1).visibility = View.VISIBLE

			findViewById<Button>(R.id.artboard_list_btn).visibility = View.VISIBLE
			findViewById<Button>(R.id.share_btn).visibility = View.VISIBLE
			findViewById<LinearLayout>(R.id.toobar_layout).visibility = View.VISIBLE
			artboardPageAdapter.toggleTitle(true)

		}else {
			findViewById<Button>(R.id.close_btn).visibility = View.GONE
			findViewById<Button>(R.id.refresh_btn).visibility = View.GONE
			findViewById<Button>(R.id.setting_btn1).visibility = View.GONE

			findViewById<Button>(R.id.artboard_list_btn).visibility = View.GONE
			findViewById<Button>(R.id.share_btn).visibility = View.GONE
			findViewById<LinearLayout>(R.id.toobar_layout).visibility = View.GONE
			artboardPageAdapter.toggleTitle(false)
		}

		isToolbarShow = !isToolbarShow
	}

	/*
	 * define OOM handle strategy
	 */
	fun handleOOM() {
	}

	/**
	 * Holds the ordered document list. A document's index here is its page position in the pager
	 * and its row in the list adapter.
	 */
	inner class DocumentManager {
		private val documentList : ArrayList<Document> = ArrayList()

		/**
		 * Replaces the whole list with objects read from a JSON array, each with id, parent and
		 * name. The outer array is parsed before clear(), so a string that is not a JSON array
		 * leaves the old list untouched. A missing field makes getInt or getString throw.
		 */
		fun reset(json: String) {
			val arr = JSONArray(json)
			documentList.clear()
			for (i in 0 until arr.length()) {
				var docObj = arr.get(i) as JSONObject
				val d = Document()
				d.docId = docObj.getInt("id")
				d.parent = docObj.getInt("parent")
				val name = docObj.getString("name")
				d.name = name
				documentList.add(d)
			}
		}

		fun empty(): Boolean {
			return documentList.isEmpty()
		}

		fun clear() {
			documentList.clear()
		}

		fun size(): Int {
			return documentList.size
		}

		/**
		 * Returns the first matching position, or -1 if there is none. Entries with a positive
		 * docId match on docId and parent together, and other entries match on name. Example: a
		 * stored entry with id 0 and name "A" matches any document named "A".
		 */
		fun getIndex(doc: Document): Int {
			for (i in 0 until documentList.size) {
				val d = documentList[i]
				if (d.docId > 0) {
					if (d.docId == doc.docId && d.parent == doc.parent) {
						return i
					}
				}else {
					if (doc.name.equals(d.name)) {
						return i
					}
				}
			}
			return -1
		}

		fun getDocument(index: Int): Document {
			return documentList[index]
		}

		/**
		 * Returns false for an empty list. Returns true when the cache file is missing or older
		 * than 7,200,000 ms (2 × 60 × 60 × 1000). Example: a file written 7,300,000 ms ago returns
		 * true, one written 1,000 ms ago returns false.
		 */
		fun needUpdateCache(index: Int): Boolean {
			if (documentList.isEmpty()) {
				return false
			}
			// check cache exist
			var doc = getDocument(index)
			val cacheDir = Tools.getCacheDir()
			// Uses the same "<key>.jpg" naming that SaveImageTask writes and LoadImageTask reads.
			val cacheFile = File(cacheDir, doc.key() + ".jpg")
			if (cacheFile.exists()) {
				// cache needs update if it is older than 2 hours
				val lastModifiedTime = cacheFile.lastModified()
				var currentTime = System.currentTimeMillis()
				val diff = currentTime - lastModifiedTime
				return diff > 7200000
			}
			return true
		}
	}


	/*
	 * handle page show or menu hide
	 */
	inner class CanvasTouch : RenderImageView.TouchListener {
		/**
		 * Every touch-down on the canvas toggles the toolbar and also closes the artboard list if
		 * it is open.
		 */
		override fun OnTouchDown() {
			showHideToolbar()
			if (findViewById<ListView>(R.id.artboards_listview).visibility == View.VISIBLE) {
				findViewById<ListView>(R.id.artboards_listview).visibility = View.GONE
			}
		}
	}

	/*
	 * define Socket callback
	 */
	inner class SocketCallback : SocketInterface {
		val activity = this@PreviewActivity

		/**
		 * Runs on the channel's thread. List resets, document display and the expiry notice are
		 * posted to the UI thread, while the cache writes go to AsyncTasks.
		 */
		override fun onMessage(msg: Message) {
			if (msg.command.equals(Constants.COMMAND.DOCUMENT_LIST.VALUE)) {
				logger.debug("receive document list " + msg.extra)
				this@PreviewActivity.runOnUiThread(OnMessageReset(this, msg))
			}else if (msg.command.equals(Constants.COMMAND.IMAGE.VALUE)) {
				val dmsg = DocumentMessage.fromMessage(msg)
				val doc = dmsg.document
				logger.debug("receive image : $doc")
				// Image messages with empty bytes are ignored.
				if (doc.binary.isNotEmpty()) {
					// save image data to cache
					SaveImageTask(doc.binary, doc.key()).execute()

					// A second copy is stored under "0_<parent>". Example: parent 5 also writes
					// 0_5.jpg.
					if (doc.parent != 0) {
						val key = "0_${doc.parent}"
						SaveImageTask(doc.binary, key, false).execute()
					}

					// show on main thread
					if (doc.active) {
						this@PreviewActivity.runOnUiThread(OnMessageShowDocument(this, doc))
					}
				}
			}else if (msg.command.equals(Constants.COMMAND.USER_EXPIRE.VALUE)) {
				this@PreviewActivity.runOnUiThread(OnMessageTrialExpired(this))
			}else if (msg.command.equals(Constants.COMMAND.UPLOAD_LOG.VALUE)) {
				logger.debug("upload log to server")
				// The log upload runs directly on the callback's thread.
				logger.upload(this@PreviewActivity)
			}
		}

		override fun onStateChange(state: Constants.CONNECTION_STATE, type: Constants.SOCKET_TYPE) {
			logger.debug("on state change from ${type.toString()}, state: ${state.toString()}")
			this@PreviewActivity.runOnUiThread(StateChangeRunnable(this, state, type))
		}
	}

	/*
	 * broadcast service connected callback
	 */
	inner class Connection : ServiceConnection {
		/**
		 * The binder must be a Server.ServerBinder. The service is started with the same
		 * connection type, email and shared callback as the local channels.
		 */
		override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
			logger.debug("on service connected, connect type ${connectionType.toString()}")
			server = (service as Server.ServerBinder).server
			server?.start(connectionType, email, socketCallback as SocketCallback)
		}
		override fun onServiceDisconnected(name: ComponentName?) {
			logger.debug("service disconnected")
		}
	}

	/**
	 * An append-only list of status lines shown while connecting, each also sent to the logger.
	 * add() notifies the adapter, so it must run on the UI thread.
	 */
	inner class ConnectingStatusAdapter(val context: Context): BaseAdapter() {
		var status: ArrayList<String> = ArrayList()

		fun add(text: String) {
			status.add(text)
			logger.debug(text)
			this.notifyDataSetChanged()
		}

		override fun getCount(): Int {
			return status.size
		}
		override fun getItem(position: Int): Any {
			return status.get(position)
		}
		override fun getItemId(position: Int): Long {
			return position.toLong()
		}
		override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
			// Reuses the recycled row when one is given and inflates a new row otherwise.
			val view = convertView ?: View.inflate(context, R.layout.connecting_status_item, null)
			view.findViewById<TextView>(R.id.connecting_status_item).text = getItem(position) as String
			return view
		}
	}

	inner class ShareListener : UMShareListener {
		override fun onStart(media: SHARE_MEDIA?) {

		}

		/**
		 * Only success and failure show a toast. Start and cancel do nothing.
		 */
		override fun onResult(media: SHARE_MEDIA?) {
			toast(getString(R.string.preview_share_success))
		}

		override fun onError(media: SHARE_MEDIA?, error: Throwable?) {
			toast(getString(R.string.preview_share_fail))
		}

		override fun onCancel(media: SHARE_MEDIA?) {

		}
	}

	/*
	  * 设置画布背景
	  */
	fun getCanvasBackground(index: Int): BitmapDrawable {
		// Looks up the mipmap named "bg" plus the index, for example 2 gives "bg2", and tiles it
		// with REPEAT on both axes.
		val resId = getResources().getIdentifier("bg" + index.toString(), "mipmap", getPackageName())
		val bitmap = BitmapFactory.decodeResource(getResources(), resId)
		val bdrawable = BitmapDrawable(bitmap)
		bdrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
		bdrawable.setDither(true)
		return bdrawable
	}


	/**
	 * The settings branch runs whatever the result code and needs a non-null data intent, since
	 * the `as` casts throw on null. canvas_bg defaults to 0. The album branch needs RESULT_OK.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode == SETTING_REQUEST) {
			val is_landscape: Boolean = data?.getBooleanExtra("is_landscape", false) as Boolean
			val canvas_bg: Int = data?.getIntExtra("canvas_bg", 0) as Int
			findViewById<RelativeLayout>(R.id.artboards_layout).background = getCanvasBackground(canvas_bg)
		}else if (requestCode == ALBUM_PHOTO_REQUEST && resultCode == RESULT_OK) {
			val uri = data?.data as Uri
			var picturePath = uri.path
			logger.debug("select image uri: $uri")

			// A content: URI is resolved to a file path through the MediaStore DATA column. If the
			// row or column is missing, or the value is null, the URI's own path is kept.
			if (uri.toString().contains("content:")) {
				val projection = arrayOf(MediaStore.Images.ImageColumns.DATA)
				val cursor = contentResolver.query(uri, projection, null, null, null)
				if (cursor != null) {
					val found = cursor.moveToFirst()
					val columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
					if (found && columnIndex > -1) {
						picturePath = cursor.getString(columnIndex) ?: picturePath
					}
					cursor.close()
				}
			}

			logger.debug("select image path: $picturePath")
			val imgFile = File(picturePath)
			if (imgFile.exists()) {
				logger.debug("image path: ${picturePath}, image size: ${imgFile.length()}")
				// The limit is 2 × 1024 × 1024 = 2,097,152 bytes of the file on disk, so a 3 MB
				// photo is rejected. The bytes actually sent are a PNG re-encoding and can differ
				// in size.
				if (imgFile.length() > 2 * 1024 * 1024) {
					toast(getString(R.string.preview_upload_limit_1))
				}else {
					UploadImageTask(uri).execute()
				}
			}else {
				toast(getString(R.string.preview_album_error))
			}
		}
	}

	@Suppress("DEPRECATION")
	internal inner class UploadImageTask(var imgUri: Uri) : AsyncTask<Void, Int, ByteArray>() {
		override fun doInBackground(vararg params: Void): ByteArray {
			try {
				val img = MediaStore.Images.Media.getBitmap(contentResolver, imgUri)
				val baos = ByteArrayOutputStream()
				img.compress(Bitmap.CompressFormat.PNG, 100, baos)
				val bs = baos.toByteArray()
				logger.debug("select image size ${img.width} x ${img.height}, length: ${bs.size}")
				return bs
			} catch (e: java.lang.OutOfMemoryError) {
				this@PreviewActivity.handleOOM()
				return "".toByteArray()
			} catch (e: java.lang.StackOverflowError) {
				return "".toByteArray()
			}
		}

		override fun onPostExecute(byteArr: ByteArray) {
			if (byteArr.isNotEmpty()) {
				val msg = Message()
				msg.command = Constants.COMMAND.UPLOAD.VALUE
				msg.from = Constants.IDENTITY.DEVICE.VALUE
				msg.identity = email

				val obj = JSONObject()
				obj.put("image", "1")
				val data = obj.toString()
				msg.extra = data

				// WEBSOCKET and WSSERVER use their own channels. SOCKET and SERVER both go through
				// the bound service.
				if (connectionThrough == Constants.CONNECTION_THROUGH.WEBSOCKET) {
					websocket?.sendImageMessage(msg, byteArr)
				}else if (connectionThrough == Constants.CONNECTION_THROUGH.WSSERVER) {
					wsServer?.sendImageMessage(msg, byteArr)
				}else {
					server?.sendImageMessage(msg, byteArr)
				}

				this@PreviewActivity.toast(getString(R.string.preview_uploading))
			}else {
				this@PreviewActivity.toast(getString(R.string.preview_upload_fail))
			}
		}
	}

	/**
	 * Writes the bytes to "<name>.jpg" in the cache directory. Any failure clears request, so the
	 * follow-up requestImage runs only after a successful write.
	 */
	internal inner class SaveImageTask(var buffer: ByteArray, var name: String, var request: Boolean = false) : AsyncTask<Void, Int, Void>() {
		override fun doInBackground(vararg params: Void): Void? {
			var outputStream: FileOutputStream? = null
			var bufferedStream: BufferedOutputStream? = null
			try {
				val dir = Tools.getCacheDir()
				val path = File(dir, name + ".jpg")
				outputStream = FileOutputStream(path)
				bufferedStream = BufferedOutputStream(outputStream)

				bufferedStream.write(buffer)
				bufferedStream.flush()
			} catch (e: FileNotFoundException) {
				request = false
				e.printStackTrace()
			} catch (e: java.lang.OutOfMemoryError) {
				request = false
				e.printStackTrace()
			} catch (e: Exception) {
				request = false
				e.printStackTrace()
			} finally {
				// The data was already flushed inside the try block. Each close has its own try,
				// so a failure on one still lets the other run.
				try {
					outputStream?.close()
				} catch (e: IOException) {
					e.printStackTrace()
				}

				try {
					bufferedStream?.close()
				} catch (e: IOException) {
					e.printStackTrace()
				}
			}
			return null
		}

		override fun onPostExecute(result: Void?) {
			super.onPostExecute(result)
			if (request) {
				requestImage()
			}
		}
	}

	/*
	 * 画板预览分页适配器
	 */
	inner class ArtboardAdapter(val context: Context) : PagerAdapter() {
		private var viewMap: HashMap<String, View> = HashMap()
		private var reset = true

		/**
		 * Does nothing when the document is not in the list. Otherwise it turns reset off before
		 * jumping, so the notify keeps the existing pages.
		 */
		fun scrollTo(doc : Document) {
			val index = docManager.getIndex(doc)
			if (index > -1) {
				logger.debug("scroll to index: $index")
				reset = false
				findViewById<AlbumViewPager>(R.id.artboard_pager_view).setCurrentItem(index)
				this.notifyDataSetChanged()
			}
		}

		fun clear() {
			for ((k, v) in viewMap) {
				val imgView = v.findViewById<RenderImageView>(R.id.render_image_view)
				imgView.setImageBitmap(null)
			}
			viewMap.clear()
		}

		/**
		 * Drops all views and turns reset on, so the next notify rebuilds every page.
		 */
		fun refresh() {
			clear()
			reset = true
			this.notifyDataSetChanged()
		}

		/**
		 * Returns null for an index out of range or for a page whose view is not currently live.
		 */
		fun getImageView(index: Int): RenderImageView? {
			var imgView: RenderImageView? = null
			if (index >= 0 && index < docManager.size()) {
				val doc = docManager.getDocument(index)
				val view = viewMap.get(doc.key())
				imgView = view?.findViewById<RenderImageView>(R.id.render_image_view)
			}
			return imgView
		}

		/**
		 * Does nothing but log when the page is not live. Bytes carried in the document are
		 * decoded at once, and otherwise the cached file is loaded asynchronously. Afterwards it
		 * calls requestImage so the neighbouring pages get fetched.
		 */
		fun showImage(doc: Document, resize: Boolean = true) {
			logger.debug("show image $doc, buffer length ${doc.binary.size}")
			val view = viewMap.get(doc.key())
			val imgView = view?.findViewById<RenderImageView>(R.id.render_image_view)
			if (imgView != null) {
				if (doc.binary.isNotEmpty()) {
					try {
						// decodeByteArray returns null for bytes it cannot decode, which leaves
						// the view blank.
						var bitmap = BitmapFactory.decodeByteArray(doc.binary, 0, doc.binary.size)
						imgView.setImageBitmap(bitmap)
						if (resize) {
							imgView.setFitScreen()
						}
					} catch (e: OutOfMemoryError) {
						toast(getString(R.string.preview_outof_memory))
					}
				}else {
					LoadImageTask(doc.key(), imgView).execute()
				}

				val titleView = viewMap.get(doc.key())?.findViewById<TextView>(R.id.doc_title)
				titleView?.setText(doc.name)
				if (isToolbarShow) {
					titleView?.visibility = View.GONE
				}else {
					titleView?.visibility = View.VISIBLE
				}

				requestImage()
			}else {
				logger.debug("image view for key ${doc.key()} is null")
			}
		}

		fun toggleTitle(show: Boolean) {
			// Guards against a current item past the end, for example after the list has been
			// cleared.
			if (findViewById<AlbumViewPager>(R.id.artboard_pager_view).currentItem < docManager.size()) {
				val doc = docManager.getDocument(findViewById<AlbumViewPager>(R.id.artboard_pager_view).currentItem)
				val view = viewMap.get(doc.key())
				if (show) {
					val titleView = view?.findViewById<TextView>(R.id.doc_title)
					titleView?.visibility = View.VISIBLE
				}else {
					val titleView = view?.findViewById<TextView>(R.id.doc_title)
					titleView?.visibility = View.GONE
				}
			}
		}

		/**
		 * Always POSITION_NONE while reset is true, which makes the pager destroy and re-create
		 * every page on notify.
		 */
		override fun getItemPosition(obj: Any?): Int {
			return if (reset) {
				POSITION_NONE
			}else {
				super.getItemPosition(obj)
			}
		}

		override fun getCount(): Int {
			return docManager.size()
		}
		/**
		 * instantiateItem returns the page view itself as its key object, so identity comparison
		 * is enough.
		 */
		override fun isViewFromObject(view: View?, obj: Any?): Boolean {
			return view == obj
		}
		/**
		 * The view is registered in viewMap before showImage runs, because showImage finds the
		 * view through that map.
		 */
		override fun instantiateItem(container: ViewGroup?, position: Int): Any {
			val doc = docManager.getDocument(position)
			val view = View.inflate(context, R.layout.artboard_preview_content, null)
			val imgView = view.findViewById<RenderImageView>(R.id.render_image_view)
			imgView?.setListener(canvasTouchListener)
			viewMap.put(doc.key(), view)
			(container as ViewPager).addView(view)
			showImage(doc)

			return view
		}
		/**
		 * The map entry is removed only while the position is still within the list. Entries
		 * beyond a shrunken list stay until clear().
		 */
		override fun destroyItem(container: ViewGroup?, position: Int, obj: Any?) {
			container?.removeView(obj as View)

			if (position < docManager.size()) {
				val doc = docManager.getDocument(position)
				viewMap.remove(doc.key())
			}
		}
	}

	/*
	 * 从缓存加载画板图片
	 */
	inner class LoadImageTask(var key: String, var imgView: RenderImageView) : AsyncTask<Void, Int, Bitmap>() {
		override fun doInBackground(vararg params: Void): Bitmap? {
			val dir = Tools.getCacheDir()
			val imgFile = File(dir, key + ".jpg")
			if (imgFile.exists()) {
				logger.debug("load image ${imgFile.absolutePath}")
				try {
					val bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
					if (bitmap != null) {
						return bitmap
					}else {
						logger.debug("decode bitmap failed with file ${imgFile.absolutePath}")
					}
				} catch (e: java.lang.OutOfMemoryError) {
					handleOOM()
					logger.debug("out of memory while loading image")
				}
			}else {
				logger.debug("image ${imgFile.absolutePath} not exists")
			}

			return null
		}

		override fun onPostExecute(result: Bitmap?) {
			if (result != null) {
				logger.debug("load image success, bitmap size: ${result.width} x ${result.height}")
				imgView.setImageBitmap(result)
				imgView.setFitScreen()
			}
		}
	}

	/*
	 * 保存截图
	 */
	internal inner class SaveScreenShot(var bitmap: Bitmap?) : AsyncTask<Void, Int, Boolean>() {
		/**
		 * The file is named after the current time in milliseconds. Success means the written file
		 * is non-empty, so a null bitmap gives an empty file and false. saved is set before the
		 * gallery insert and the scan broadcast, so an exception in either still reports success.
		 */
		override fun doInBackground(vararg params: Void): Boolean {
			var saved = false
			try {
				val fileName = System.currentTimeMillis().toString() + ".jpg"
				val dir = Tools.getScreenShotDir()
				val path = File(dir, fileName)
				logger.debug("save screenshot to " + path.absolutePath)
				FileOutputStream(path).use { outStream ->
					bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
					outStream.flush()
				}
				saved = path.length() > 0

				MediaStore.Images.Media.insertImage(contentResolver, path.absolutePath, fileName, null)
				sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path.absolutePath)))
			} catch (e: FileNotFoundException) {
				e.printStackTrace()
			} catch (e: Exception) {
				e.printStackTrace()
			}
			return saved
		}

		override fun onPostExecute(result: Boolean) {
			toast(getString(if (result) R.string.preview_capture_success else R.string.preview_capture_fail))
		}
	}

	inner class ArtboardScrollListener(): ViewPager.OnPageChangeListener {
		var index = 0
		var showImage = false

		override fun onPageScrollStateChanged(state: Int) {
			// The image is shown once per selection, only after scrolling settles.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				if (showImage) {
					showImage = false
					logger.debug("on page stop scroll index: $index")
					if (index < docManager.size()) {
						artboardPageAdapter.showImage(docManager.getDocument(index))
					}
				}
			}
		}

		override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

		}

		/**
		 * Fetches images as soon as a page is selected, but leaves display to
		 * onPageScrollStateChanged by setting the pending flag.
		 */
		override fun onPageSelected(position: Int) {
			logger.debug("on page selected $position")
			index = position
			showImage = true
			requestImage()
		}
	}

	/**
	 * Lists the document names in page order and shows a marker on the row that matches the
	 * pager's current page.
	 */
	inner class ArtboardListAdapter (val context: Context) : BaseAdapter() {
		override fun getCount(): Int {
			return docManager.size()
		}

		override fun getItem(position: Int): Any {
			return docManager.getDocument(position)
		}

		override fun getItemId(position: Int): Long {
			return position.toLong()
		}

		override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
			val view = convertView ?: View.inflate(context, R.layout.artboard_item, null)
			val doc = getItem(position) as Document
			view.findViewById<TextView>(R.id.text_item).setText(doc.name)
			if (position == findViewById<AlbumViewPager>(R.id.artboard_pager_view).currentItem) {
				view.findViewById<ImageView>(R.id.image_item).visibility = View.VISIBLE
			}else {
				view.findViewById<ImageView>(R.id.image_item).visibility = View.GONE
			}
			return view
		}
	}

}
