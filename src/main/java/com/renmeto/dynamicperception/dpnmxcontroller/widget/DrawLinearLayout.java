/*
 * A LinearLayout that paints two caller-placed line segments in its own coordinates: a 12-pixel
 * line in the button_selected colour, then a 2-pixel line in the motor_ramping_thin colour drawn
 * over it. A ViewGroup runs onDraw before drawing its children, so the lines appear beneath child
 * views.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.renmeto.dynamicperception.dpnmxcontroller.R;

public class DrawLinearLayout extends LinearLayout {
    private static final int THICK_STROKE_WIDTH = 12;
    private static final int THIN_STROKE_WIDTH = 2;

    private float _thickStartX;
    private float _thickStartY;
    private float _thickStopX;
    private float _thickStopY;
    private float _thinStartX;
    private float _thinStartY;
    private float _thinStopX;
    private float _thinStopY;
    private Paint _thickPaint;
    private Paint _thinPaint;


    public DrawLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _thickPaint = new Paint();
        _thickPaint.setColor(context.getResources().getColor(R.color.button_selected));
        _thickPaint.setStrokeWidth(THICK_STROKE_WIDTH);
        _thinPaint = new Paint();
        _thinPaint.setColor(context.getResources().getColor(R.color.motor_ramping_thin));
        _thinPaint.setStrokeWidth(THIN_STROKE_WIDTH);
        // Layouts skip onDraw by default; without this call neither line would be painted.
        setWillNotDraw(false);
    }

    /**
     * Only stores the points; the caller must invalidate the view to see them. Until set, every
     * coordinate is 0, so the line has zero length.
     */
    public void setThickPoints(float startX, float startY, float stopX, float stopY) {
        _thickStartX = startX;
        _thickStartY = startY;
        _thickStopX = stopX;
        _thickStopY = stopY;
    }

    public void setThinPoints(float startX, float startY, float stopX, float stopY) {
        _thinStartX = startX;
        _thinStartY = startY;
        _thinStopX = stopX;
        _thinStopY = stopY;
    }

    protected void onDraw(Canvas canvas) {
        canvas.drawLine(_thickStartX, _thickStartY, _thickStopX, _thickStopY, _thickPaint);
        canvas.drawLine(_thinStartX, _thinStartY, _thinStopX, _thinStopY, _thinPaint);
    }
}
