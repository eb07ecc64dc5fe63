package com.valvano.server.mode

import com.valvano.video.command.ipArr
import com.valvano.video.model.PlayerInfo

data class MultiviewMode(
    val txId: Int,
    val windowId: Int,
    val windowWidthPixel: Int,
    val windowHeightPixel: Int,
    val marginLeftPixel: Int,
    val marginTopPixel: Int,
    val layerNumber: Int,
    val playSound: Boolean = false,
    val front: Boolean? = null,
) {
    /**
     * A txId outside ipArr's index range gives an empty gruopIp instead of throwing; a null front
     * becomes false.
     */
    fun convert(): PlayerInfo = PlayerInfo(
        gruopIp = if (txId in 0..<ipArr.size) ipArr[txId] else "",
        index = windowId,
        x = marginLeftPixel.toFloat(),
        y = marginTopPixel.toFloat(),
        width = windowWidthPixel,
        height = windowHeightPixel,
        front = front ?: false,
        gruopId = txId,
        z = layerNumber,
        playSound = playSound
    )
}
