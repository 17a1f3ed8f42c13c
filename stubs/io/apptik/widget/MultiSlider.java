/*
 * Stand-in for the io.apptik MultiSlider library (io.apptik.widget.MultiSlider), which is not
 * available from any registry here. Written from the app's own calls in EditSimpleActivity, not
 * from the library's source, so it offers only what the app uses.
 */
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal slider with three ordered thumbs, each valued from 0 to max. A thumb can never pass
 * the nearest visible thumbs beside it (hidden thumbs block nothing). Every thumb owns the range
 * segment that ends at it; the track drawable shows behind all segments.
 */
public class MultiSlider extends View {

    private static final int THUMB_COUNT = 3;
    private static final int DEFAULT_HEIGHT_DP = 32;

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    /** The int passed to both calls is the index of the touched thumb. */
    public interface OnTrackingChangeListener {
        void onStartTrackingTouch(MultiSlider multiSlider, Thumb thumb, int thumbIndex);

        void onStopTrackingTouch(MultiSlider multiSlider, Thumb thumb, int thumbIndex);
    }

    /** One thumb: its value, its image, and the drawable of the segment ending at it. */
    public class Thumb {
        private int value;
        private boolean invisible;
        private Drawable thumbDrawable;
        private Drawable rangeDrawable;
        /** Distance from the image's left edge to the thumb position; -1 means half the width. */
        private int thumbOffset = -1;

        /**
         * Sets the value, clamped to [0, max] and to the nearest visible thumb on each side; a
         * hidden thumb is in nobody's way.
         */
        public void setValue(int newValue) {
            int index = thumbs.indexOf(this);
            int low = 0;
            int high = max;
            for (int i = index - 1; i >= 0; i--) {
                if (!thumbs.get(i).invisible) {
                    low = thumbs.get(i).value;
                    break;
                }
            }
            for (int i = index + 1; i < thumbs.size(); i++) {
                if (!thumbs.get(i).invisible) {
                    high = thumbs.get(i).value;
                    break;
                }
            }
            int clamped = Math.max(low, Math.min(high, newValue));
            if (clamped == value) {
                return;
            }
            value = clamped;
            if (valueListener != null) {
                valueListener.onValueChanged(MultiSlider.this, this, index, value);
            }
            invalidate();
        }

        public int getValue() {
            return value;
        }

        public void setInvisibleThumb(boolean invisibleThumb) {
            invisible = invisibleThumb;
            invalidate();
        }

        public void setThumb(Drawable drawable) {
            thumbDrawable = drawable;
            requestLayout();
            invalidate();
        }

        public void setRange(Drawable drawable) {
            rangeDrawable = drawable;
            invalidate();
        }

        public void setThumbOffset(int offset) {
            thumbOffset = offset;
            invalidate();
        }
    }

    private final List<Thumb> thumbs = new ArrayList<>();
    private int max = 100;
    private Drawable trackDrawable;
    private OnThumbValueChangeListener valueListener;
    private OnTrackingChangeListener trackingListener;
    private Thumb draggedThumb;

    public MultiSlider(Context context) {
        this(context, null);
    }

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Always three here; the library's thumb count is settable and defaults to two.
        for (int i = 0; i < THUMB_COUNT; i++) {
            thumbs.add(new Thumb());
        }
    }

    /** Sets the largest value; thumbs above it are lowered to it without notifying. */
    public void setMax(int newMax) {
        max = Math.max(0, newMax);
        for (Thumb thumb : thumbs) {
            thumb.value = Math.min(thumb.value, max);
        }
        invalidate();
    }

    public Thumb getThumb(int index) {
        return thumbs.get(index);
    }

    public void setTrackDrawable(Drawable drawable) {
        trackDrawable = drawable;
        invalidate();
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        valueListener = listener;
    }

    public void setOnTrackingChangeListener(OnTrackingChangeListener listener) {
        trackingListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int thumbHeight = 0;
        for (Thumb thumb : thumbs) {
            if (thumb.thumbDrawable != null) {
                thumbHeight = Math.max(thumbHeight, thumb.thumbDrawable.getIntrinsicHeight());
            }
        }
        if (thumbHeight <= 0) {
            thumbHeight = Math.round(DEFAULT_HEIGHT_DP * getResources().getDisplayMetrics().density);
        }
        int height = thumbHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        if (trackDrawable != null) {
            trackDrawable.setBounds(left, top, right, bottom);
            trackDrawable.draw(canvas);
        }
        int segmentStart = left;
        for (Thumb thumb : thumbs) {
            int x = positionOf(thumb.value);
            if (thumb.rangeDrawable != null) {
                thumb.rangeDrawable.setBounds(segmentStart, top, x, bottom);
                thumb.rangeDrawable.draw(canvas);
            }
            segmentStart = x;
        }
        for (Thumb thumb : thumbs) {
            Drawable drawable = thumb.thumbDrawable;
            if (thumb.invisible || drawable == null) {
                continue;
            }
            int width = Math.max(0, drawable.getIntrinsicWidth());
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : bottom - top;
            int offset = thumb.thumbOffset >= 0 ? thumb.thumbOffset : width / 2;
            int thumbLeft = positionOf(thumb.value) - offset;
            int thumbTop = top + (bottom - top - height) / 2;
            drawable.setBounds(thumbLeft, thumbTop, thumbLeft + width, thumbTop + height);
            drawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedThumb = nearestVisibleThumb(event.getX());
                if (draggedThumb != null && trackingListener != null) {
                    trackingListener.onStartTrackingTouch(this, draggedThumb, thumbs.indexOf(draggedThumb));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggedThumb != null) {
                    draggedThumb.setValue(valueAt(event.getX()));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggedThumb != null && trackingListener != null) {
                    trackingListener.onStopTrackingTouch(this, draggedThumb, thumbs.indexOf(draggedThumb));
                }
                draggedThumb = null;
                break;
            default:
                break;
        }
        return true;
    }

    /** Nearest visible thumb; on a tie the touch side decides, so stacked thumbs can separate. */
    private Thumb nearestVisibleThumb(float x) {
        Thumb nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        for (Thumb thumb : thumbs) {
            if (thumb.invisible) {
                continue;
            }
            float position = positionOf(thumb.value);
            float distance = Math.abs(x - position);
            if (distance < nearestDistance || (distance == nearestDistance && x > position)) {
                nearest = thumb;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private int trackWidth() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    private int positionOf(int value) {
        return getPaddingLeft() + (max == 0 ? 0 : (int) ((long) value * trackWidth() / max));
    }

    private int valueAt(float x) {
        int width = trackWidth();
        if (width == 0) {
            return 0;
        }
        return Math.round((x - getPaddingLeft()) * max / width);
    }
}
