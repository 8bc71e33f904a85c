/*
 * Combines two roles in one object: a JSON-over-HTTP client built on OkHttp, and a method channel
 * handler that drives a barcode camera scanner. Both roles share the same untyped fields, and each
 * field is cast to the type that role expects. On the API side, sendRequest, uploadFile and
 * streamChat each run the before-request hook, resolve the endpoint through currentEndpoint, build
 * the URL with buildUrl, and send through sendWithRetry. sendWithRetry may refresh the session and
 * repeat a GET once on a new host. cancelAll bumps a generation counter that stops such retries.
 * On the scanner side, the no-argument constructor leaves every field null, so the caller must
 * assign the scanner fields before onMethodCall dispatches to them.
 */
package fenreno

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import api.ApiEndpoint
import api.ApiException
import api.RequestHandle
import api.RequestTag
import api.RequestTagCallback
import callbacks.ResultCallback
import chat.ChatStreamListener
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.common.InputImage
import common.RetryCheck
import events.ApiEventListenerFactory
import handlers.PermissionResultHandler
import interceptors.ApiInterceptor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import logging.AppLog
import objects.BarcodeFormats
import objects.DetectionSpeed
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import permissions.CameraPermissions
import sse.EventStreamParser
import transfer.VersionInfo
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Serves two roles that share the same fields: an HTTP API client (built through the
 * secondary constructor) and the scanner's method channel handler (built through the
 * no-argument constructor). Each field holds the value of whichever role is in use.
 */
@Suppress("UNCHECKED_CAST")
class FenreNoHandler() : MethodChannel.MethodCallHandler {
    /** Scanner: the [Activity]. API: the base URL provider. */
    @JvmField
    var activityOrBaseUrl: Any? = null

    /** API: the bearer token provider. */
    @JvmField
    var tokenProvider: Any? = null

    /** Scanner: the [CameraPermissions]. API: the handler invoked on HTTP 401. */
    @JvmField
    var permissionsOrUnauthorizedHandler: Any? = null

    /** Scanner: registers a permission listener. API: the hook run before each request. */
    @JvmField
    var permissionListenerOrBeforeRequest: Any? = null

    /** Scanner: the analyze error callback. API: the endpoint provider. */
    @JvmField
    var analyzeErrorOrEndpointProvider: Any? = null

    /** Scanner: the analyze success callback. API: the session refresh handler. */
    @JvmField
    var analyzeSuccessOrRefreshHandler: Any? = null

    /** Scanner: the pending analyze result. API: the extra constructor callback. */
    @JvmField
    var analyzeResultOrCallback: Any? = null

    /** API: the JSON media type. */
    @JvmField
    var jsonMediaType: Any? = null

    /** Scanner: the [FenreNo]. API: the request generation counter. */
    @JvmField
    var scannerOrRequestGeneration: Any? = null

    /** Scanner: the barcode callback passed on start. API: the default client. */
    @JvmField
    var barcodeCallbackOrClient: Any? = null

    /** Scanner: the error callback passed on start. API: the upload client. */
    @JvmField
    var errorCallbackOrUploadClient: Any? = null

