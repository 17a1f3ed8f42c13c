/*
 * Turns touch, focus, D-pad and draw events on a focusable marker image into calls on a
 * MarkerListener. Touches pass the raw screen x coordinate, and left and right keys pass a step
 * size. That step grows while a key repeats and starts over after any key-up.
 */
package com.th.ringtone.maker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A focusable marker image that reports the user's touch, focus, key and draw
 * events to a listener.
 */
public class MarkerView extends ImageView {
    /**
     * Counts key-down events since the last key-up, auto-repeats included.
     */
    private int    keyRepeatCount;
    private MarkerListener mListener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context,attrs);
        setFocusable(true);
        keyRepeatCount = 0;
        mListener = null;
    }

    /**
     * Sets the listener notified when the user interacts with this view.
     * @param listener
     */
    public void setListener(MarkerListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            requestFocus();
            // getRawX is in screen coordinates, so the x the listener receives does not depend on
            // where this view sits.
            mListener.onMarkerPress(this, event.getRawX());
            break;
        case MotionEvent.ACTION_MOVE:
            mListener.onMarkerMove(this, event.getRawX());
            break;
        case MotionEvent.ACTION_UP:
            mListener.onMarkerRelease(this);
        default:
            break;
        }
        // Returns true for every action so the view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (gainFocus) {
            if (mListener != null) mListener.onMarkerFocus(this);
        }
        super.onFocusChanged(gainFocus,direction,previouslyFocusedRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mListener != null)
            mListener.onMarkerDraw();
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event) {
        keyRepeatCount += 1;
        // step grows with the number of repeated key presses
        int delta = (int) Math.sqrt((keyRepeatCount) / 2 + 1);
        // Without a listener, or for any other key, the event falls through to ImageView.
        if (mListener != null) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mListener.onKeyStepLeft(this, delta);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mListener.onKeyStepRight(this, delta);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                mListener.onCenterKey(this);
                return true;
            }
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public boolean onKeyUp(int keyCode,KeyEvent event) {
        // Any key-up resets the count, so the next press starts again at step 1.
        keyRepeatCount = 0;
        if (mListener != null)
            mListener.onKeyReleased();
        return super.onKeyUp(keyCode,event);
    }

    /**
     * Receives the marker's touch, focus, key and draw events.
     */
    public interface MarkerListener {
        public void onMarkerPress(  MarkerView view, float x);
        public void onMarkerMove(   MarkerView view, float x);
        public void onMarkerRelease(MarkerView view);
        public void onMarkerFocus(  MarkerView view);
        public void onKeyStepLeft(  MarkerView view, int step);
        public void onKeyStepRight( MarkerView view, int step);
        public void onKeyReleased();
        public void onMarkerDraw();
        public void onCenterKey(MarkerView view);
    }
}
