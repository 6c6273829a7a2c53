/*
 * Hosts the Flutter UI and links it to Android through channels set up in configureFlutterEngine.
 * A service channel starts or stops location tracking, as a foreground service on API 26+ and as
 * an ongoing notification before that. A util channel reports free disk space and sets the compass
 * filter. A wear channel writes and deletes watch data items, and event channels carry compass
 * data and imported GPX files. A VIEW intent goes through readGpxFile into the Dart sink; an
 * intent that launched the app waits in viewIntent until Dart listens.
 */
package fi.jalravia.trabbbbent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.StatFs

import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable

import i.a.a.a

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL

class MainActivity: FlutterActivity() {
    /**
     * Set true after the first start on API 26+ creates the tracker_location channel; later starts
     * skip the channel and skip setting the service title and description.
     */
    private var serviceRunning = false
    /**
     * Non-null while the foreground service counts as started; a start is ignored while it is set,
     * and a successful stop clears it.
     */
    private var serviceIntent: Intent? = null
    /**
     * Forwards VIEW intents to the GPX event sink; it is null while Dart has no listener, and
     * intents dispatched then are dropped.
     */
    private var intentReceiver: BroadcastReceiver? = null
    /**
     * The launching VIEW intent, held because the GPX sink does not exist yet when
     * configureFlutterEngine runs.
     */
    private var viewIntent: Intent? = null
    /**
     * The ongoing tracking notification on devices before API 26; non-null means it is shown with
     * id 1.
     */
    private var notification: Notification? = null
    private val serviceChannel = "fi.jalravia.trabbbbent/service"
    private val utilChannel = "fi.jalravia.trabbbbent/util"
    private val wearChannel = "fi.jalravia.trabbbbent/wear"
    private val compassChannel = "fi.jalravia.trabbbbent/compass"
    private val gpxImportChannel = "fi.jalravia.trabbbbent/gpxImport"
    private var compassSensor: a? = null
    /**
     * Set asynchronously by the capability query in setupWearChannel; it reads false until that
     * query succeeds.
     */
    private var watchConnected = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        setupServiceChannel(flutterEngine.dartExecutor.binaryMessenger)
        setupUtilChannel(flutterEngine.dartExecutor.binaryMessenger)
        setupWearChannel(flutterEngine.dartExecutor.binaryMessenger)
        setupCompassChannel(flutterEngine.dartExecutor.binaryMessenger)
        createPushNotificationChannel()
        setupGpxImportChannel(flutterEngine.dartExecutor.binaryMessenger)

