package com.valvano.video.model;

import com.google.gson.Gson;

/**
 * Wraps a body into the BaseMsgMode JSON that multiview units read: {"code":..,"data":"<body as JSON>"}.
 */
public class MsgCode {
    private static final Gson gson = new Gson();

    public static String addCode2(Object data, int code) {
        BaseMsgMode mode = new BaseMsgMode();
        mode.code = code;
        mode.data = gson.toJson(data);
        return gson.toJson(mode);
    }

    /**
     * A message with an empty body, {}.
     */
    public static String addCode2(int code) {
        return addCode2(new Object(), code);
    }
}
