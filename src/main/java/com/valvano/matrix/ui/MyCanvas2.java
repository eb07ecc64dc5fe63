/*
 * Draws an evenly spaced grid of colum by colum cells over a transparent background. The lines use
 * the white, three-pixel, round-capped paint built in the constructors, and setColum changes the
 * cell count and redraws.
 */
package com.valvano.matrix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MyCanvas2 extends View {
    public int colum = 3;
    public int width = 620;
    public int height = 400;
    public float textSize = 30;
    Paint paint;

    public MyCanvas2(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeJoin(Paint.Join.ROUND);    // 设置外边缘
        paint.setStrokeCap(Paint.Cap.ROUND);    // 形状
        paint.setStrokeWidth(3);  // 画笔宽度
    }

    public MyCanvas2(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeJoin(Paint.Join.ROUND);    // 设置外边缘
        paint.setStrokeCap(Paint.Cap.ROUND);    // 形状
        paint.setStrokeWidth(3);  // 画笔宽度
    }

    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        // A count of 1 draws no lines. The count must not be 0, because it divides the view's
        // size.
        if (colum!=1) {

            // Spacing uses integer division: a 400-pixel height with 3 rows gives 133, so lines
            // fall at 133 and 266 and the last row takes the 2-pixel remainder.
            int _hspac=   getHeight()/colum;
            int _vspac=  getWidth()/colum;
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStrokeJoin(Paint.Join.ROUND);    // 设置外边缘
            paint.setStrokeCap(Paint.Cap.ROUND);    // 形状
            paint.setStrokeWidth(3);  // 画笔宽度
            // This is integer division, so colum 7 gives 8 rather than 8.57.
            textSize=   60/colum;
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            //画横着的线
            for (int i = 1; i < colum; i++) {
                canvas.drawLine(0, i * _hspac, getWidth(), i * _hspac, this.paint);
            }

            //画竖着的线
            for (int i = 1; i < colum; i++) {
                canvas.drawLine(i * _vspac, 0, i * _vspac, getHeight(), this.paint);
            }

        }
    }
  public void setColum(int i){
      this.colum=i;
      // requestLayout is followed by invalidate so the grid is redrawn with the new count.
      requestLayout();
      invalidate();
  }

}
