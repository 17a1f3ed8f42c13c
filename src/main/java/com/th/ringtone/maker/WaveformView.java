/*
 * Draws a sound file's per-frame gains as vertical lines, one per screen pixel column, and owns
 * the mapping between waveform pixels, frames and time at seven zoom steps. The listener, set with
 * setListener, receives raw touch x positions and fling velocities, and decides the selection,
 * offset and playhead that come back through setParameters and setPlayback. Zooming rescales those
 * pixel values so they keep pointing at the same audio. A sound file must be set before calling
 * getMaxPos or any time conversion, since they read it directly.
 */
package com.th.ringtone.maker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import unnamed.AudioExtensions;

/**
 * Draws the frame gains of a sound file at a zoom level (pixels per frame), with the selection
 * coloured by the edit mode (0 keep: the selection is kept; 1 remove: the rest is kept) and the
 * playhead. Touches and flings go to the listener; positions are waveform pixels at the current
 * zoom, and the conversions to seconds, milliseconds and frames are here.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void onWaveformTouchStart(float x);

        void onWaveformTouchMove(float x);

        void onWaveformTouchEnd();

        void onWaveformFling(float velocityX);

        void onWaveformDraw();
    }

    /**
     * Pixels per frame for each zoom level, with each step doubling the previous one.
     */
    private static final double[] ZOOM = {0.125, 0.25, 0.5, 1, 2, 4, 8};
    /**
     * Index 3 is one pixel per frame.
     */
    private static final int DEFAULT_ZOOM = 3;

    private final Paint keptPaint = new Paint();
    private final Paint droppedPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final GestureDetector gestureDetector;

    private WaveformListener listener;
    private AudioExtensions soundFile;
    private double[] heights;
    private int zoomLevel = DEFAULT_ZOOM;
    /**
     * Selection bounds and scroll offset are waveform pixels at the current zoom, not frames.
     */
    private int selectionStart;
    private int selectionEnd;
    private int offset;
    /**
     * A negative value hides the playhead.
     */
    private int playbackPos = -1;
    private int colorMask;
    private float density = 1;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        keptPaint.setColor(0xff29b6f6);
        droppedPaint.setColor(0xff546e7a);
        borderPaint.setColor(0xffffffff);
        playbackPaint.setColor(0xffffeb3b);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The listener is used without a check, so setListener must come before the first
                // touch.
                listener.onWaveformFling(velocityX);
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A fling goes only to onWaveformFling, so that gesture's UP never reaches
        // onWaveformTouchEnd.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onWaveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onWaveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onWaveformTouchEnd();
                break;
        }
        return true;
    }

    /** Takes the sound file's gains as heights relative to the loudest frame. */
    public void setSoundFile(AudioExtensions soundFile) {
        this.soundFile = soundFile;
        int[] gains = soundFile.getFrameGains();
        int count = soundFile.getFrameCount();
        // Starting at 1 keeps an all-silent file from dividing by zero, and its heights are then
        // all 0.
        int max = 1;
        for (int i = 0; i < count; i++) {
            max = Math.max(max, gains[i]);
        }
        heights = new double[count];
        for (int i = 0; i < count; i++) {
            heights[i] = (double) gains[i] / max;
        }
        // The zoom resets, but the selection and offset stay as they were; the caller sets them
        // through setParameters.
        zoomLevel = DEFAULT_ZOOM;
        invalidate();
    }

    public boolean isInitialized() {
        return soundFile != null;
    }

    public void clear() {
        soundFile = null;
        heights = null;
        invalidate();
    }

    public void updateDensity(float density) {
        this.density = density;
        borderPaint.setStrokeWidth(density);
        playbackPaint.setStrokeWidth(2 * density);
        invalidate();
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Unlike zoomIn and zoomOut, this leaves the selection and offset unscaled, and the level must
     * be 0 to 6.
     */
    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
        invalidate();
    }

    public boolean canZoomIn() {
        return zoomLevel < ZOOM.length - 1;
    }

    public boolean canZoomOut() {
        return zoomLevel > 0;
    }

    public void zoomIn() {
        if (canZoomIn()) {
            zoom(zoomLevel + 1);
        }
    }

    public void zoomOut() {
        if (canZoomOut()) {
            zoom(zoomLevel - 1);
        }
    }

    /** Rescales the selection and keeps the pixel in the middle of the view in the middle. */
    private void zoom(int level) {
        // For example, going from level 3 to 4 gives a factor of 2, and from 3 to 2 gives 0.5.
        double factor = ZOOM[level] / ZOOM[zoomLevel];
        int half = getMeasuredWidth() / 2;
        zoomLevel = level;
        selectionStart = (int) (selectionStart * factor);
        selectionEnd = (int) (selectionEnd * factor);
        // The middle pixel is scaled and then re-centred. With offset 100, width 400 and factor 2,
        // the middle pixel 300 becomes 600, so the offset becomes 400. Zooming out near the start
        // clamps the offset at 0.
        offset = Math.max(0, (int) ((offset + half) * factor) - half);
        invalidate();
    }

    /** The width of the whole file in pixels at the current zoom. */
    public int getMaxPos() {
        // For example, 1000 frames at level 0 (0.125) give 125 pixels.
        return (int) (soundFile.getFrameCount() * ZOOM[zoomLevel]);
    }

    public int getStart() {
        return selectionStart;
    }

    public int getEnd() {
        return selectionEnd;
    }

    public int getOffset() {
        return offset;
    }

    public void setParameters(int start, int end, int offset) {
        selectionStart = start;
        selectionEnd = end;
        this.offset = offset;
    }

    /** The playhead's pixel, -1 for none. */
    public void setPlayback(int pos) {
        // This does not invalidate, so the playhead moves on the next redraw.
        playbackPos = pos;
    }

    public void setColorMask(int editMode) {
        colorMask = editMode;
        invalidate();
    }

    private double framesPerSecond() {
        // For example, 44100 Hz with 1152 samples per frame gives about 38.28 frames per second.
        return (double) soundFile.getSampleRate() / soundFile.getSamplesPerFrame();
    }

    public int secondsToFrames(double seconds) {
        return (int) (seconds * framesPerSecond() + 0.5);
    }

    public int secondsToPixels(double seconds) {
        // Adding 0.5 before truncating rounds non-negative values. At 38.28 frames per second and
        // zoom 1, 2 s gives 76.56, which becomes 77 px.
        return (int) (seconds * framesPerSecond() * ZOOM[zoomLevel] + 0.5);
    }

    public double pixelsToSeconds(int pixels) {
        return pixels / (framesPerSecond() * ZOOM[zoomLevel]);
    }

    public int millisecsToPixels(int msecs) {
        return (int) (msecs * framesPerSecond() * ZOOM[zoomLevel] / 1000.0 + 0.5);
    }

    public int pixelsToMillisecs(int pixels) {
        return (int) (pixels * 1000.0 / (framesPerSecond() * ZOOM[zoomLevel]) + 0.5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (heights != null) {
            int width = getMeasuredWidth();
            int center = getMeasuredHeight() / 2;
            int maxPos = getMaxPos();
            for (int x = 0; x < width && x + offset < maxPos; x++) {
                int pos = x + offset;
                boolean selected = pos >= selectionStart && pos < selectionEnd;
                // Several pixels share one frame when zoomed in. The index is clamped to the last
                // frame, and the height is scaled to half the view less density, so peaks stay off
                // the edges.
                float h = (float) (heights[Math.min((int) (pos / ZOOM[zoomLevel]), heights.length - 1)] * (center - density));
                // In keep mode (0), selected columns use the kept colour. In any other mode, the
                // unselected columns do.
                canvas.drawLine(x, center - h, x, center + h + 1, selected == (colorMask == 0) ? keptPaint : droppedPaint);
            }
            canvas.drawLine(selectionStart - offset, 0, selectionStart - offset, 2 * center, borderPaint);
            canvas.drawLine(selectionEnd - offset, 0, selectionEnd - offset, 2 * center, borderPaint);
            if (playbackPos >= 0) {
                canvas.drawLine(playbackPos - offset, 0, playbackPos - offset, 2 * center, playbackPaint);
            }
        }
        if (listener != null) {
            // Runs after every draw, even with no sound file, so the listener can react to each
            // frame.
            listener.onWaveformDraw();
        }
    }
}
