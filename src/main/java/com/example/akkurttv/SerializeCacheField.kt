/*
 * Encodes a cache field string through the activity's encodeCacheField.
 */
package com.example.akkurttv

internal fun serializeCacheField(activity: MainActivity, value: String): String =
    activity.encodeCacheField(value)
