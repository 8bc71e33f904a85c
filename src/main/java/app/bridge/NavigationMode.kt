/*
 * Declares two navigation modes as an enum: HEADER_ENTRIES and BOTTOM_TABS.
 */
package app.bridge

enum class NavigationMode {
    HEADER_ENTRIES,
    BOTTOM_TABS,
}
