/*
 * Runs one queued operation as a Runnable. The kind number picks the branch in run, and target,
 * first, second and third carry that branch's inputs as untyped values that are cast back on use.
 * Branches report errors through result objects, compress an image and post the outcome through a
 * handler, pass calls to chat SDK managers and dispatch a channel panel. Others queue or run chat
 * initialization through DeferredAction, drive room-entry steps on a live fragment, end a
 * timed-out snapshot, perform one-to-one call actions and relay camera capture events. The
 * instance keeps nothing beyond its constructor values.
 */
package app.dispatch

import android.graphics.BitmapFactory
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.net.Uri
import android.os.Handler
import app.chat.DeferredAction
import callback.ResultCallback
import app.live.container.SubmissionEntry
import app.net.RoomPrepareTask
import io.flutter.plugin.common.MethodCall
import channels.ChannelInfo
import channels.Dispatcher
import app.chat.ChatSdk
import chatsdk.InitCallback
import chatsdk.SdkHolder
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.onevone.OnevoneCallActivity
import files.UriState
import holders.ChannelHolder
import imaging.ImageCompressor
import io.agora.CallBack
import io.agora.ValueCallBack
import io.agora.chat.ChatManager
import io.agora.chat.ConversationFilter
import io.agora.chat.GroupManager
import io.agora.chat.PushManager
import kotlin.jvm.internal.Ref
import logging.AppLog
import org.json.JSONObject
import panels.TaskPanel
import reports.ErrorReport
import snapshot.SnapshotController
import tasks.UiTask
import androidx.camera.camera2.internal.compat.CameraCaptureSessionCompat.CaptureCallbackExecutorWrapper

