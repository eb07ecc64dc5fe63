/*
 * Paints a black background under a grid whose horizontal lines divide the height by colum and
 * whose vertical lines divide the width by row; setSpanCount keeps the two equal. The
 * XML-inflation constructor draws in Gray3 and the one-argument constructor in white, both at 1.5
 * pixels.
 */
package com.valvano.matrix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RxProBack extends View {
    public int colum = 3;
    public int row = 3;
    public int width = 620;
    public int height = 400;
    public float textSize = 30;
    Paint paint;

    public RxProBack(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeJoin(Paint.Join.ROUND);    // 设置外边缘
        paint.setStrokeCap(Paint.Cap.ROUND);    // 形状
        paint.setStrokeWidth(1.5f);  // 画笔宽度
    }
    public static final int Gray3 =  0xFF838E9E  ;
    public RxProBack(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Gray3);
        paint.setStrokeJoin(Paint.Join.ROUND);    // 设置外边缘
        paint.setStrokeCap(Paint.Cap.ROUND);    // 形状
        paint.setStrokeWidth(1.5f);  // 画笔宽度
    }

    protected void onDraw(Canvas canvas) {

        canvas.drawColor(Color.BLACK);
        // With fewer than 2 divisions only the background is drawn. Only colum is tested here, so
        // row must also be non-zero when this branch runs.
        if (colum>=2) {
        int cw = getWidth();
        System.out.println("canvas width:" + cw);
            int ch = getHeight();

        int _hspac=   getHeight()/colum;
        // With a 620-pixel width and row 3 the spacing is 206, so vertical lines fall at 206 and
        // 412.
        int _vspac=  getWidth()/row;

            //画横着的线
            for (int i = 1; i < colum; i++) {
                canvas.drawLine(0, i * _hspac, cw, i * _hspac, this.paint);
            }

            //画竖着的线
            for (int i = 1; i < row; i++) {
                canvas.drawLine(i * _vspac, 0, i * _vspac, ch, this.paint);
            }
        }
    }
  public void setSpanCount(int i){
      this.colum=i;
      this.row=i;
      requestLayout();
      invalidate();
  }

}
