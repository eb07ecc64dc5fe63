package com.valvano.video.command

/**
 * Names of a unit's display modes (DeviceInfo.mode, 0 to 7; featKeyControl takes no others).
 * Mode 0 is the default.
 */
val deviceModes = arrayOf("DEFAULT", "MODE 1", "MODE 2", "MODE 3", "MODE 4", "MODE 5", "MODE 6", "MODE 7")
