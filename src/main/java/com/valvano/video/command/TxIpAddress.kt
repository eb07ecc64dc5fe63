package com.valvano.video.command

/**
 * Group addresses of the TX streams, indexed by a TX's group id: ipArr holds the main streams,
 * previewIpArr the preview streams (their third octet is 36 or 37, which PlayControll.join reads
 * as a preview).
 */
val ipArr: List<String> = List(512) { "239.255.${34 + it / 256}.${it % 256}" }

val previewIpArr: List<String> = List(512) { "239.255.${36 + it / 256}.${it % 256}" }
