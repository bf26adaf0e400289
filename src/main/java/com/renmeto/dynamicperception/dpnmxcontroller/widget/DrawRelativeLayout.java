/*
 * A RelativeLayout that paints one 12-pixel line in the button_selected colour between points set
 * by the caller, beneath its child views.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.renmeto.dynamicperception.dpnmxcontroller.R;

public class DrawRelativeLayout extends RelativeLayout {
    private static final int STROKE_WIDTH = 12;

    private Paint _paint;
    private float _startX;
    private float _startY;
    private float _stopX;
    private float _stopY;
    

    public DrawRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _paint = new Paint();
        _paint.setColor(context.getResources().getColor(R.color.button_selected));
        _paint.setStrokeWidth(STROKE_WIDTH);
        // Without this, onDraw is never called for a layout.
        setWillNotDraw(false);
    }

    /**
     * Stores the endpoints without redrawing, so the caller must invalidate afterwards.
     */
    public void setPoints(float startX, float startY, float stopX, float stopY) {
        _startX = startX;
        _startY = startY;
        _stopX = stopX;
        _stopY = stopY;
    }
    

    protected void onDraw(Canvas canvas) {
        canvas.drawLine(_startX, _startY, _stopX, _stopY, _paint);
    }
}
