/*
 * Selectable id and name entry with a checked flag and a time that defaults to 5.
 */
package com.valvano.auto

data class TxSelectItem(
    val txId: Int,
    val txName: String,
    var isChecked: Boolean = false,
    var time: Int = 5
)
