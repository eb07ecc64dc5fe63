/*
 * Writes a JSON string to a content Uri through the content resolver, encoded as UTF-8. The use
 * blocks close both streams, and I/O errors propagate to the caller.
 */
package com.valvano.matrix.util

import android.content.Context
import android.net.Uri

import java.io.BufferedOutputStream
import java.io.IOException

class ExportJson {
    @Throws(IOException::class)
    fun exportJson(context: Context, uri: Uri, json: String) {
        context.contentResolver.openOutputStream(uri).use { outputStream ->
            BufferedOutputStream(outputStream).use {
                it.write(json.toByteArray())
            }
        }
    }
}
