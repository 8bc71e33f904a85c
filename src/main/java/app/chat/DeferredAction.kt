/*
 * Holds one deferred operation as a Function0. The kind number picks the branch that invoke runs,
 * and target, first and second carry that branch's inputs as untyped values that are cast back on
 * use. Kinds 0 and 1 clean certificate chains through a CertificatePinner's cleaner, and kind 2
 * starts a delayed fragment transition. Kinds 3 and 4 initialize the chat client or renew its
 * token and answer a callback, kind 5 returns a live surface to its original parent, and any other
 * kind closes out a snapshot. Nothing runs until invoke is called, and each call repeats the work.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.chat

import android.os.Handler
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentTransitionImpl
import app.chat.ChatSdk
import chatsdk.InitCallback
import chatsdk.RenewTokenListener
import chatsdk.SdkHolder
import chatsdk.TokenResultCallback
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.web.LiveGestureFrameLayout
import io.agora.chat.ChatClient
import io.agora.chat.ChatOptions
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import kotlin.jvm.internal.Ref
import okhttp3.Address
import okhttp3.CertificatePinner
import okhttp3.Handshake
import snapshot.SnapshotController

class DeferredAction private constructor(
    kind: Int,
    target: Any?,
    first: Any?,
    second: Any?
) : Function0<Any?> {
    private val kind = kind
    private val target = target
    private val first = first
    private val second = second

    /**
     * Public form with the kind last; each slot must hold the type that the chosen branch casts it
     * to, or invoke fails with ClassCastException.
     */
    constructor(target: Any?, first: Any?, second: Any?, kind: Int) : this(kind, target, first, second)

    /**
     * Kind 3 chat init: the callback becomes target, the ChatSdk first and the app key second.
     */
    constructor(appKey: String, callback: InitCallback, chatSdk: ChatSdk) : this(3, callback, chatSdk, appKey)

    constructor(token: String, holder: SdkHolder, callback: TokenResultCallback, chatSdk: ChatSdk) : this(4, holder, callback, token)

    /**
     * Kind 0 returns a list of X509Certificate, kind 1 returns whatever the cleaner returns, and
     * every other kind returns Unit.
     */
    override operator fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val persisted = first as List<Certificate>
                val cleaner = (target as CertificatePinner).certificateChainCleaner
                // Without a cleaner the persisted chain is used unchanged. Every entry must be an
                // X509Certificate or the map throws.
                val chainToCheck = if (cleaner != null) cleaner.clean(persisted, second as String) else persisted
                chainToCheck.map { it as X509Certificate }
            }

            1 -> {
                // This throws NullPointerException when the cleaner is null, whereas kind 0 accepts
                // a null cleaner.
                val cleaner = (target as CertificatePinner).certificateChainCleaner!!
                val handshake = first as Handshake
                val certificates = handshake.peerCertificates
                val address = second as Address
                cleaner.clean(certificates, address.url.host)
            }

            2 -> {
                (target as FragmentTransitionImpl).beginDelayedTransition(first as ViewGroup, second)
                Unit
            }

            3 -> {
                // Reports -3 when a different app key is already installed, 0 when this key is or
                // becomes active, and -1 when initialization throws; installed key a with
                // requested key b gives -3 without touching the client.
                val installedKey = ChatSdk.currentAppKey
                val requestedKey = second as String
                val callback = target as InitCallback
                val chatSdk = first as ChatSdk
                when {
                    installedKey != null && installedKey != requestedKey -> callback.onResult(-3)
                    installedKey == requestedKey -> {
                        chatSdk.initialized.set(true)
                        callback.onResult(0)
                    }
                    chatSdk.initialized.get() -> callback.onResult(0)
                    else -> {
                        try {
                            // The checks above ran without the lock, so the key is read again here
                            // in case another caller installed one in between.
                            synchronized(ChatSdk.lock) {
                                val currentKey = ChatSdk.currentAppKey
                                if (currentKey != null && currentKey != requestedKey) {
                                    callback.onResult(-3)
                                } else {
                                    // Checking the flag under the lock stops two callers that both
                                    // passed the early checks from each running init.
                                    if (!chatSdk.initialized.get()) {
                                        val chatOptions = ChatOptions()
                                        chatOptions.setAppKey(requestedKey)
                                        chatOptions.setAutoLogin(false)
                                        chatOptions.setUseAgoraChatDomain(true) // 使用声网聊天域名
                                        ChatClient.getInstance().init(chatSdk.context, chatOptions)
                                        ChatClient.getInstance().setDebugMode(false)
                                        // Key and flag are set only after init returns, so if init
                                        // throws both stay unset and the catch reports -1.
                                        ChatSdk.currentAppKey = requestedKey
                                        chatSdk.initialized.set(true)
                                        ChatSdk.logInfo("ChatClient initialized")
                                    }
                                    callback.onResult(0)
                                }
                            }
                        } catch (t: Throwable) {
                            ChatSdk.logError("ChatClient init failed", t)
                            callback.onResult(-1)
                        }
                    }
                }
                Unit
            }

            4 -> {
                val tokenCallback = first as TokenResultCallback
                try {
                    // Only a throw from renewToken itself is turned into -1 here; the listener
                    // built around the callback handles the renewal result.
                    ChatClient.getInstance().renewToken(second as String?, RenewTokenListener(tokenCallback))
                } catch (t: Throwable) {
                    ChatSdk.logError("renewToken throw", t)
                    tokenCallback.onResult(-1)
                }
                Unit
            }

            5 -> {
                val fragment = target as LiveContainerFragment
                val layout = first as LiveGestureFrameLayout
                fragment.moveSurfaceToOriginalParent(layout, second as ViewGroup)
                ViewCompat.requestApplyInsets(layout)
                fragment.recoverSurfaceAfterWindowMove()
                Unit
            }

            else -> {
                // Marks the snapshot as finished and cancels its pending timeout.
                (target as Ref.BooleanRef).element = true
                val handler = (first as SnapshotController).handler as Handler
                // The ObjectRef must hold the Runnable posted on the controller's handler for
                // removeCallbacks to take it off the queue.
                val timeout = (second as Ref.ObjectRef<*>).element
                handler.removeCallbacks(timeout as Runnable)
                Unit
            }
        }
    }
}
