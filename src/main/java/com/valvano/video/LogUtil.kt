/*
 * Writes raw bytes to a file in the app's external cache directory, opened once in the constructor
 * and kept open until close; because FileOutputStream is opened without append, existing content
 * is truncated. The two-argument write skips a 40-byte header and writes len bytes starting at
 * offset 40.
 */
package com.valvano.video

import android.content.Context
import java.io.File
import java.io.FileOutputStream

class LogUtil(val context: Context,fileName: String = "input.h264") {

    val file: File
    var openFileOutput: FileOutputStream

    init {
        file = File(context.externalCacheDir, fileName)
        if (!file.exists()) {
            file.createNewFile()
        }
        println("logFilePath:" + file.absolutePath)
        openFileOutput = FileOutputStream(file)
    }


    fun write(data: ByteArray) {
        openFileOutput.write(data)
    }

    fun write(data: ByteArray, len: Int) {
        byteToHexString(data.copyOfRange(40, data.size))
        // len must not exceed data.size - 40, or the write throws IndexOutOfBoundsException.
        openFileOutput.write(data, 40, len)
    }

    fun close() {
        openFileOutput.close()
    }

    companion object {
        fun byteToHexString(data: ByteArray): String {
            val builder = StringBuilder()
            for (b in data) {
                // %X formats a negative byte as unsigned, so -1 becomes "0xFF,".
                builder.append("0x").append(String.format("%02X", b)).append(",")
            }
            return builder.toString()
        }

    }
}
