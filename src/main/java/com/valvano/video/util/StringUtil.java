package com.valvano.video.util;

/**
 * The hex helpers of com.valvano.matrix.util.StringUtil under the name the command channel uses.
 */
public class StringUtil extends com.valvano.matrix.util.StringUtil {
}
