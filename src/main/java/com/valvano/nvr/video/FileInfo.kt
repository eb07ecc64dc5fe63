package com.valvano.nvr.video

/**
 * One "#FILE" line of a recording's config.txt: the file "<index>.h265", its first and last frame
 * times (epoch ms) and its size in bytes. absPath is the folder's HTTP address, rootPath the
 * folder as "#PATH" names it; endIndex is the index before the next file's.
 */
class FileInfo {
    var absPath: String = ""
    var rootPath: String = ""
    var filePath: String = ""
    var index: Int = 0
    var endIndex: Int = 0
    var beginTime: Long = 0
    var endTime: Long = 0
    var size: Long = 0
}
