/*
 * Light or dark look for the container.
 */
package com.zb.live.sdk

enum class LiveTheme {
    LIGHT,
    DARK,
}
