package events

import api.RequestTag
import okhttp3.Call
import okhttp3.EventListener
import java.net.InetSocketAddress
import java.net.Proxy

/** Makes each API call's listener (kind 5, the only one here), which moves its RequestTag's state on. */
class ApiEventListenerFactory(kind: Int) : EventListener.Factory {
    override fun create(call: Call): EventListener {
        val tag = call.request().tag(RequestTag::class.java) ?: return EventListener.NONE
        return object : EventListener() {
            override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) =
                tag.advance(RequestTag.CONNECTING)

            override fun requestHeadersStart(call: Call) = tag.advance(RequestTag.SENT)

            override fun responseHeadersStart(call: Call) = tag.advance(RequestTag.ANSWERED)
        }
    }
}
