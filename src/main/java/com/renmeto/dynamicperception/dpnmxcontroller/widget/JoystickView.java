package com.renmeto.dynamicperception.dpnmxcontroller.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renmeto.dynamicperception.dpnmxcontroller.R;

/**
 * A stick drawn as a base circle and a knob. While the knob is dragged it reports onMoved(pan,
 * tilt), each from -100 to 100 (right and up are positive); letting go reports onReleased, and
 * the knob glides back to the centre, where onReturnedToCenter is reported.
 */
public class JoystickView extends View {
    /**
     * The value at the edge of the knob's travel, the scale of JoystickFragment's slide bar.
     */
    private static final int MAX_VALUE = 100;
    private static final int RETURN_STEPS = 5;
    private static final int RETURN_STEP_DELAY = 20; // ms

    private final Paint _basePaint;
    private final Paint _knobPaint;

    private JoystickMovedListener _movedListener;

    private float _centerX;
    private float _centerY;
    private float _baseRadius;
    private float _knobRadius;
    /**
     * How far the knob's centre may go from the base's centre.
     */
    private float _range;
    /**
     * The knob's offset from the centre, in pixels.
     */
    private float _knobX;
    private float _knobY;

    private boolean _returning;
    private int _returnStepsLeft;

    private final Runnable _returnStep = new Runnable() {
        @Override
        public void run() {
            _returnStepsLeft--;
            if (_returnStepsLeft <= 0) {
                finishReturn();
            } else {
                _knobX = _knobX * _returnStepsLeft / (_returnStepsLeft + 1);
                _knobY = _knobY * _returnStepsLeft / (_returnStepsLeft + 1);
                invalidate();
                postDelayed(this, RETURN_STEP_DELAY);
            }
        }
    };

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);

        _basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _basePaint.setColor(context.getResources().getColor(R.color.field_background));
        _knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _knobPaint.setColor(context.getResources().getColor(R.color.button_selected));
    }

    public void setOnJoystickMovedListener(JoystickMovedListener listener) {
        _movedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        final int width = w - getPaddingLeft() - getPaddingRight();
        final int height = h - getPaddingTop() - getPaddingBottom();
        _centerX = getPaddingLeft() + width / 2f;
        _centerY = getPaddingTop() + height / 2f;
        _baseRadius = Math.max(0, Math.min(width, height)) / 2f;
        _knobRadius = _baseRadius / 3f;
        _range = _baseRadius - _knobRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(_centerX, _centerY, _baseRadius, _basePaint);
        canvas.drawCircle(_centerX + _knobX, _centerY + _knobY, _knobRadius, _knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch during the glide back ends the glide first.
                if (_returning) {
                    removeCallbacks(_returnStep);
                    finishReturn();
                }
                moveKnob(event.getX() - _centerX, event.getY() - _centerY);
                break;
            case MotionEvent.ACTION_MOVE:
                moveKnob(event.getX() - _centerX, event.getY() - _centerY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                break;
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // A glide that can no longer run ends here, so the listener still hears of the centre.
        if (_returning) {
            removeCallbacks(_returnStep);
            finishReturn();
        }
    }

    /**
     * Puts the knob at the touch (kept within its travel) and reports the position.
     */
    private void moveKnob(float x, float y) {
        if (_range <= 0) {
            return;
        }
        final float distance = (float) Math.hypot(x, y);
        if (distance > _range) {
            x = x * _range / distance;
            y = y * _range / distance;
        }
        _knobX = x;
        _knobY = y;
        invalidate();

        if (_movedListener != null) {
            final int pan = Math.round(_knobX / _range * MAX_VALUE);
            // Screen y grows downwards, tilt grows upwards.
            final int tilt = Math.round(-_knobY / _range * MAX_VALUE);
            _movedListener.onMoved(pan, tilt);
        }
    }

    private void release() {
        if (_movedListener != null) {
            _movedListener.onReleased();
        }
        _returning = true;
        _returnStepsLeft = RETURN_STEPS;
        postDelayed(_returnStep, RETURN_STEP_DELAY);
    }

    private void finishReturn() {
        _returning = false;
        _knobX = 0;
        _knobY = 0;
        invalidate();
        if (_movedListener != null) {
            _movedListener.onReturnedToCenter();
        }
    }
}
