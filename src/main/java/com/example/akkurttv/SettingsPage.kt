/*
 * The pages that the settings dialog switches between.
 */
package com.example.akkurttv

internal enum class SettingsPage {
    HOME,
    M3U,
    FILE,
    XTREAM,
    CATEGORIES,
}
