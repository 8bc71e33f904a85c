/*
 * Runs a private chat stream as a coroutine body. It asks ChatService to open the stream for
 * streamId, starting after the payload's after_message value, and hands it a kind 1 BridgeCallback
 * that re-emits each stream event. Once that call returns or throws, a disconnected event is
 * emitted, but only if the epoch captured at launch still equals the service's current session
 * epoch. A stream from an older session therefore ends silently.
 */
package app.bridge;

import kotlin.collections.MapsKt;

import org.json.JSONObject;

import logging.AppLog;
import transfer.VersionInfo;
import app.sync.ChatService;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ChatStreamCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final BridgeDispatcher dispatcher;

    public final String streamId;

    public final JSONObject payload;

    public final VersionInfo versionInfo;

    public final long epoch;

    public ChatStreamCoroutine(BridgeDispatcher dispatcher, String streamId, JSONObject payload, VersionInfo versionInfo, long epoch, Continuation continuation) {
        super(2, continuation);
        this.dispatcher = dispatcher;
        this.streamId = streamId;
        this.payload = payload;
        this.versionInfo = versionInfo;
        this.epoch = epoch;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((ChatStreamCoroutine) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ChatStreamCoroutine(dispatcher, streamId, payload, versionInfo, epoch, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            try {
                ChatService chatService = AppContainer.chatService();
                // A missing after_message defaults to "0".
                String afterMessage = payload.optString("after_message", "0");
                chatService.openPrivateChatStream(streamId, afterMessage, versionInfo, new BridgeCallback(dispatcher, streamId));
            } catch (Exception e) {
                // Only the exception class name is logged, not its message; the catch covers
                // Exception, so Errors skip the log but still reach the finally block.
                var message = "Private chat stream disconnected: ".concat(e.getClass().getSimpleName());
                AppLog.warn("BridgeDispatcher", message, null);
            }
        } finally {
            // 无论流以何种方式结束，只要仍是同一会话就通知页面已断开
            long streamEpoch = epoch;
            if (streamEpoch == AppContainer.chatService().sessionEpoch) {
                AppContainer.emitEvent("chat_event", MapsKt.mapOf(new Pair[]{
                        new Pair("streamId", streamId),
                        new Pair("type", "disconnected")
                    }));
            }
        }

        return Unit.INSTANCE;
    }

}
