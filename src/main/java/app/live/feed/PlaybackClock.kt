/*
 * Holds one process-wide set of playback timing marks and counters, and writes one-line debug logs
 * about settling, streams, RTC and feed events. The timing helpers subtract
 * SystemClock.elapsedRealtime marks and return -1 while a mark is 0, so a caller must store a mark
 * such as acceptStartedAt or firstFrameAt before any duration means anything. Every logging method
 * builds a line that starts with a fixed keyword and sends it through AppLog.debug under the
 * FeedAccept tag; logRtc uses the Rtc tag instead. The fields are plain vars, so every caller
 * reads and writes the same values.
 */
package app.live.feed

import android.os.SystemClock
import logging.AppLog

/**
 * Feed playback timing and trace log: one place for the names the code uses (PlaybackClock,
 * FeedTrace, FeedDiagnostics, RoomDiag). Times are SystemClock.elapsedRealtime() values, 0 while
 * unset; traces are written only while AppLog.debugEnabled.
 */
object PlaybackClock {
    private const val TAG = "FeedAccept"

    /**
     * acceptStartedAt is the base mark for sinceSettle and settleToFirstFrameMs, and both return
     * -1 while it is 0.
     */
    @JvmField var acceptStartedAt = 0L
    @JvmField var settleRoomId = ""
    @JvmField var perfSeq = 0
    @JvmField var metricSeq = 0
    @JvmField var metricIndex = 0
    @JvmField var firstFrameAt = 0L
    @JvmField var preloadAt = 0L
    @JvmField var joinAt = 0L
    @JvmField var promoteAt = 0L
    @JvmField var audioAt = 0L
    @JvmField var enterStartMs = 0L
    @JvmField var enterMs = 0L
    @JvmField var joinAckMs = 0L
    @JvmField var renderMs = 0L
    @JvmField var lastRoomId = ""
    @JvmField var feedVisible = true
    /**
     * phase changes only through finishPhase and is read only by phaseSummary; it starts empty, so
     * snapshot shows "phase=" until some phase is finished.
     */
    private var phase = ""

    @JvmStatic
    fun log(message: String) {
        // Every trace, mark and report method in this object ends up here, so they all share the
        // FeedAccept tag.
        AppLog.debug(TAG, message)
    }

    @JvmStatic
    fun logRtc(message: String) {
        AppLog.debug("Rtc", message)
    }

    @JvmStatic
    fun trace(event: String, detail: String = "") = log("TRACE $event $detail")

    @JvmStatic
    fun setVisible(visible: Boolean) {
        feedVisible = visible
    }

    @JvmStatic
    fun elapsed(): String = "dt=" + sinceSettle(acceptStartedAt) + "ms"

    /**
     * Example: with acceptStartedAt=5000 and time=5350 the result is 350; if either value is 0 the
     * result is -1.
     */
    @JvmStatic
    fun sinceSettle(time: Long): Long = between(acceptStartedAt, time)

    /** Milliseconds from start to end, -1 when either is unset. */
    @JvmStatic
    fun between(start: Long, end: Long): Long = if (start <= 0L || end <= 0L) -1L else end - start

    /** Milliseconds since time, -1 when unset. */
    @JvmStatic
    fun ageMs(time: Long): Long = if (time <= 0L) -1L else SystemClock.elapsedRealtime() - time

    /**
     * between checks only for unset marks, so if firstFrameAt=4000 and acceptStartedAt=5000 the
     * result is -1000.
     */
    @JvmStatic
    fun settleToFirstFrameMs(): Long = between(acceptStartedAt, firstFrameAt)

    @JvmStatic
    fun phaseSummary(): String = "phase=$phase"

    @JvmStatic
    fun finishPhase(name: String) {
        phase = name
    }

    /**
     * Puts brackets around the entry at index, so index 1 over [a, b, c] gives "a,[b],c"; an index
     * outside the list brackets nothing.
     */
    @JvmStatic
    fun formatWindow(index: Int, roomIds: List<String>): String =
        roomIds.mapIndexed { i, id -> if (i == index) "[$id]" else id }.joinToString(",")

    @JvmStatic
    fun describe(index: Int, rooms: List<RoomInfo>): String = formatWindow(index, rooms.map { it.id })

    /**
     * Reads the shared fields at call time, so it shows whatever the last writer stored.
     */
    @JvmStatic
    fun snapshot(): String = "settle=$settleRoomId ${phaseSummary()} ${elapsed()}"

