/*
 * Tracks which device groups have an open preview across three sets (transmit, receive, temporary)
 * and opens or closes previews through DeviceControl as those sets change. Each setter passes the
 * new ids, the set being replaced and the union of all ids still wanted to setDevice. setDevice
 * opens the new previews and schedules a close for dropped ids after a 10-second delay. Any later
 * open of the same id cancels that pending close.
 */
package com.valvano.matrix.util

import android.os.Handler

import com.valvano.video.command.DeviceControl

class PreviewHelper {

    val visibleDevice = mutableSetOf<Int>()

    /**
     * An id may be in several sets at once, and its preview is kept while any set holds it.
     */
    val txDevices = mutableSetOf<Int>()
    val rxDevices = mutableSetOf<Int>()
    val tempIds = mutableSetOf<Int>()
    val deviceControl = DeviceControl.get()

    // Closes the preview whose id is carried in the message's what field
    val handler = Handler {
        deviceControl.closePreview(it.what)
        true
    }

    /**
     * The union lets setDevice spare old tx ids that rx, temp or the new list still need.
     */
    fun setTxDevices(devices: MutableSet<Int>) {
        val all = mutableSetOf<Int>()
        all.addAll(rxDevices)
        all.addAll(tempIds)
        all.addAll(devices)

        setDevice(devices, txDevices, all)
    }

    fun setRxDevices(devices: MutableSet<Int>) {
        val all = mutableSetOf<Int>()
        all.addAll(txDevices)
        all.addAll(tempIds)
        all.addAll(devices)

        setDevice(devices, rxDevices, all)
    }

    fun setTempDevices(devices: MutableSet<Int>) {
        println("setTempDevices: ${devices.size}")
        val all = mutableSetOf<Int>()
        all.addAll(txDevices)
        all.addAll(rxDevices)
        all.addAll(devices)

        setDevice(devices, tempIds, all)
    }

    /**
     * Example: tx={1,2}, rx={2}, new tx={3}; all={2,3} becomes {2} after the retain, so only id 1
     * gets a delayed close and tx ends as {3}.
     */
    fun setDevice(
        devices: MutableSet<Int>, oldDevice: MutableSet<Int>, all: MutableSet<Int>
    ) {
        devices.forEach {
            println("openPreview:$it")
            handler.removeMessages(it)
            deviceControl.openPreview(it)
        }

        val newDevice = mutableListOf<Int>()
        newDevice.addAll(devices)

        // These removals change the caller's set; the copy above keeps the full list.
        devices.removeAll(txDevices)
        devices.removeAll(rxDevices)
        devices.removeAll(tempIds)
        // This reduces all to the old ids that are still wanted.
        all.retainAll(oldDevice)
        oldDevice.removeAll(all)

        // Previews no longer used by any set are closed after a delay
        oldDevice.forEach {
            handler.removeMessages(it)
            handler.sendEmptyMessageDelayed(it, 10000)
        }

        oldDevice.clear()
        oldDevice.addAll(newDevice).let {}
    }

    fun addRx(groupId: Int) {
        if (rxDevices.contains(groupId)) return
        rxDevices.add(groupId)
        handler.removeMessages(groupId)
        deviceControl.openPreview(groupId)
    }

    fun addTemp(groupId: Int) {
        if (tempIds.contains(groupId)) return
        tempIds.add(groupId)
        handler.removeMessages(groupId)
        deviceControl.openPreview(groupId)
    }

    /**
     * Only the sets are emptied; open previews and pending delayed closes are left as they are.
     */
    fun clear() {
        rxDevices.clear()
        txDevices.clear()
        tempIds.clear()
    }

    fun contains(groupId: Int): Boolean {
        if (txDevices.contains(groupId)) {
            return true
        }
        if (rxDevices.contains(groupId)) {
            return true
        }
        if (tempIds.contains(groupId)) {
            return true
        }
        return false
    }

    fun getVisibleIds(): Set<Int> {
        val set = mutableSetOf<Int>()
        txDevices.forEach { set.add(it) }
        rxDevices.forEach { set.add(it) }
        tempIds.forEach { set.add(it) }
        return set
    }

    /**
     * An audio-only transmitter whose audio is not playing is closed at once instead of opened.
     */
    fun setVisibleTx(groupIds: HashSet<Int>) {
        groupIds.forEach {
            val tx = deviceControl.getTxDevice(it)
            if (tx != null && tx.onlyAudio() && !PlayerLiveData.get()
                    .audioIsPlay(tx.groupId)
            ) {
                deviceControl.closePreview(tx.mac)
            } else {
                handler.removeMessages(it)
                deviceControl.openPreview(it)
            }
        }

        // Any transmitter outside the given ids is closed immediately by mac, whatever the sets
        // hold.
        deviceControl.getAllTx().forEach {
            if (!groupIds.contains(it.groupId)) {
                deviceControl.closePreview(it.mac)
            }
        }
    }
}
