package com.valvano.nvr

/**
 * One recording on the NVR, as the video list (230000) and the stop-record answer report it.
 * fileName is the recording's folder on the NVR's HTTP server, "/storage/<disk>/<tx>/<startTime>";
 * its config.txt and .h265 files lie under it.
 */
class RecordModel {
    var mac: ByteArray = ByteArray(0)
    var groupId: Int = 0
    var fileName: String? = null
    var startTime: Long = 0
    var endTime: Long = 0
    var duration: Long = 0

    /**
     * The cover image the NVR keeps beside the recording.
     */
    fun getCoverPaht(ip: String): String {
        return "http://$ip:8080$fileName/cover.jpg"
    }
}