    @JvmStatic
    fun skipTabResume(reason: String) = log("FEED_TAB_RESUME_SKIP reason=$reason")

    @JvmStatic
    fun markStreamReady(roomId: String, reason: String) = log("STREAM_READY room=$roomId reason=$reason")

    @JvmStatic
    fun markStreamWait(roomId: String, reason: String) = log("STREAM_WAIT room=$roomId reason=$reason")

    @JvmStatic
    fun logFeedSurface(reason: String) = log("FEED_SURFACE $reason")

    /**
     * A null context, primary or secondary prints as an empty value, and line is added at the end
     * as "#line".
     */
    @JvmStatic
    fun event(
        reason: String, context: String?, index: Int, roomId: String, primary: String?, secondary: String?,
        streamReady: Boolean, joined: Boolean, extra: String, line: Int,
    ) = log("FEED_EVENT $reason ctx=${context ?: ""} index=$index room=$roomId primary=${primary ?: ""} " +
        "secondary=${secondary ?: ""} ready=$streamReady joined=$joined $extra #$line")

    /**
     * Passes every argument unchanged to event, so upgrade reports appear as FEED_EVENT lines and
     * only the reason tells them apart.
     */
    @JvmStatic
    fun reportUpgrade(
        reason: String, context: String?, index: Int, roomId: String, primary: String?, secondary: String?,
        streamReady: Boolean, joined: Boolean, extra: String, line: Int,
    ) = event(reason, context, index, roomId, primary, secondary, streamReady, joined, extra, line)

    /**
     * Also writes FEED_EVENT, but it takes non-null values and logs session and primaryLive where
     * event logs ready and a line number.
     */
    @JvmStatic
    fun feedEvent(
        reason: String, context: String, index: Int, roomId: String, primary: String, secondary: String,
        sessionRoomId: String, primaryLive: Boolean, joined: Boolean, extra: String,
    ) = log("FEED_EVENT $reason ctx=$context index=$index room=$roomId primary=$primary secondary=$secondary " +
        "session=$sessionRoomId primaryLive=$primaryLive joined=$joined $extra")

    /**
     * A null sessionRoomId or extra prints as an empty value.
     */
    @JvmStatic
    fun nativeEvent(
        reason: String, index: Int, roomId: String, sessionRoomId: String?, primary: String, generation: Int,
        window: String, extra: String?, line: Int,
    ) = log("NATIVE_EVENT $reason index=$index room=$roomId session=${sessionRoomId ?: ""} primary=$primary " +
        "gen=$generation window=$window ${extra ?: ""} #$line")

    @JvmStatic
    fun logIndexEmit(
        reason: String, context: String, index: Int, roomId: String, rtcRoomId: String, hostRoomId: String,
        roomLocked: Boolean, rtcOwned: Boolean, extra: String,
    ) = log("INDEX_EMIT $reason ctx=$context index=$index room=$roomId rtc=$rtcRoomId host=$hostRoomId " +
        "locked=$roomLocked owned=$rtcOwned $extra")

    @JvmStatic
    fun logReinject(
        reason: String, index: Int, roomId: String, sessionRoomId: String, rtcRoomId: String, generation: Int,
        window: String, extra: String,
    ) = log("REINJECT $reason index=$index room=$roomId session=$sessionRoomId rtc=$rtcRoomId gen=$generation " +
        "window=$window $extra")

    @JvmStatic
    fun reportStale(
        reason: String, index: Int, roomId: String, sessionRoomId: String, channel: String, generation: Int,
        window: String, extra: String,
    ) = log("STALE $reason index=$index room=$roomId session=$sessionRoomId channel=$channel gen=$generation " +
        "window=$window $extra")

    @JvmStatic
    fun reportReject(code: Int, reason: String, roomId: String, extra: String) =
        log("REJECT $reason code=$code room=$roomId $extra")

    @JvmStatic
    fun reportKick(mode: Int, reason: String, roomId: String, extra: String) =
        log("KICK $reason mode=$mode room=$roomId $extra")

    /**
     * The t value is the clock at the moment of logging, not a stored mark, so it can be compared
     * with the marks above.
     */
    @JvmStatic
    fun reportRtcStop(code: Int, kind: Int, reason: String, roomId: String, extra: String?) =
        log("RTC_STOP $reason code=$code kind=$kind room=$roomId ${extra ?: ""} t=${SystemClock.elapsedRealtime()}")
}
