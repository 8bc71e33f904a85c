package interceptors

import api.RequestTag
import logging.AppLog
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * Kind 1, the application interceptor: reports how each API call ended to its endpoint callback.
 * Kind 2, the network interceptor: logs each exchange on the wire, redirects included.
 */
class ApiInterceptor(private val kind: Int) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (kind == 2) {
            val startedAt = System.nanoTime()
            val response = chain.proceed(request)
            AppLog.debug("Http", "${request.method} ${request.url} -> ${response.code} (${(System.nanoTime() - startedAt) / 1_000_000}ms)")
            return response
        }
        val tag = request.tag(RequestTag::class.java)
        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            tag?.callback?.report(e)
            throw e
        }
        tag?.callback?.report(null)
        return response
    }
}
