/*
 * Draws a transparent overlay of white lines over the view, splitting it into row columns and
 * colum lines. It then writes the 1-based number of each cell whose rxList entry is non-null at
 * that cell's centre. Each setter stores its value and calls invalidate, so the next onDraw uses
 * it.
 */
package com.valvano.matrix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid drawn over a video wall tile. As in RxProBack, row is the number of cells across and
 * colum the number of cells down. Each cell that has a receiver in rxList (row by row) shows its
 * number.
 */
public class MyCanvas extends View {
    private int row = 1;
    private int colum = 1;
    private List<byte[]> rxList = new ArrayList<>();
    Paint paint;
    Paint textPaint;

    public MyCanvas(Context context) {
        super(context);
        init();
    }

    public MyCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeJoin(Paint.Join.ROUND);    // 设置外边缘
        paint.setStrokeCap(Paint.Cap.ROUND);    // 形状
        paint.setStrokeWidth(3);  // 画笔宽度
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        int cw = getWidth();
        int ch = getHeight();
        // Nothing is drawn before layout gives the view a size, or while a count is below 1, so
        // the spacing below stays finite.
        if (row < 1 || colum < 1 || cw == 0 || ch == 0) {
            return;
        }
        // _vspac is one cell's width and _hspac one cell's height. For example, 1920 px with row 4
        // gives 480 px per column.
        float _vspac = (float) cw / row;
        float _hspac = (float) ch / colum;
        //画横着的线
        for (int i = 1; i < colum; i++) {
            canvas.drawLine(0, i * _hspac, cw, i * _hspac, paint);
        }
        //画竖着的线
        for (int i = 1; i < row; i++) {
            canvas.drawLine(i * _vspac, 0, i * _vspac, ch, paint);
        }
        textPaint.setTextSize(Math.min(_hspac, _vspac) / 3);
        // Entries past row * colum are ignored. For example, six entries on a 2 x 2 grid show only
        // the numbers 1 to 4.
        int count = Math.min(rxList.size(), row * colum);
        for (int i = 0; i < count; i++) {
            if (rxList.get(i) == null) {
                continue;
            }
            float x = (i % row + 0.5f) * _vspac;
            float y = (i / row + 0.5f) * _hspac - (textPaint.ascent() + textPaint.descent()) / 2;
            canvas.drawText(String.valueOf(i + 1), x, y, textPaint);
        }
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
        invalidate();
    }

    public int getColum() {
        return colum;
    }

    public void setColum(int colum) {
        this.colum = colum;
        invalidate();
    }

    public List<byte[]> getRxList() {
        return rxList;
    }

    public void setRxList(List<byte[]> rxList) {
        // The list is kept by reference, so later changes to it show only after another
        // invalidate.
        this.rxList = rxList;
        invalidate();
    }
}
