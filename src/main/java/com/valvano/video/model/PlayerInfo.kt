/*
 * Describes one video window's position, size, stream group and layout, and rescales it to a
 * layout's pixel size. The first transePx either scales stored coordinates by layout width over
 * windowWidth or, when count is nonzero, places the window in a count-by-count grid by index. The
 * second transePx scales proportionally between two sizes. Fields marked @Transient become JVM
 * transient fields.
 */
package com.valvano.video.model

import android.util.Log

data class PlayerInfo constructor(
    @Transient val ip: String = "",
    var gruopIp: String = "",//群组码流地址
    var groupPort: Int = 5006,
    var index: Int = -1,
    @Transient val playOrStop: Int = 0,
    @Transient val type: Int = 2,
    @Transient var name: String = "RxPro 1",// 窗口名称
    var x: Float = 0f,// 左上角的x轴
    var y: Float = 0f,// 左上角的y轴
    var width: Int = -1,
    var height: Int = -1,
    var front: Boolean = false,
    @Transient var windowWidth: Int = 1920,// 窗口画面宽度
    @Transient var windowHeight: Int = 1080,// 窗口画面高度
    var count: Int = 0,//多小画面布置
    @Transient var mac: String = "",
    var playSound: Boolean = false,
    @Transient var position: Int = 0,
    var gruopId: Int = 0,
    var z: Int = 0,
    @Transient var version: Int = 0
) {

    /**
     * 转化成真实现实
     * widthPixels  layout的宽
     * heightPixels  layout的高
     */
    fun transePx(widthPixels: Int, heightPixels: Int): PlayerInfo {
        var x = x
        var y = y
        val rateWidth: Int = widthPixels
        // 从坐标计算 非多屏
        val rate: Float = rateWidth.toFloat() / windowWidth.toFloat()
        x = this.x * rate
        y = this.y * rate
        var width = (this.width * rate).toInt()
        var height = (this.height * rate).toInt()

        // 计算多小画面 多屏
        if (count != 0) {
            width = widthPixels / count - 1
            height = heightPixels / count - 1
            x = (this.index % count * (widthPixels / count)).toFloat()
            y = (this.index / count * (heightPixels / count)).toFloat()
            if (this.index % count == count -1){
                x = ((widthPixels / count)*(count-1)).toFloat()
                width = widthPixels - (widthPixels / count)* (count-1)
            }
            if (this.index / count == count -1){
                y = ((heightPixels / count)*(count -1)).toFloat()
                height = heightPixels - (heightPixels /count)*(count-1)
            }
        }
        // Returns a new object and leaves this one unchanged.
        return PlayerInfo(
            ip = ip,
            groupPort = groupPort,
            index = index,
            playOrStop = playOrStop,
            type = type,
            name = name,
            x = x,
            y = y,
            width = width,
            height = height,
            front = front,
            windowWidth = windowWidth,
            windowHeight = windowHeight,
            mac = mac,
            gruopIp = gruopIp,
            count = count,
            playSound = playSound,
            position = position,
            gruopId = gruopId,
            z = z,
            version = version
        )
    }

    fun transePx(
        widthPixels : Int ,
        heightPixels: Int ,
        oldWidth: Int,
        oldHeight: Int
    ): PlayerInfo {
        Log.e("transePx","widthPixels"+widthPixels +",heightPixels:"+heightPixels + ",oldWidth:"+ oldWidth + ",oldHeight:"+oldHeight)
        // Unchanged sizes return this same instance. Otherwise a copy is scaled by separate width
        // and height ratios, and an x or y of zero is left as it is.
        if (widthPixels == oldWidth && heightPixels == oldHeight) {
            return this
        }
        val rateWidth : Float = widthPixels.toFloat() / oldWidth.toFloat()
        val rateHeight : Float= heightPixels.toFloat() / oldHeight.toFloat()

        val copy = this.copy()
        if (this.x != 0f)
            copy.x = this.x * rateWidth
        if (this.y != 0f)
            copy.y = this.y * rateHeight
        copy.width = (this.width * rateWidth).toInt()
        copy.height = (this.height * rateHeight).toInt()

        return copy
    }

    override fun toString(): String {
        return "index:${index},groupId:${gruopId},groupIp:${gruopIp}," +
                "width:${width},height:${height}"
    }
}
