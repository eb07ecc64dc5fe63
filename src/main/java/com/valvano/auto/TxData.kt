/*
 * One adapter row: 1-based order, id, name and the time its edit field writes to.
 */
package com.valvano.auto

data class TxData(
    var order: Int,
    var txId: Int,
    var txName: String,
    var time: Int
)
