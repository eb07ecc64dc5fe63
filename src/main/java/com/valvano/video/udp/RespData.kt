package com.valvano.video.udp

import com.valvano.nvr.model.RespModel

/**
 * The status reply an NVR sends for a command (status 0 is success, msg the reason otherwise):
 * the same body as RespModel.
 */
class RespData : RespModel()
