package com.lormelio.videorangeslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two thumbs over a line of tickCount ticks. The thumbs sit on tick indexes, the part outside the
 * range is masked, and every change of an index is reported to the listener.
 * The values of R.styleable.RangeSlider are taken from the defaults below, not from XML.
 */
public class RangeSlider extends View {
    private static final int DEFAULT_TICK_COUNT = 5;
    private static final int DEFAULT_LINE_COLOR = Color.WHITE;
    private static final int DEFAULT_MASK_COLOR = 0xA0000000;
    private static final int DEFAULT_THUMB_COLOR = 0xFFFF9800;
    private static final float DEFAULT_LINE_HEIGHT_DP = 2;
    private static final float DEFAULT_THUMB_WIDTH_DP = 12;

    private Paint linePaint, maskPaint, thumbPaint;
    private float lineHeight, thumbWidth;
    private int tickCount = DEFAULT_TICK_COUNT;
    private int leftIndex = 0;
    private int rightIndex = DEFAULT_TICK_COUNT - 1;
    private boolean movingLeftThumb;
    private OnRangeChangeListener rangeChangeListener;

    public RangeSlider(Context context) {
        this(context, null);
    }

    public RangeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        lineHeight = DEFAULT_LINE_HEIGHT_DP * density;
        thumbWidth = DEFAULT_THUMB_WIDTH_DP * density;
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(DEFAULT_LINE_COLOR);
        linePaint.setStrokeWidth(lineHeight);
        maskPaint = new Paint();
        maskPaint.setColor(DEFAULT_MASK_COLOR);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(DEFAULT_THUMB_COLOR);
    }

    /**
     * Sets the number of ticks (at least 2) and moves the thumbs to the first and the last.
     */
    public void setTickCount(int count) {
        tickCount = Math.max(2, count);
        leftIndex = 0;
        rightIndex = tickCount - 1;
        invalidate();
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    public void setRangeChangeListener(OnRangeChangeListener listener) {
        rangeChangeListener = listener;
    }

    private float getTickX(int index) {
        return thumbWidth / 2 + index * (getWidth() - thumbWidth) / (tickCount - 1);
    }

    private int getNearestIndex(float x) {
        float spacing = (getWidth() - thumbWidth) / (tickCount - 1);
        return Math.round((x - thumbWidth / 2) / spacing);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float left = getTickX(leftIndex);
        float right = getTickX(rightIndex);
        canvas.drawLine(thumbWidth / 2, centerY, getWidth() - thumbWidth / 2, centerY, linePaint);
        for (int i = 0; i < tickCount; i++) {
            float x = getTickX(i);
            canvas.drawLine(x, centerY - 3 * lineHeight, x, centerY + 3 * lineHeight, linePaint);
        }
        canvas.drawRect(0, 0, left, getHeight(), maskPaint);
        canvas.drawRect(right, 0, getWidth(), getHeight(), maskPaint);
        canvas.drawRect(left - thumbWidth / 2, 0, left + thumbWidth / 2, getHeight(), thumbPaint);
        canvas.drawRect(right - thumbWidth / 2, 0, right + thumbWidth / 2, getHeight(), thumbPaint);
    }

    /**
     * A touch takes the nearer thumb (the left one when the thumbs meet and the touch is left of
     * them) and moves it to the nearest tick; the left index never passes the right one.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() <= thumbWidth) {
            return false;
        }
        int index = getNearestIndex(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float toLeft = Math.abs(event.getX() - getTickX(leftIndex));
                float toRight = Math.abs(event.getX() - getTickX(rightIndex));
                movingLeftThumb = toLeft < toRight || (toLeft == toRight && event.getX() < getTickX(leftIndex));
                getParent().requestDisallowInterceptTouchEvent(true);
                // falls through to move the thumb to the touched tick
            case MotionEvent.ACTION_MOVE:
                int newLeft = leftIndex;
                int newRight = rightIndex;
                if (movingLeftThumb) {
                    newLeft = Math.max(0, Math.min(index, rightIndex));
                } else {
                    newRight = Math.min(tickCount - 1, Math.max(index, leftIndex));
                }
                if (newLeft != leftIndex || newRight != rightIndex) {
                    leftIndex = newLeft;
                    rightIndex = newRight;
                    invalidate();
                    if (rangeChangeListener != null) {
                        rangeChangeListener.onRangeChange(this, leftIndex, rightIndex);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return true;
        }
    }

    public interface OnRangeChangeListener {
        void onRangeChange(RangeSlider view, int leftPinIndex, int rightPinIndex);
    }
}
