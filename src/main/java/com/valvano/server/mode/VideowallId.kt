/*
 * Holds a videowall id with maxRow and maxColumn values; nothing checks their ranges.
 */
package com.valvano.server.mode

data class VideowallId(
    val videowallId: Int,
    val maxRow: Int,
    val maxColumn: Int,
)