class TaskRunner private constructor(
    kind: Int,
    target: Any?,
    first: Any?,
    second: Any?,
    third: Any?
) : Runnable {
    private val kind = kind
    private val target = target
    private val first = first
    private val second = second
    private val third = third

    /**
     * Kind 4 group call; the callback, given second, is stored in third.
     */
    constructor(target: GroupManager, third: ValueCallBack<*>, first: String, second: String) : this(4, target, first, second, third)


    constructor(target: Any?, first: Any?, second: Any?, third: Any?, kind: Int) : this(kind, target, first, second, third)

    // Same values as the five-argument form, with the third value passed second.
    constructor(target: Any?, third: Any?, first: Any?, second: Any?, kind: Int, flag: Boolean) : this(kind, target, first, second, third)

    /**
     * Kind 10 call action: the action name goes to first, the JSON parameters to second and the
     * result callback to third.
     */
    constructor(first: String, target: OnevoneCallActivity, second: JSONObject, third: ResultCallback) : this(10, target, first, second, third)

    /**
     * Kind 7 chat init: app key in first, callback in second, ChatSdk in third.
     */
    constructor(target: SdkHolder, second: InitCallback, first: String, third: ChatSdk) : this(7, target, first, second, third)

    override fun run() {
        when (kind) {
            0 -> {
                // The error goes to the result object held in the target's channel property, not
                // to the target itself.
                val channelResult = target as ChannelResult
                val code = first as String
                val message = second as String?
                val details = third
                (channelResult.channel as ChannelResult).error(code, message, details)
            }

            1 -> {
                val imageBytes = target as ByteArray
                // Both the compressed bytes and any error are posted to this handler, so the
                // result is answered on the handler's thread rather than on the thread running
                // this task.
                val handler = (first as ImageCompressor).handler as Handler
                val call = second as MethodCall
                val result = third as ChannelResult
                try {
                    // A null decode is turned into an exception so it reaches the same error path
                    // as a failed compression.
                    val original = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                        ?: throw IllegalStateException("Unable to decode image")
                    // Missing arguments default to 1920, 1080 and quality 85; a call that carries
                    // only maxWidth 800 passes 800, 1080 and 85 to compressBitmap.
                    val maxWidth = call.argument("maxWidth") as Int? ?: 1920
                    val maxHeight = call.argument("maxHeight") as Int? ?: 1080
                    val quality = call.argument("quality") as Int? ?: 85
                    val compressed = ImageCompressor.compressBitmap(original, maxWidth, maxHeight, quality)
                    handler.post(UiTask(result, 23, compressed))
                } catch (e: Exception) {
                    // The exception's message is used when present, otherwise a fixed fallback
                    // text.
                    handler.post(ErrorReport(result, "IMAGE_COMPRESSION_ERROR", e.message ?: "Image compression failed", 4))
                }
            }

            2 -> {
                val result = target as ChannelResult
                val code = first as String?
                val message = second as String?
                val details = third as StringBuilder
                val currentUri: Uri? = UriState.current
                // The builder is read only now, so any text appended to it before this task runs
                // is included in the details.
                result.error(code, message, details.toString())
            }

            3 -> {
                // This branch and the next two pass their inputs unchanged to static helpers on
                // the manager classes.
                val manager = target as ChatManager
                val key = first as String?
                val filter = second as ConversationFilter?
                val callback = third as ValueCallBack<*>?
                ChatManager.f(manager, key, filter, callback)
            }

            4 -> {
                val manager = target as GroupManager
                val callback = third as ValueCallBack<*>
                val key = first as String?
                val groupId = second as String?
                GroupManager.b(manager, callback, key, groupId)
            }

            5 -> {
                val manager = target as PushManager
                val key = first as String?
                val value = second as String?
                val callback = third as CallBack
                PushManager.a(manager, key, value, callback)
            }

            6 -> {
                val holder = target as ChannelHolder
                val channel = first as ChannelInfo
                val panel = second as TaskPanel
                val dispatcher = third as Dispatcher
                // Only the holder's channel id is read; the channel and panel are passed through
                // as given.
                dispatcher.dispatch(holder.channelId, channel, panel)
            }

            7 -> {
                val sdkHolder = target as SdkHolder
                val callback = second as InitCallback
                val appKey = first as String
                val chatSdk = third as ChatSdk
                // Once the SDK has started, nothing is queued and this task runs the init at
                // once.
                if (!sdkHolder.started.get()) {
                    // A null from submit is reported as -1 at once; otherwise the callback is left
                    // to the queued DeferredAction.
                    val item = sdkHolder.deferredQueue.submit(DeferredAction(appKey, callback, chatSdk))
                    if (item === null) {
                        callback.onResult(-1)
                    }
                } else {
                    // After start the action runs on this thread, so its checks and any ChatClient
                    // init happen synchronously here.
                    DeferredAction(appKey, callback, chatSdk).invoke()
                }
            }

            8 -> {
                val fragment = target as LiveContainerFragment
                val action = first as String
                val entryId = second as String
                val ready = third as (Boolean) -> Unit
                // A detached fragment, or views not yet ready, refuse every action with false.
                if (fragment.isAdded && fragment.viewsReady) {
                    val accepted = when (action) {
                        "prepare" -> {
                            val presentation = fragment.roomEntryPresentation
                            when {
                                // Prepare is refused in room mode, for a blank id, or while
                                // another entry is pending; a second prepare while entry A is
                                // pending yields false.
                                fragment.isInRoomMode() -> false
                                entryId.isBlank() -> false
                                presentation.pending != null -> false
                                else -> {
                                    // The entry is recorded as pending before preparation starts.
                                    // The return skips the ready call below and leaves it to
                                    // RoomPrepareTask, which is given ready.
                                    presentation.pending = SubmissionEntry(entryId)
                                    fragment.prepareSecondaryPresentation("room", RoomPrepareTask(fragment, entryId, ready, 3))
                                    return
                                }
                            }
                        }

                        "painted" -> {
                            val pending = fragment.roomEntryPresentation.pending
                            // A paint for any id other than the pending one, or with nothing
                            // pending, reports false and refreshes nothing.
                            val matches = pending?.id == entryId
                            if (matches) {
                                fragment.secondaryWindowTransition?.refreshWebFrame(fragment.webView)
                            }
                            matches
                        }

                        "submit" -> {
                            // Only the pending entry may be submitted, and only once.
                            val pending = fragment.roomEntryPresentation.pending
                            if (pending == null || pending.id != entryId || pending.submitted) {
                                false
                            } else {
                                pending.submitted = true
                                true
                            }
                        }

                        "cancel" -> {
                            // Cancel reports true whatever cancelPendingRoomEntry finds.
                            fragment.cancelPendingRoomEntry(entryId)
                            true
                        }

                        else -> false
                    }
                    // Every path except a started prepare ends with exactly one ready call here.
                    ready.invoke(accepted)
                } else {
                    ready.invoke(false)
                }
            }

            9 -> {
                val finished = target as Ref.BooleanRef
                val controller = first as SnapshotController
                val timeout = second as Ref.ObjectRef<*>
                val done = third as Function1<*, *>
                AppLog.warn("WindowSnapshotCapture", "Snapshot timed out; using opaque cover", null)
                // On timeout a warning is logged, and the flag, controller, timeout and done
                // references go to finishCopy with null as the last argument.
                SnapshotController.finishCopy(finished, controller, timeout, done, null)
            }

            10 -> {
                val action = first as String
                val activity = target as OnevoneCallActivity
                val params = second as JSONObject
                val callback = third as ResultCallback
                try {
                    when (action) {
                        "call_getState" -> {
                            // getState sets finishing and emits the current insets; the state
                            // itself is returned by the complete call below.
                            activity.finishing = true
                            activity.bridge.emitEvent("system_insets", activity.insets)
                        }

                        "call_hangup" -> activity.session.hangUp("")
                        "call_close" -> if (activity.session.ended) {
                            // Close finishes the activity only once the session has ended;
                            // otherwise it hangs up and leaves the activity open.
                            activity.finish()
                        } else {
                            activity.session.hangUp("")
                        }

                        "call_control" -> activity.session.setControl(
                            params.optString("control"),
                            params.optBoolean("value")
                        )

                        "call_refresh" -> activity.session.refresh()
                        else -> throw IllegalStateException("\u4e0d\u652f\u6301\u7684\u901a\u8bdd\u64cd\u4f5c")
                    }
                    // Every supported action answers 0 and ok with the session state read after
                    // the action ran; an unknown action throws, so the catch answers 400 with the
                    // exception's message or a fallback text.
                    callback.complete(0, "ok", activity.session.currentState())
                } catch (e: Exception) {
                    callback.complete(400, e.message ?: "\u901a\u8bdd\u64cd\u4f5c\u5931\u8d25", null)
                }
            }

            // Kinds 11 and 12 and every unmatched kind forward one capture event to the
            // CaptureCallback the CameraX wrapper holds.
            11 -> {
                val holder = target as CaptureCallbackExecutorWrapper
                val session = first as CameraCaptureSession
                val request = second as CaptureRequest
                val result = third as TotalCaptureResult
                holder.mWrappedCallback
                    .onCaptureCompleted(session, request, result)
            }

            12 -> {
                val holder = target as CaptureCallbackExecutorWrapper
                val session = first as CameraCaptureSession
                val request = second as CaptureRequest
                val result = third as CaptureResult
                holder.mWrappedCallback
                    .onCaptureProgressed(session, request, result)
            }

            else -> {
                val holder = target as CaptureCallbackExecutorWrapper
                val session = first as CameraCaptureSession
                val request = second as CaptureRequest
                // Unmatched kinds land here too, so they must carry a CaptureFailure in third or
                // the cast throws.
                val result = third as CaptureFailure
                holder.mWrappedCallback
                    .onCaptureFailed(session, request, result)
            }
        }
    }
}
