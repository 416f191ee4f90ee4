/*
 * Adapts encodePart to a one-argument function by binding the supplied Base64 encoder.
 */
package com.example.akkurttv

import java.util.Base64

internal class EncodePlaylistProfileFunction(
    private val encoder: Base64.Encoder
) : (String) -> String {
    override fun invoke(part: String): String = encodePart(encoder, part)
}
