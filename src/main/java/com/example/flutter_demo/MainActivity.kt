/*
 * Sets up the native side of the host Flutter activity and serves the handlers bound to it.
 * configureFlutterEngine gives each name in CHANNELS a MethodChannel whose PlatformMethodHandler
 * carries that name's index. It sets up a FenreNoHandler for the scanner's method and event
 * channels. It also hooks a LiveMethodHandler to the live SDK's channels and container callback. A
 * media pick passes from pickMedia to onActivityResult through pickResult and pickCount, and the
 * URIs are then resolved off the main thread. Permission results are forwarded to listeners the
 * scanner registered, picked content is copied into the cache, and UUID files are kept in the
 * public Documents folder.
 */
package com.example.flutter_demo

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import app.bridge2.LiveCallbackForwarder
import app.bridge2.LiveMethodHandler
import app.dispatch.ChannelResult
import com.zb.live.sdk.LiveSDK
import fenreno.CameraPermissionListener
import fenreno.FenreNo
import fenreno.FenreNoHandler
import fenreno.ScannerCallback
import io.flutter.plugin.common.EventChannel
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import observers.SettingsObserver
import permissions.CameraPermissions
import platform.PlatformMethodHandler
import platform.UriResolver
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/**
 * The host app's start: registers the platform channels (one [PlatformMethodHandler] per
 * operation), the barcode scanner's channels and the live SDK's channels on the engine, and
 * serves the activity-side parts they call.
 */
class MainActivity : FlutterFragmentActivity() {
    @JvmField
    var listening = false

    /**
     * Assigned only in configureFlutterEngine, from the channel at index 0, so calling
     * onListeningStarted before that throws UninitializedPropertyAccessException.
     */
    lateinit var settingsObserver: SettingsObserver

    /**
     * Filled through the scanner's permissionListenerOrBeforeRequest hook and never cleared here,
     * so each listener receives every later permission result.
     */
    private val permissionListeners = ArrayList<CameraPermissionListener>()
    /**
     * The reply for the one pick in flight: pickMedia overwrites it, and onActivityResult clears
     * it before answering.
     */
    private var pickResult: ChannelResult? = null
    /**
     * The upper bound handed to UriResolver; it is 1 until pickMedia sets it.
     */
    private var pickCount = 1

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor
        // The index in CHANNELS is the operation number, so reordering the list changes which
        // handler serves which channel.
        CHANNELS.forEachIndexed { operation, name ->
            val channel = MethodChannel(messenger, name)
            // Only the settings channel, at index 0, gets an observer bound to it.
            if (operation == 0) settingsObserver = SettingsObserver(channel)
            val handler = PlatformMethodHandler(this, operation)
            // The raw Flutter result is wrapped in a ChannelResult before the handler sees it.
            channel.setMethodCallHandler { call, result -> handler.onMethodCall(call, ChannelResult(result)) }
        }
        val scanner = FenreNoHandler()
        // Kind 0 fills the analyze success and error slots; kind 1 fills the barcode and error
        // slots and is also the event channel's stream handler.
        val analyzeCallback = ScannerCallback(0, scanner)
        val streamCallback = ScannerCallback(1, null)
        scanner.activityOrBaseUrl = this
        scanner.permissionsOrUnauthorizedHandler = CameraPermissions()
        // The scanner's permission listeners are collected here, so onRequestPermissionsResult can
        // hand results on to them.
        scanner.permissionListenerOrBeforeRequest = { listener: CameraPermissionListener -> permissionListeners.add(listener); Unit }
        scanner.analyzeSuccessOrRefreshHandler = analyzeCallback
        scanner.analyzeErrorOrEndpointProvider = analyzeCallback
        scanner.barcodeCallbackOrClient = streamCallback
        scanner.errorCallbackOrUploadClient = streamCallback
        scanner.scannerOrRequestGeneration = FenreNo(this)
        MethodChannel(messenger, SCANNER_METHODS).setMethodCallHandler(scanner)
        EventChannel(messenger, SCANNER_EVENTS).setStreamHandler(streamCallback)
        // One LiveMethodHandler serves both live channels, and its holder also reaches the SDK's
        // container callback through LiveCallbackForwarder.
        val live = LiveMethodHandler(this)
        MethodChannel(messenger, LIVE_METHODS).setMethodCallHandler(live)
        EventChannel(messenger, LIVE_EVENTS).setStreamHandler(live)
        LiveSDK.setContainerCallback(LiveCallbackForwarder(live.holder))
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // toList copies the listeners first, so a listener added during dispatch does not raise
        // ConcurrentModificationException in this loop.
        for (listener in permissionListeners.toList()) listener.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /** A first report, so the Dart side reads the settings' state as listening starts. */
    fun onListeningStarted() {
        // Reports as if a change had arrived, with selfChange false and no URI.
        settingsObserver.onChange(false, null)
    }

