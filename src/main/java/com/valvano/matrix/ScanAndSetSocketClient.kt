/*
 * Starts the shared multiview scan, then gives its UDP client to LkCommand.
 */
package com.valvano.matrix

import com.valvano.matrix.util.MultiviewLiveData
import com.valvano.video.command.LkCommand

internal fun scanAndSetSocketClient() {
    MultiviewLiveData.get().startScan()
    LkCommand.setSocketClient(MultiviewLiveData.get().udpUtil)
}
