package objects

/**
 * How often camera frames are scanned: every frame, reporting only codes that differ from the
 * last report (NO_DUPLICATES); at most one frame per detection timeout (NORMAL); every frame,
 * reporting every find (UNRESTRICTED).
 */
enum class DetectionSpeed {
    NO_DUPLICATES,
    NORMAL,
    UNRESTRICTED
}
