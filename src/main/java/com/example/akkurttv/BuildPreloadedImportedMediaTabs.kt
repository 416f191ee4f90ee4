/*
 * Builds the imported media tabs for a section by passing the given snapshots to
 * buildImportedMediaTabs.
 */
package com.example.akkurttv

internal fun MainActivity.buildPreloadedImportedMediaTabs(
    section: ImportedSection,
    channelSnapshot: List<Channel>,
    categoryBucketSnapshot: Map<String, List<Channel>>
): List<MainActivity.ImportedMediaTab> {
    return buildImportedMediaTabs(section, channelSnapshot, categoryBucketSnapshot)
}
