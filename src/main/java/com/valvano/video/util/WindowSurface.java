package com.valvano.video.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Surface;

public class WindowSurface {

    /**
     * Fills the surface with black, so a stopped preview shows no last frame. A surface that is
     * gone or held by a decoder is left as it is.
     */
    public static void setSurfaceBlack(Surface surface) {
        if (surface == null || !surface.isValid()) {
            return;
        }
        try {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.BLACK);
            surface.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
