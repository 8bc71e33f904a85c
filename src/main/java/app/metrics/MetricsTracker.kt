package app.metrics

import android.content.Context
import com.zb.live.sdk.LiveConfig
import logging.AppLog

/** The page's metrics (metrics_track); events are written to the log. */
class MetricsTracker(private val context: Context, private val config: LiveConfig) {
    fun track(name: String, props: Map<String, Any?>) {
        AppLog.debug("Metrics", "$name $props")
    }
}
