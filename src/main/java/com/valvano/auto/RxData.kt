/*
 * Holds an id, a name and a selection flag, and formats them as "id (name)".
 */
package com.valvano.auto

data class RxData(
    val rxId: String,
    val name: String,
    var isSelected: Boolean = false
) {
    fun getRxText() = "$rxId ($name)"
}
