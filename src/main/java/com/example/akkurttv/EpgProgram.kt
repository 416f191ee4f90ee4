/*
 * Holds one guide entry: a title with its start and stop timestamps.
 */
package com.example.akkurttv

data class EpgProgram(val title: String, val startMillis: Long, val stopMillis: Long)
