package com.dorvodor.photographertools.common.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

import time.TimeUtils;

/**
 * The time slider under the ephemeris pages: a scale of days (or hours, in Hour mode) with the app
 * clock's time at its middle. Dragging it moves the clock; while a drag lasts, isDragMode() is
 * true. Layers drawn over it map times and values to positions with timeToX, xToTime and heightToY.
 *
 * Java, because callers reach the mode both as a property (slider.mode) and as setMode().
 */
public class DefaultCalendarSlider extends View {
    private static boolean dragMode = false;

    private SliderMode mode = SliderMode.Day;
    private float lastX;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public DefaultCalendarSlider(Context context) {
        this(context, null);
    }

    public DefaultCalendarSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(10 * density);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** True while the user drags a slider. */
    public static boolean isDragMode() {
        return dragMode;
    }

    public SliderMode getMode() {
        return mode;
    }

    public void setMode(SliderMode mode) {
        this.mode = mode;
        invalidate();
    }

    /** The x of the slider's left end. */
    public float getSliderStart() {
        return getPaddingLeft();
    }

    /** The x of the slider's right end. */
    public float getSliderEnd() {
        return getWidth() - getPaddingRight();
    }

    private double millisPerPixel() {
        float length = getSliderEnd() - getSliderStart();
        return mode.getSpanMillis() / (double) (length > 0 ? length : 1);
    }

    private float centerX() {
        return (getSliderStart() + getSliderEnd()) / 2f;
    }

    /** The time at x; the middle of the slider is the clock's time. */
    public long xToTime(float x) {
        return TimeUtils.INSTANCE.currentTime() + Math.round((x - centerX()) * millisPerPixel());
    }

    /** The x of a time. */
    public double timeToX(long time) {
        return centerX() + (time - TimeUtils.INSTANCE.currentTime()) / millisPerPixel();
    }

    /** The y of a value on a chart from min at the bottom to max at the top of the slider. */
    public double heightToY(float value, double max, double min) {
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        return bottom - (value - min) / (max - min) * (bottom - top);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(Math.round(40 * density), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = true;
                lastX = event.getX();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveBy(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moveBy(event.getX());
                dragMode = false;
                // The last change reaches the listeners once more, now as the end of the drag.
                TimeUtils.INSTANCE.setTime(TimeUtils.INSTANCE.currentTime(), true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    // Dragging to the right shows earlier times, as the scale moves with the finger.
    private void moveBy(float x) {
        long step = Math.round((lastX - x) * millisPerPixel());
        lastX = x;
        if (step != 0) {
            TimeUtils.INSTANCE.setTime(TimeUtils.INSTANCE.currentTime() + step, true);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        DrawingContext context = new AndroidDrawingContext(canvas);
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        Calendar tick = TimeUtils.INSTANCE.now();
        tick.setTimeInMillis(xToTime(getSliderStart()));
        tick.set(Calendar.MINUTE, 0);
        tick.set(Calendar.SECOND, 0);
        tick.set(Calendar.MILLISECOND, 0);
        if (mode == SliderMode.Day) {
            tick.set(Calendar.HOUR_OF_DAY, 0);
        }
        long end = xToTime(getSliderEnd());
        while (tick.getTimeInMillis() <= end) {
            float x = (float) timeToX(tick.getTimeInMillis());
            boolean major = mode == SliderMode.Day || tick.get(Calendar.HOUR_OF_DAY) % 6 == 0;
            context.drawRect(x, major ? top : (top + bottom) / 2, x + density, bottom, Color.GRAY, false);
            if (major) {
                String label = mode == SliderMode.Day
                        ? String.valueOf(tick.get(Calendar.DAY_OF_MONTH))
                        : String.valueOf(tick.get(Calendar.HOUR_OF_DAY));
                canvas.drawText(label, x + 8 * density, top + textPaint.getTextSize(), textPaint);
            }
            if (mode == SliderMode.Day) {
                tick.add(Calendar.DAY_OF_MONTH, 1);
            } else {
                tick.add(Calendar.HOUR_OF_DAY, 1);
            }
        }
        float center = centerX();
        context.drawRect(center - density, top, center + density, bottom, Color.RED, false);
    }
}
