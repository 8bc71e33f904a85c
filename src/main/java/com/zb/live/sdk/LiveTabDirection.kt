package com.zb.live.sdk

/** Host tab the page asks to switch to (`live_requestHostTabSwitch`: "previous" or "next"). */
enum class LiveTabDirection {
    PREVIOUS,
    NEXT,
}