    /** Opens the system picker for [collection]; the reply goes to [result] once it returns. */
    fun pickMedia(collection: Uri, mime: String, maxCount: Int, result: ChannelResult) {
        pickResult = result
        pickCount = maxCount
        val intent = Intent(Intent.ACTION_PICK).setDataAndType(collection, mime)
        // With maxCount 1 or less, no multiple-selection extra is set, so the picker is asked for
        // a single item.
        if (maxCount > 1) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        // REQUEST_CODE is what onActivityResult filters on to recognise this pick.
        startActivityForResult(intent, REQUEST_CODE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val result = pickResult
        // Results for other request codes, or with no pending reply, are ignored; the reply is
        // cleared before answering so it is answered once.
        if (requestCode != REQUEST_CODE || result == null) return
        pickResult = null
        // A cancelled pick answers an empty list.
        val uris = LinkedHashSet<Uri>()
        // The LinkedHashSet keeps the pick order and drops repeats, so a URI present in both
        // clipData and data is listed once.
        if (resultCode == RESULT_OK && data != null) {
            val clip = data.clipData
            // Multi-select results arrive in clipData, and each item is added in order.
            if (clip != null) for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
            data.data?.let { uris.add(it) }
        }
        // The limit is read into a local before the thread starts, so a later pickMedia cannot
        // change the count this resolution uses.
        val count = pickCount
        // Resolving the picks runs on a new background thread, and UriResolver receives the result
        // to answer.
        thread { UriResolver(uris, count, this, result).invoke() }
    }

    /** Copies a picked item into the app's cache and answers the copy's path. */
    fun copyUriToFile(uri: Uri): String {
        // The extension comes from the content's MIME type; for an unknown type it is null, and
        // createTempFile then uses its default suffix ".tmp".
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri))
        // An existing directory is fine; if it cannot be made, createTempFile throws an
        // IOException.
        val dir = File(cacheDir, "picked").apply { mkdirs() }
        // Names come out as "pick_" plus a generated part plus the extension, for example ending
        // in ".jpg".
        val file = File.createTempFile("pick_", if (extension != null) ".$extension" else null, dir)
        // openInputStream may return null, and that becomes an IOException that names the URI.
        val input = contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
        // use closes both streams even when the copy throws.
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file.absolutePath
    }

    /** The external UUID lives in the shared Documents folder, so it outlives a reinstall. */
    fun writeExternalUuid(fileName: String, content: String) {
        // Creates the Documents folder when needed and replaces any earlier content.
        externalUuidFile(fileName).apply { parentFile?.mkdirs() }.writeText(content)
    }

    /**
     * Throws FileNotFoundException if no file with that name has been written yet.
     */
    fun readExternalUuid(fileName: String): String = externalUuidFile(fileName).readText()

    /**
     * Both the read and the write go through this helper, so they address the same file for a
     * given name.
     */
    private fun externalUuidFile(fileName: String) =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), fileName)

    companion object {
        // Marks the media picker's result for onActivityResult.
        const val REQUEST_CODE = 1001

        /** Channel names by PlatformMethodHandler operation. */
        @JvmField
        val CHANNELS = listOf(
            "flutter_demo/settings",
            "flutter_demo/app_icon",
            "flutter_demo/soft_input",
            "flutter_demo/apk_channel",
            "flutter_demo/device_id",
            "flutter_demo/media_picker"
        )
        // The scanner's channels use the mobile_scanner names rather than the app's flutter_demo
        // prefix.
        const val SCANNER_METHODS = "dev.steenbakker.mobile_scanner/scanner/method"
        const val SCANNER_EVENTS = "dev.steenbakker.mobile_scanner/scanner/event"
        const val LIVE_METHODS = "flutter_demo/live_sdk"
        const val LIVE_EVENTS = "flutter_demo/live_sdk/events"

        // Shared by the null and "0" keys in iconAliases.
        private const val DEFAULT_ICON = "com.example.flutter_demo.DefaultIcon"

        /**
         * Icon name to launcher alias. The default alias stands under null (setIcon maps a blank
         * or "0" name to null) and under "0"; getCurrentIcon skips "0", so it answers null for it.
         */
        @JvmStatic
        fun iconAliases(): Map<String?, String> = linkedMapOf(
            null to DEFAULT_ICON,
            "0" to DEFAULT_ICON,
            "1" to "com.example.flutter_demo.AltIcon"
        )

        // Each byte becomes two lowercase hex digits; %02x formats a Byte as unsigned, so -1 gives
        // "ff" and 10 gives "0a".
        @JvmStatic
        fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    }
}