    /**
     * Builds the API role. Any use of the scanner branches of onMethodCall on an instance built
     * this way fails its casts, because the fields hold API values.
     */
    constructor(
        baseUrlProvider: () -> String,
        tokenProvider: () -> String?,
        beforeRequest: (() -> Unit)?,
        endpointProvider: (() -> ApiEndpoint?)? = null,
        refreshHandler: ((ApiEndpoint, Long) -> Boolean)? = null,
        callback: Any? = null
    ) : this() {
        // Default limits for every API call: 15 s to connect, 30 s per read or write, and 35 s for
        // the whole call. The 35 s figure matches the fallback budget that sendWithRetry uses when
        // a client has no call timeout.
        val baseClient = OkHttpClient.Builder()
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .callTimeout(35L, TimeUnit.SECONDS)
            .build()
        activityOrBaseUrl = baseUrlProvider
        this.tokenProvider = tokenProvider
        // This constructor never sets a 401 handler, so sendRequest skips its re-send-after-401
        // branch unless the public field is assigned later.
        permissionsOrUnauthorizedHandler = null
        permissionListenerOrBeforeRequest = beforeRequest
        analyzeErrorOrEndpointProvider = endpointProvider
        analyzeSuccessOrRefreshHandler = refreshHandler
        analyzeResultOrCallback = callback
        // Used as the content type for every JSON body that sendRequest builds.
        jsonMediaType = "application/json; charset=utf-8".toMediaType()
        // Starts at 0. Only cancelAll increments it, and sendWithRetry compares its snapshot
        // against the current value before it refreshes or retries.
        scannerOrRequestGeneration = AtomicLong(0L)
        // newBuilder shares the dispatcher and connection pool of baseClient. It adds the request
        // interceptor, the network interceptor and the event listener factory on top.
        val client = baseClient.newBuilder()
            .addInterceptor(ApiInterceptor(1))
            .addNetworkInterceptor(ApiInterceptor(2))
            .eventListenerFactory(ApiEventListenerFactory(5))
            .build()
        barcodeCallbackOrClient = client
        // Derived from the default client, so uploads share its interceptors, dispatcher and pool
        // but get longer limits: 90 s per read or write and 120 s for the whole call. Because the
        // dispatcher is shared, cancelAll also cancels running uploads.
        errorCallbackOrUploadClient = client.newBuilder()
            .readTimeout(90L, TimeUnit.SECONDS)
            .writeTimeout(90L, TimeUnit.SECONDS)
            .callTimeout(120L, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Uses the provider's endpoint when a provider is set and returns non-null. Otherwise it falls
     * back to an ApiEndpoint with two zero values and the base URL currently returned by the base
     * URL provider.
     */
    fun currentEndpoint(): ApiEndpoint = (analyzeErrorOrEndpointProvider as (() -> ApiEndpoint?)?)?.invoke() ?: ApiEndpoint(
        0L,
        0L,
        (activityOrBaseUrl as () -> String)()
    )

    /**
     * The generation is bumped before the cancel. Any sendWithRetry that then catches the
     * cancellation IOException sees a changed generation and rethrows instead of refreshing or
     * retrying.
     */
    fun cancelAll() {
        (scannerOrRequestGeneration as AtomicLong).incrementAndGet()
        val client = barcodeCallbackOrClient as OkHttpClient
        // This dispatcher is shared by the upload client and by the per-stream clients that
        // streamChat derives with newBuilder, so all of their queued and running calls are
        // cancelled too.
        client.dispatcher.cancelAll()
        client.connectionPool.evictAll()
    }

    /**
     * Streams server-sent events to the listener until the server closes the body. The bearer
     * token is taken from the argument rather than the token provider. With a null afterMessage,
     * JSONObject.put removes the key, so the query is empty and buildUrl adds no query string.
     */
    @Throws(IOException::class, ApiException::class, JSONException::class)
    fun streamChat(
        token: String,
        afterMessage: String?,
        handle: RequestHandle,
        versionInfo: VersionInfo?,
        listener: ChatStreamListener
    ) {
        // Checked both before and after the hook, so a cancellation that arrives while the hook
        // runs stops the call before any network work starts.
        handle.ensureActive()
        (permissionListenerOrBeforeRequest as (() -> Unit)?)?.invoke()
        handle.ensureActive()
        val config = currentEndpoint()
        // The stream client sets callTimeout to 0, so a long-lived stream is not cut off. It is
        // still failed after 45 s with no data. Because its callTimeoutMillis is 0, sendWithRetry
        // falls back to a 35 000 ms budget for any refresh and retry.
        val request = Request.Builder()
            .url(
                buildUrl(
                    config.baseUrl,
                    "/message/api/v1/chat/events",
                    JSONObject().put("after_message", afterMessage)
                )
            )
            .header("Authorization", "Bearer $token")
            .header("Accept", "text/event-stream")
            .tag(VersionInfo::class.java, versionInfo)
            .build()
        (barcodeCallbackOrClient as OkHttpClient).newBuilder()
            .callTimeout(0L, TimeUnit.SECONDS)
            .readTimeout(45L, TimeUnit.SECONDS)
            .build()
            .sendWithRetry(request, config, allowRefresh = true, handle).use { response ->
                val status = response.code
                // Any non-2xx status fails before the body is read, with the HTTP status passed as
                // both codes of the ApiException.
                if (!response.isSuccessful) {
                    throw ApiException(
                        status,
                        status,
                        "chat stream HTTP $status"
                    )
                }
                val contentType = response.headers["Content-Type"].orEmpty()
                // A prefix match, so a value such as text/event-stream with a charset parameter
                // still passes.
                if (!contentType.startsWith("text/event-stream")) {
                    throw IOException("Invalid chat stream content type")
                }
                // Sent only after the status and content type have been validated, and before the
                // first body line is read.
                listener.onEvent("connected", "{}")
                val source = response.body?.source() ?: throw IOException("Missing chat stream")
                val parser = EventStreamParser(listener)
                // Each line goes to the parser in order. A null from readUtf8Line means the end of
                // the stream and ends the loop normally. Cancellation is checked only between
                // lines. use closes the response on every exit path.
                while (true) {
                    handle.ensureActive()
                    val line = source.readUtf8Line() ?: break
                    parser.feedLine(line)
                }
            }
    }

    /**
     * Executes [request]; when it fails with a retriable I/O error, refreshes the session once
     * and repeats a GET against the refreshed endpoint within the first attempt's time budget.
     */
    @Throws(IOException::class)
    fun OkHttpClient.sendWithRetry(
        request: Request,
        config: ApiEndpoint,
        allowRefresh: Boolean,
        handle: RequestHandle?
    ): Response {
        // A snapshot of the generation taken before sending. If it differs later, a cancelAll
        // happened during this call.
        val requestGeneration = scannerOrRequestGeneration as AtomicLong
        val generation = requestGeneration.get()
        // The tag carries the generation, this handler, the endpoint and the start time.
        // retryTag.state is later passed to RetryCheck when deciding whether to retry.
        val retryTag = RequestTag(
            RequestTagCallback(generation, this@FenreNoHandler, config, System.nanoTime())
        )
        val taggedRequest = request.newBuilder().tag(RequestTag::class.java, retryTag).build()
        val original = newCall(taggedRequest)
        // Both the original call and any retry call are attached to the same handle.
        handle?.attach(original)
        val firstAttemptStartedAt = System.nanoTime()
        // A zero callTimeoutMillis means the client has no overall limit, and 35 000 ms is used
        // instead. For example, the default client gives 35 000, the stream client 35 000 and the
        // upload client 120 000.
        val firstAttemptTimeout = callTimeoutMillis.toLong().takeIf { it > 0L } ?: 35_000L
        return try {
            original.execute()
        } catch (error: IOException) {
            // The re-send after a 401 passes allowRefresh false, so it never refreshes or retries
            // here.
            if (!allowRefresh) throw error
            val refresh = analyzeSuccessOrRefreshHandler as ((ApiEndpoint, Long) -> Boolean)?
                ?: throw error
            // Gives up with the original error if RetryCheck rejects the error, if cancelAll ran
            // since the snapshot, or if the thread was interrupted.
            if (!RetryCheck.isRetriable(
                    error,
                    retryTag.state,
                    original.isCanceled()
                ) || generation != requestGeneration.get() ||
                Thread.currentThread().isInterrupted
            ) {
                throw error
            }
            var refreshed = false
            try {
                // The refresh gets whatever remains of the first attempt's budget, capped at 8 000
                // ms. For example, a 35 000 ms budget with a failure after 30 000 ms passes 5 000;
                // a failure after 20 000 ms leaves 15 000, which is capped to 8 000. An overrun
                // budget passes a negative value unchanged.
                val remainingRefreshTimeoutMs =
                    firstAttemptTimeout - TimeUnit.NANOSECONDS.toMillis(
                        System.nanoTime() - firstAttemptStartedAt
                    )
                refreshed = refresh(
                    config,
                    remainingRefreshTimeoutMs
                        .coerceAtMost(8_000L)
                )
            } catch (ignored: IOException) {
            }
            // Only GET is repeated. For POST and other methods a successful refresh still ends in
            // the original error, although the refresh itself has already run. The cancel,
            // generation and interrupt checks are repeated because the refresh may have taken
            // seconds.
            if (!refreshed || request.method != "GET" ||
                generation != requestGeneration.get() ||
                original.isCanceled() || Thread.currentThread().isInterrupted
            ) throw error
            val refreshedConfig = currentEndpoint()
            // Retrying is pointless unless the refresh produced a different, non-blank endpoint,
            // so an unchanged identity rethrows the original error.
            if (refreshedConfig.baseUrl.isBlank() || refreshedConfig.identity() == config.identity()) {
                throw error
            }
            // Recomputed after the refresh. For example, a 35 000 ms budget, a failure at 20 000
            // ms and a refresh taking 6 000 ms leave 9 000 ms for the retry.
            val remainingRetryTimeoutMs = firstAttemptTimeout - TimeUnit.NANOSECONDS.toMillis(
                System.nanoTime() - firstAttemptStartedAt
            )
            if (remainingRetryTimeoutMs <= 0L) {
                throw error
            }
            // Only the scheme, host and port are taken from the refreshed base. The path and query
            // of the original URL are kept, so a path prefix in the new base URL is not applied.
            val refreshedBase = refreshedConfig.baseUrl.toHttpUrl()
            val refreshedUrl = request.url
                .newBuilder()
                .scheme(refreshedBase.scheme)
                .host(refreshedBase.host)
                .port(refreshedBase.port)
                .build()
            // Built from the untagged original request. It carries a fresh tag with the same
            // generation snapshot but the refreshed endpoint and a new start time.
            val refreshedRequest = request.newBuilder()
                .url(refreshedUrl)
                .tag(
                    RequestTag::class.java,
                    RequestTag(
                        RequestTagCallback(
                            generation,
                            this@FenreNoHandler,
                            refreshedConfig,
                            System.nanoTime()
                        )
                    )
                )
                .build()
            val refreshedCall = newCall(refreshedRequest)
            handle?.attach(refreshedCall)
            // A per-call timeout that overrides the client's call timeout for this retry only. A
            // failure here propagates as is, with no further retry.
            refreshedCall.timeout()
                .timeout(remainingRetryTimeoutMs, TimeUnit.MILLISECONDS)
            refreshedCall.execute()
        }
    }

    /**
     * Sends one JSON request and returns the parsed body with _httpStatus added. A non-zero
     * business code is logged but not thrown, which differs from uploadFile. At most one extra
     * send happens after a 401.
     */
    fun sendRequest(
        method: String,
        path: String,
        query: JSONObject? = null,
        body: JSONObject?,
        authenticated: Boolean,
        isRetry: Boolean = false,
        versionInfo: VersionInfo? = null,
        tokenOverride: (() -> String?)? = null,
        handle: RequestHandle? = null
    ): JSONObject {
        val unauthorizedHandler = permissionsOrUnauthorizedHandler as (() -> Unit)?
        val jsonType = jsonMediaType as MediaType
        // Cancellation is checked only when a handle is supplied.
        handle?.ensureActive()
        (permissionListenerOrBeforeRequest as (() -> Unit)?)?.invoke()
        val config = currentEndpoint()
        val url = buildUrl(config.baseUrl, path, query)
        val builder =
            Request.Builder().url(url)
                .tag(VersionInfo::class.java, versionInfo)
        if (authenticated) {
            // tokenOverride takes precedence over the token provider. A null or blank token sends
            // the request without an Authorization header instead of failing.
            val token = (tokenOverride ?: tokenProvider as () -> String?)()
            if (token != null && !token.isBlank()) {
                builder.header("Authorization", "Bearer $token")
            }
        }
        // Method names are matched case-insensitively. DELETE carries a body only when the object
        // has at least one key, and POST, PUT or PATCH with no body send {}. Any other method
        // throws IllegalStateException here, before logging, outside the try below.
        when (method.uppercase()) {
            "GET" -> builder.method("GET", null)
            "DELETE" -> if (body != null && body.length() > 0) {
                builder.method(
                    "DELETE",
                    body.toString().toRequestBody(jsonType)
                )
            } else {
                builder.method("DELETE", null)
            }

            "POST", "PUT", "PATCH" -> {
                val content = (body ?: JSONObject()).toString()
                builder.method(
                    method.uppercase(),
                    content.toRequestBody(jsonType)
                )
            }

            else -> error("unsupported method $method")
        }
        AppLog.logRequest(method.uppercase(), url, query, body)
        val startedAt = System.currentTimeMillis()
        // The repeated request after a 401 passes isRetry true, so allowRefresh becomes false and
        // it cannot trigger a refresh and retry.
        return try {
            (barcodeCallbackOrClient as OkHttpClient).sendWithRetry(
                builder.build(),
                config,
                allowRefresh = !isRetry,
                handle = handle
            ).use {
                val status = it.code
                // The body is read in full before the status is inspected, because every branch
                // below logs or parses it.
                val raw = it.body?.string().orEmpty()
                val duration = System.currentTimeMillis() - startedAt
                // Each condition is needed: the second send carries isRetry true, which caps the
                // re-sends at one. The return inside use closes the first response first.
                // tokenOverride is not passed on, so the second send takes its token from the
                // token provider.
                if (status == 401 && authenticated && !isRetry && unauthorizedHandler != null) {
                    AppLog.logFailure(
                        401,
                        method.uppercase(),
                        url,
                        "unauthorized",
                        raw,
                        duration
                    )
                    unauthorizedHandler()
                    return sendRequest(
                        method,
                        path,
                        query,
                        body,
                        authenticated,
                        isRetry = true,
                        versionInfo = versionInfo,
                        handle = handle
                    )
                }
                // A blank body fails even on a 2xx status such as 204.
                if (raw.isBlank()) {
                    AppLog.logFailure(
                        status,
                        method.uppercase(),
                        url,
                        "empty body",
                        null,
                        duration
                    )
                    throw ApiException(status, status, "empty body")
                }
                val json = try {
                    JSONObject(raw)
                } catch (error: Exception) {
                    AppLog.logFailure(
                        it.code,
                        method.uppercase(),
                        url,
                        "invalid json",
                        raw,
                        duration
                    )
                    throw ApiException(it.code, it.code, "invalid json")
                }
                // When "code" is absent, it counts as 0 on a 2xx response and as the HTTP status
                // otherwise. For example, a 500 response with only a message field yields 500 and
                // is logged as a failure.
                val bizCode = json.optInt("code", if (it.isSuccessful) 0 else status)
                if (bizCode != 0) {
                    AppLog.logFailure(
                        status,
                        method.uppercase(),
                        url,
                        json.optString("message", "request failed"),
                        json,
                        duration
                    )
                } else {
                    AppLog.logSuccess(
                        it.code,
                        method.uppercase(),
                        url,
                        json,
                        duration
                    )
                }
                // put returns the same object, which becomes the value of use and so the return
                // value.
                json.put("_httpStatus", status)
            }
        } catch (error: ApiException) {
            // ApiExceptions were already logged where they were thrown, including those from the
            // recursive re-send, so they pass through without a second log entry.
            throw error
        } catch (error: Exception) {
            // Transport failures and cancellations are logged with no status and then rethrown
            // unchanged.
            AppLog.logFailure(
                null,
                method.uppercase(),
                url,
                error.message,
                null,
                System.currentTimeMillis() - startedAt
            )
            throw error
        }
    }

    /**
     * Sends the file as multipart form data. Unlike sendRequest it takes no handle, so it cannot
     * be cancelled through one. The token provider is always consulted.
     */
    fun uploadFile(
        file: File,
        purpose: String?,
        contentType: String,
        versionInfo: VersionInfo?
    ): JSONObject {
        (permissionListenerOrBeforeRequest as (() -> Unit)?)?.invoke()
        val config = currentEndpoint()
        val url = buildUrl(config.baseUrl, "/files/upload", null)
        val body =
            MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.name, file.asRequestBody(contentType.toMediaType()))
                .apply {
                    // The purpose part is omitted entirely when purpose is null or blank.
                    if (!purpose.isNullOrBlank()) {
                        addFormDataPart("purpose", purpose)
                    }
                }
                .build()
        val request =
            Request.Builder()
                .url(url)
                .method("POST", body)
                .tag(VersionInfo::class.java, versionInfo)
                .apply {
                    val token = (tokenProvider as () -> String?)()
                    if (token != null && !token.isBlank()) {
                        header("Authorization", "Bearer $token")
                    }
                }
                .build()
        // Logs a description of the upload (purpose, name, size and type) instead of the multipart
        // body. File.length is 0 for a missing file.
        AppLog.logRequest(
            "POST",
            url,
            null,
            JSONObject()
                .put("purpose", purpose.orEmpty())
                .put("file_name", file.name)
                .put("size", file.length())
                .put("content_type", contentType)
        )
        val startedAt = System.currentTimeMillis()
        // Refresh is allowed, but the request is a POST, so sendWithRetry may refresh the session
        // yet never re-sends the upload.
        return try {
            (errorCallbackOrUploadClient as OkHttpClient).sendWithRetry(
                request,
                config,
                allowRefresh = true,
                handle = null
            ).use {
                val status = it.code
                val raw = it.body?.string().orEmpty()
                val duration = System.currentTimeMillis() - startedAt
                if (raw.isBlank()) {
                    AppLog.logFailure(status, "POST", url, "empty body", null, duration)
                    throw ApiException(status, status, "empty body")
                }
                val json = try {
                    JSONObject(raw)
                } catch (error: Exception) {
                    AppLog.logFailure(it.code, "POST", url, "invalid json", raw, duration)
                    throw ApiException(it.code, it.code, "invalid json")
                }
                val bizCode = json.optInt("code", if (it.isSuccessful) 0 else status)
                if (bizCode != 0) {
                    AppLog.logFailure(
                        status,
                        "POST",
                        url,
                        json.optString("message", "request failed"),
                        json,
                        duration
                    )
                } else {
                    AppLog.logSuccess(it.code, "POST", url, json, duration)
                }
                // unwrapResponse throws ApiException for a non-zero business code, so callers
                // receive only the data object on success.
                unwrapResponse(json.put("_httpStatus", status))
            }
        } catch (error: ApiException) {
            throw error
        } catch (error: Exception) {
            AppLog.logFailure(
                null,
                "POST",
                url,
                error.message,
                null,
                System.currentTimeMillis() - startedAt
            )
            throw error
        }
    }

    @Throws(AlreadyPausedException::class, AlreadyStoppedException::class, IOException::class)
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every branch answers through result, except analyzeImage, whose answer comes from the
        // task listeners, and start, whose answer comes from the start callbacks.
        when (call.method) {
            "resetScale" -> try {
                val fenreNo = scannerOrRequestGeneration as FenreNo
                // A null camera means the scanner is stopped, and this is reported as the
                // stopped-zoom error.
                val camera = fenreNo.camera ?: throw ZoomWhenStoppedException()
                camera.cameraControl?.setZoomRatio(1f)
                result.success(null)
            } catch (e: ZoomWhenStoppedException) {
                result.error(
                    "MOBILE_SCANNER_SET_SCALE_WHEN_STOPPED_ERROR",
                    "The zoom scale cannot be changed when the camera is stopped.",
                    null
                )
            }

            "toggleTorch" -> {
                val camera = (scannerOrRequestGeneration as FenreNo?)?.camera
                // Without a camera or a flash unit, and with an unknown torch state, nothing
                // changes, yet the call still reports success.
                if (camera != null && camera.cameraInfo.hasFlashUnit()) {
                    // 0 = torch off, 1 = torch on
                    val torchState = camera.cameraInfo.torchState.value
                    if (torchState != null && torchState == 0) {
                        camera.cameraControl.enableTorch(true)
                    } else if (torchState != null && torchState == 1) {
                        camera.cameraControl.enableTorch(false)
                    }
                }
                result.success(null)
            }

            "stop" -> {
                val force = call.argument<Boolean>("force") ?: false
                try {
                    val fenreNo = scannerOrRequestGeneration as FenreNo
                    fenreNo.stop(force)
                    result.success(null)
                } catch (e: AlreadyStoppedException) {
                    result.success(null)
                }
            }

            "analyzeImage" -> {
                // The pending result is stored in a shared field before any argument is read.
                analyzeResultOrCallback = result
                val formats = call.argument<List<Number>>("formats")
                // filePath is required: a missing argument throws NullPointerException here.
                val filePath = call.argument<String>("filePath")!!
                val fenreNo = scannerOrRequestGeneration as FenreNo
                val uri = Uri.fromFile(File(filePath))
                // Null formats give null options, which are passed on to barcodeScannerFactory as
                // is.
                val options = parseFormats(formats)
                val onSuccess = analyzeSuccessOrRefreshHandler as ScannerCallback?
                val onError = analyzeErrorOrEndpointProvider as ScannerCallback?
                val inputImage = InputImage.fromFilePath(fenreNo.activity, uri)
                val scanner = fenreNo.barcodeScannerFactory(options)
                val task = scanner.process(inputImage)
                task.addOnSuccessListener(C.ScanTaskListener(5, ScannerLambda(2, onSuccess)))
                task.addOnFailureListener(C.ScanTaskListener(6, onError))
                task.addOnCompleteListener(C.ScanTaskListener(7, scanner))
            }

            "pause" -> {
                val force = call.argument<Boolean>("force") ?: false
                try {
                    val fenreNo = scannerOrRequestGeneration as FenreNo
                    // Without force, an already paused or already stopped scanner answers success
                    // without touching the camera. With force, all use cases are unbound and the
                    // scanner is marked paused regardless.
                    if (!force) {
                        if (fenreNo.isPaused) {
                            throw AlreadyPausedException()
                        }
                        if (fenreNo.camera == null && fenreNo.preview == null) {
                            throw AlreadyStoppedException()
                        }
                    }
                    fenreNo.cameraProvider?.let { it.unbindAll() }
                    fenreNo.isPaused = true
                    result.success(null)
                } catch (e: AlreadyPausedException) {
                    result.success(null)
                } catch (e: AlreadyStoppedException) {
                    result.success(null)
                }
            }

            "start" -> {
                // Defaults when an argument is absent: torch off, facing 0, normal speed, a 250
                // timeout and no return image.
                val torch = call.argument<Boolean>("torch") ?: false
                val facing = call.argument<Int>("facing") ?: 0
                val formats = call.argument<List<Number>>("formats")
                val returnImage = call.argument<Boolean>("returnImage") ?: false
                val speed = call.argument<Int>("speed") ?: 1
                val timeout = call.argument<Int>("timeout") ?: 250
                val cameraResolutionValues = call.argument<List<Number>>("cameraResolution")
                val useNewCameraSelector = call.argument<Boolean>("useNewCameraSelector") ?: false
                val cameraResolution = if (cameraResolutionValues != null) {
                    // When the argument is present it must hold at least two numbers, width then
                    // height, otherwise indexing throws.
                    Size(cameraResolutionValues[0].toInt(), cameraResolutionValues[1].toInt())
                } else {
                    null
                }
                val options = parseFormats(formats)
                // Only 0 selects the front camera; every other value selects the back camera.
                val position = if (facing == 0) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                // Any speed other than 0 or 1, such as 2 or -1, maps to UNRESTRICTED.
                val detectionSpeed = when (speed) {
                    0 -> DetectionSpeed.NO_DUPLICATES
                    1 -> DetectionSpeed.NORMAL
                    else -> DetectionSpeed.UNRESTRICTED
                }
                val fenreNo = scannerOrRequestGeneration as FenreNo
                val barcodeCallback = barcodeCallbackOrClient as ScannerCallback?
                val errorCallback = errorCallbackOrUploadClient as ScannerCallback?
                val startSuccess = StartResultCallback(result, 0)
                val startFailure = StartResultCallback(result, 1)
                // These settings are applied before the already-started check, so a rejected start
                // still updates speed, timeout and returnImage.
                fenreNo.detectionSpeed = detectionSpeed
                fenreNo.detectionTimeout = timeout
                fenreNo.returnImage = returnImage
                // The scanner counts as running only when it has camera info, a preview and a
                // preview surface and is not paused. A paused scanner may therefore be started
                // again.
                if (fenreNo.camera?.cameraInfo != null && fenreNo.preview != null &&
                    fenreNo.previewSurface != null && !fenreNo.isPaused
                ) {
                    startFailure.invoke(AlreadyStartedException())
                    return
                }
                fenreNo.lastScanned = null
                // The barcode scanner is created before the camera provider is ready. The camera
                // binding happens in CameraStartRunnable on the main executor once the future
                // completes.
                fenreNo.barcodeScanner = fenreNo.barcodeScannerFactory(options)
                val cameraProviderFuture = ProcessCameraProvider.getInstance(fenreNo.activity)
                val executor = ContextCompat.getMainExecutor(fenreNo.activity)
                cameraProviderFuture.addListener(
                    CameraStartRunnable(
                        fenreNo,
                        cameraProviderFuture,
                        startFailure,
                        cameraResolution,
                        useNewCameraSelector,
                        position,
                        startSuccess,
                        executor,
                        torch,
                        barcodeCallback,
                        errorCallback
                    ),
                    executor
                )
            }

            "state" -> {
                val activity = activityOrBaseUrl as Activity
                val isAuthorized =
                    ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                // 1 is returned when camera permission is granted and 2 otherwise.
                val state = if (isAuthorized) 1 else 2
                result.success(state)
            }

            "request" -> {
                val permissions = permissionsOrUnauthorizedHandler as CameraPermissions
                val activity = activityOrBaseUrl as Activity
                val addPermissionListener =
                    permissionListenerOrBeforeRequest as (CameraPermissionListener) -> Unit
                val callback = ResultCallback(10, result)
                // A request already in progress is answered at once with the pending code, and no
                // second system request is made.
                if (permissions.ongoing) {
                    callback.onResult("MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING")
                    return
                }
                if (ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    callback.onResult(null)
                    return
                }
                // The listener is created and registered only on the first request and reused
                // after that.
                if (permissions.listener == null) {
                    val listener = CameraPermissionListener(PermissionResultHandler(permissions, 3, callback))
                    permissions.listener = listener
                    addPermissionListener(listener)
                }
                // Marked ongoing before the system request, so a second request arriving before
                // the answer takes the pending branch.
                permissions.ongoing = true
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 1926)
            }

            "setScale" -> try {
                val fenreNo = scannerOrRequestGeneration as FenreNo
                // The raw arguments must be a Double; any other type throws ClassCastException,
                // which is not caught here.
                fenreNo.setScale(call.arguments as Double)
                result.success(null)
            } catch (e: ZoomWhenStoppedException) {
                result.error(
                    "MOBILE_SCANNER_SET_SCALE_WHEN_STOPPED_ERROR",
                    "The zoom scale cannot be changed when the camera is stopped.",
                    null
                )
            } catch (e: ZoomNotInRangeException) {
                result.error(
                    "MOBILE_SCANNER_GENERIC_ERROR",
                    "The zoom scale should be between 0 and 1 (both inclusive)",
                    null
                )
            }

            "updateScanWindow" -> {
                (scannerOrRequestGeneration as FenreNo?)?.scanWindow = call.argument("rect")
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    companion object {
        @JvmStatic
        fun parseFormats(value: List<Number>?): BarcodeScannerOptions? {
            if (value == null) return null
            val rawFormats = ArrayList<Int>()
            for (format in value) {
                val entry = when (format.toInt()) {
                    -1 -> BarcodeFormats.UNKNOWN
                    0 -> BarcodeFormats.ALL_FORMATS
                    1 -> BarcodeFormats.CODE_128
                    2 -> BarcodeFormats.CODE_39
                    4 -> BarcodeFormats.CODE_93
                    8 -> BarcodeFormats.CODABAR
                    16 -> BarcodeFormats.DATA_MATRIX
                    32 -> BarcodeFormats.EAN_13
                    64 -> BarcodeFormats.EAN_8
                    128 -> BarcodeFormats.ITF
                    256 -> BarcodeFormats.QR_CODE
                    512 -> BarcodeFormats.UPC_A
                    1024 -> BarcodeFormats.UPC_E
                    2048 -> BarcodeFormats.PDF417
                    4096 -> BarcodeFormats.AZTEC
                    else -> BarcodeFormats.UNKNOWN
                }
                rawFormats.add(entry.intValue)
            }
            // With one format the single-argument builder call is used. Otherwise the first format
            // is passed separately and the rest as varargs.
            if (rawFormats.size == 1) {
                return BarcodeScannerOptions.Builder().setBarcodeFormats(rawFormats.first()).build()
            }
            return BarcodeScannerOptions.Builder()
                .setBarcodeFormats(rawFormats.first(), *rawFormats.subList(1, rawFormats.size).toIntArray())
                .build()
        }

        @JvmStatic
        fun buildUrl(baseUrl: String, path: String, query: JSONObject?): String {
            // Joins the base and the path with exactly one slash: a base ending in "/" and a path
            // starting with "/" produce a single separator.
            val base = "${baseUrl.trimEnd('/')}/${path.trimStart('/')}"
            // With no query the joined string is returned without being parsed, so a malformed
            // base is not detected on this path.
            if (query == null || query.length() == 0) return base
            val builder = base.toHttpUrl().newBuilder()
            val iterator = query.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val value = query.opt(key)
                // Null and JSON null values are skipped. Other values are added through toString,
                // so true becomes "true", and addQueryParameter percent-encodes them.
                if (value == null || value == JSONObject.NULL) continue
                builder.addQueryParameter(key, value.toString())
            }
            return builder.build().toString()
        }

        @JvmStatic
        fun unwrapResponse(json: JSONObject): JSONObject {
            val bizCode = json.optInt("code", 0)
            if (bizCode != 0) {
                // The exception carries the business code, the _httpStatus that sendRequest or
                // uploadFile added (0 when absent) and the server message.
                throw ApiException(bizCode, json.optInt("_httpStatus", 0), json.optString("message", "request failed"))
            }
            // An object payload is returned as is, and a missing or null payload becomes an empty
            // object. Arrays, strings and numbers are wrapped under "value", so a payload of 5
            // returns {"value":5}.
            return when (val data = json.opt("data")) {
                is JSONObject -> data
                null, JSONObject.NULL -> JSONObject()
                else -> JSONObject().put("value", data)
            }
        }
    }
}
