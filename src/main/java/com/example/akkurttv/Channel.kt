/*
 * Holds one channel's name, stream URL, category, logo and tvg IDs; originalCategory defaults to
 * the category given, which defaults to "Diğer".
 */
package com.example.akkurttv

data class Channel(
    val name: String,
    val url: String,
    val category: String = "Diğer",
    val originalCategory: String = category,
    val logo: String? = null,
    val tvgId: String? = null,
    val tvgName: String? = null
)