        // The launching intent is only stored here; it is dispatched when the GPX stream's
        // onListen runs.
        if (intent.action == Intent.ACTION_VIEW) {
            viewIntent = intent
        }
    }

    /**
     * Each VIEW intent is read as GPX text and sent as a map with absolutePath and fileContent. On
     * failure a map with a single error key is sent instead, so the stream never receives an error
     * event.
     */
    fun setupGpxImportChannel(messenger: BinaryMessenger) {
        fun wrapReceiver(events: EventChannel.EventSink): BroadcastReceiver {
            return object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    try {
                        val data = readGpxFile(intent)
                        events.success(data)
                    } catch (e: Throwable) {
                        // Any failure, including the SecurityException from requireOutsideAppData,
                        // becomes an error entry; a null message falls back to toString.
                        events.success(mapOf("error" to (e.message ?: e.toString())))
                    }
                }
            }
        }

        val gpxImportEventChannel = EventChannel(messenger, gpxImportChannel)
        gpxImportEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(data: Any?, events: EventChannel.EventSink?) {
                // A null sink cannot deliver events, so the receiver stays unset.
                if (events == null) return

                intentReceiver = wrapReceiver(events)

                // if app was loaded from a receiving intent, pass it on
                if (viewIntent != null) {
                    dispatchIntent(viewIntent!!)
                    // Cleared so a later listen does not import the same file again.
                    viewIntent = null
                }
            }

            override fun onCancel(data: Any?) {
                // Without a receiver, intents from onNewIntent are ignored until Dart listens
                // again.
                intentReceiver = null
            }
        })
    }

    fun createPushNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "b-bark"
            val importance = NotificationManager.IMPORTANCE_HIGH
            // High-importance channel with id tracker_push, kept apart from the low-importance
            // tracker_location channel used by the location service.
            val mChannel = NotificationChannel("tracker_push", name, importance)

            mChannel.enableLights(true)
            mChannel.enableVibration(true)
            // Register the channel with the system
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    fun setupServiceChannel(messenger: BinaryMessenger) {
        val ch = MethodChannel(messenger, serviceChannel)
        // Every call is answered with success and null, even when it does nothing, such as a
        // repeated start or a stop with nothing running.
        ch.setMethodCallHandler { call, result ->
            var title = "b-bark"
            var description = "b-bark"

            // Only start with a map replaces the default title and description; the casts throw if
            // either entry is missing or not a String.
            if (call.method == "start" && call.arguments is Map<*, *>) {
                val args = call.arguments as Map<*, *>
                title = args["title"] as String
                description = args["description"] as String
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (call.method == "start" && serviceIntent == null) {
                    // Create the notification channel once, with low importance
                    if (!serviceRunning) {
                        BackgroundLocationService.setTitle(title)
                        BackgroundLocationService.setDescription(description)

                        // The channel's visible name is the description sent by Dart, and sound,
                        // lights and vibration are all turned off.
                        val notificationChannel = NotificationChannel("tracker_location", description, NotificationManager.IMPORTANCE_LOW)
                        notificationChannel.setSound(null, null)
                        notificationChannel.enableLights(false)
                        notificationChannel.enableVibration(false)
                        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.createNotificationChannel(notificationChannel)
                        serviceRunning = true
                    }

                    serviceIntent = Intent(this, BackgroundLocationService::class.java)
                    startForegroundService(serviceIntent)
                } else if (call.method == "stop" && serviceIntent != null && BackgroundLocationService.isRunning()) {
                    stopService(serviceIntent)
                    serviceIntent = null
                }
            } else {
                // Before API 26 no service is started; an ongoing notification with id 1 marks
                // tracking as active and opens this activity when tapped.
                if (call.method == "start" && notification == null) {
                    // Show persistent notification
                    val nfIntent = Intent(this, MainActivity::class.java)

                    val notificationBuilder = Notification.Builder(this)
                            .setContentTitle(title)
                            .setContentText(description)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                            .setOngoing(true)
                    // getColor(int) needs API 23, so older devices keep the default color.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        notificationBuilder.setColor(getColor(R.color.tracker))
                    notification = notificationBuilder.build()

                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.notify(1, notification)
                } else if (call.method == "stop" && this.notification != null) {
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Cancels by the same id 1 that notify used above.
                    notificationManager.cancel(1)
                    notification = null
                }
            }

            result.success(null)
        }
    }

    fun setupUtilChannel(messenger: BinaryMessenger) {
        val ch = MethodChannel(messenger, utilChannel)
        ch.setMethodCallHandler { call, result ->
            when {
                call.method == "diskFreeSpace" && call.arguments is String -> {
                    val stat = StatFs(call.arguments as String)

                    // availableBytes needs API 18; before that, blocks times size gives the count,
                    // with blockSize widened to Long so that, for example, 2,000,000 blocks of
                    // 4096 bytes gives 8,192,000,000 without Int overflow.
                    val free = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        stat.availableBytes
                    } else {
                        stat.availableBlocks * stat.blockSize.toLong()
                    }

                    result.success(free)
                }
                call.method == "setCompassFilterAlpha" && call.arguments is Int -> {
                    // Dart sends the alpha scaled by 1000 as an Int, so 250 becomes 0.25;
                    // compassSensor is assigned in setupCompassChannel.
                    compassSensor!!.setFilterAlpha((call.arguments as Int).toDouble() / 1000)
                    result.success(null)
                }
                else -> {
                    // Unknown names and known names with wrong argument types both get this error
                    // code, with the method name as its message.
                    result.error("Unknown method for the channel", call.method, null)
                }
            }
        }
    }

    fun setupCompassChannel(messenger: BinaryMessenger) {
        compassSensor = a(applicationContext)
        // The same object serves as the compass stream handler and receives filter updates from
        // the util channel.
        EventChannel(messenger, compassChannel).setStreamHandler(compassSensor!!)
    }

    fun setupWearChannel(messenger: BinaryMessenger) {
        val ch = MethodChannel(messenger, wearChannel)
        ch.setMethodCallHandler { call, result ->
            when {
                call.method == "isWatchConnected" -> {
                    // Returns the cached flag and does not query the watch.
                    result.success(watchConnected)
                }
                call.method == "postMapDetails" && call.arguments is Map<*, *> -> {
                    // Data items are keyed by path, so each post replaces the last item at
                    // /map/current; Dart is answered before putDataItem's task completes.
                    val req = buildRequest("/map/current", call.arguments as Map<*, *>)
                    Wearable.getDataClient(this).putDataItem(req.asPutDataRequest())

                    result.success(null)
                }
                call.method == "postCurrentPosition" && call.arguments is Map<*, *> -> {
                    val req = buildRequest("/map/center", call.arguments as Map<*, *>)
                    Wearable.getDataClient(this).putDataItem(req.asPutDataRequest())

                    result.success(null)
                }
                call.method == "clearTargets" -> {
                    // Host * with FILTER_PREFIX matches every /target/ item from any node; the
                    // reply waits for the deletion task through ClearCallback.
                    val wildcard = Uri.Builder()
                            .scheme(PutDataRequest.WEAR_URI_SCHEME)
                            .path("/target/")
                            .authority("*")
                            .build()
                    Wearable.getDataClient(this)
                            .deleteDataItems(wildcard, DataClient.FILTER_PREFIX)
                            .addOnCompleteListener(ClearCallback(result))
                }
                call.method == "postTarget" && call.arguments is Map<*, *> -> {
                    val args = call.arguments as Map<*, *>
                    // Each target gets its own item under /target/ plus its id, and the id entry
                    // is also copied into the data map like any other value.
                    val req = buildRequest("/target/" + args["id"], args)
                    Wearable.getDataClient(this).putDataItem(req.asPutDataRequest())

                    result.success(null)
                }
                call.method == "postDeleteTarget" && call.arguments is String -> {
                    // With FILTER_PREFIX, deleting id 1 also matches items such as /target/12; the
                    // reply waits for the task through DeleteCallback.
                    val wildcard = Uri.Builder()
                            .scheme(PutDataRequest.WEAR_URI_SCHEME)
                            .path("/target/" + (call.arguments as String))
                            .authority("*")
                            .build()
                    Wearable.getDataClient(this)
                            .deleteDataItems(wildcard, DataClient.FILTER_PREFIX)
                            .addOnCompleteListener(DeleteCallback(result))
                }
                call.method == "postFollowingTarget" && (call.arguments == null || call.arguments is String) -> {
                    val req = PutDataMapRequest.create("/map/following")
                    // A null argument is stored as an empty target string.
                    req.dataMap.putString("target", call.arguments as String? ?: "")
                    Wearable.getDataClient(this).putDataItem(req.asPutDataRequest())

                    result.success(null)
                }
                else -> {
                    result.error("Unknown method for the channel", call.method, null)
                }
            }
        }

        val dataClient = Wearable.getDataClient(this)
        dataClient.addListener(DataListener)

        val capabilityClient = Wearable.getCapabilityClient(this)
        capabilityClient
                .getCapability("trabbent-watch", CapabilityClient.FILTER_REACHABLE)
                .addOnSuccessListener { capabilityInfo -> watchConnected = capabilityInfo.nodes.count() > 0 }
    }

    /**
     * Copies a Dart map into a PutDataMapRequest at path, choosing the DataMap putter from each
     * value's runtime type.
     */
    fun buildRequest(path: String, values: Map<*, *>): PutDataMapRequest {
        val req = PutDataMapRequest.create(path)
        val dm = req.dataMap

        values.forEach { (key, value) ->
            key as String
            if (value is String) {
                dm.putString(key, value)
            } else if (value is Int) {
                dm.putInt(key, value)
            } else if (value is Long) {
                dm.putLong(key, value)
            } else if (value is Double) {
                dm.putDouble(key, value)
            } else if (value is Boolean) {
                dm.putBoolean(key, value)
            } else if (value is List<*>) {
                // Only the first element decides a list's type: [1, 2] becomes an integer list, an
                // empty list or one starting with a Double is rejected, and a later non-Int
                // element fails the cast below.
                if (value.firstOrNull() is Int) {
                    val arrayList = value.mapTo(ArrayList<Int>()) { it as Int }
                    dm.putIntegerArrayList(key, arrayList)
                } else {
                    throw IllegalArgumentException("Unsupported list type")
                }
            } else {
                // Any unsupported value aborts the whole request before anything is sent.
                throw IllegalArgumentException("Unsupported map data type for key $key")
            }
        }

        return req
    }

    /**
     * The uri takes priority over the path extra. The returned absolutePath prefers the
     * AbsolutePath extra and falls back to the uri string, so it is null when only a path is
     * given.
     */
    private fun readGpxFile(intent: Intent): Map<String, String?> {
        val path = intent.getStringExtra("path")
        val uri = intent.data
        val absolutePath = intent.extras?.get("AbsolutePath") as String?
                ?: uri?.toString()

        if (uri == null && path == null) {
            throw Exception("Uri and path missing")
        }

        val inputStream = if (uri != null) {
            // Attempt to resolve as a normal uri. If that fails, try to resolve it as a url.
            if (uri.scheme.equals("file", ignoreCase = true)) {
                // File uris are checked against the app data directory before the resolver opens
                // them.
                requireOutsideAppData(uri.path)
            }
            var ins: InputStream? = null
            try {
                ins = contentResolver.openInputStream(uri)
            } catch (ex: FileNotFoundException) {
                // If the resolver cannot open the uri, it is retried as a java.net.URL, so schemes
                // such as http are read through a URL connection, with file URLs checked again.
                try {
                    val url = URL(uri.toString())
                    if (url.protocol.equals("file", ignoreCase = true)) {
                        requireOutsideAppData(url.path)
                    }
                    val connection = url.openConnection()
                    ins = connection.inputStream
                } catch (ex: MalformedURLException) {
                    throw ex
                }
            }
            // openInputStream may return null, which leads to the invalid-content exception below.
            ins
        } else {
            // With only the path extra, the path is checked and then opened directly.
            requireOutsideAppData(path)
            FileInputStream(path)
        }
        if (inputStream != null) {
            // The stream is always decoded as UTF-8, and TextReader closes it.
            val text = TextReader.readText(inputStream, "UTF-8")
            return mapOf("absolutePath" to absolutePath, "fileContent" to text)
        } else {
            throw Exception("Invalid gpx file content")
        }
    }

    private fun requireOutsideAppData(filePath: String?) {
        if (filePath == null) return
        // Both paths are made canonical so that symlinks and .. segments are resolved first; with
        // dataDir /data/data/pkg, /data/data/pkg/files/x.gpx is rejected while
        // /data/data/pkg2/x.gpx passes, because the prefix includes the separator.
        val dataDir = File(applicationInfo.dataDir).canonicalFile
        val file = File(filePath).canonicalFile
        if (file.path == dataDir.path || file.path.startsWith(dataDir.path + File.separator)) {
            throw SecurityException("Reading application data files is not allowed")
        }
    }

    private fun dispatchIntent(intent: Intent) {
        // With no current listener the intent is dropped.
        intentReceiver?.onReceive(applicationContext, intent)
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // pass it on to the intent handler, if there is one
        if (intent.action == Intent.ACTION_VIEW) {
            // Unlike the launch intent, a VIEW intent that arrives while no Dart listener exists
            // is not stored for later.
            intentReceiver?.onReceive(applicationContext, intent)
        }
    }
}
