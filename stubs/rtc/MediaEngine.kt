package rtc

/**
 * Stand-in for the RTC media engine under LiveController (a renderer that joins channels and
 * decodes remote video). Only the members the controller calls.
 */
class MediaEngine {
    fun warmCount(): Int {
        TODO("issue 9: the number of warm channels")
    }
}
