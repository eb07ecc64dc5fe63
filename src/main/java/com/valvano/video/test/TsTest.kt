package com.valvano.video.test

/**
 * MPEG-TS 解析测试
 */
class TsTest
