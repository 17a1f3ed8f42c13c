/*
 * Draws 26 stacks of short horizontal strokes, one stack per entry of levels, each with as many
 * segments as its level and built up from the bottom edge. onLayout derives the stroke width, bar
 * width, gap and segment height from the view's size, and onDraw places each stack from those
 * values.
 */
package com.th.ringtone.maker.audiorecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.th.ringtone.maker.R;

public class VisualizerView
  extends View
{
  private int barWidth = 0;
  private int segmentHeight = 0;
  private int segments = 0;
  private float spacing = 0.0F;
  private float strokeWidth = 0.0F;
  /**
   * One byte per stack; negative values are drawn as 0 segments.
   */
  protected byte[] levels = new byte[26];
  boolean enabled = true;
  protected Paint paint = null;
  
  public VisualizerView(Context context)
  {
    this(context, null, 0);
  }
  
  public VisualizerView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public VisualizerView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs);
    initPaint();
  }
  
  private void initPaint()
  {
    this.segments = 9;
    this.paint = new Paint();
    this.paint.setAntiAlias(true);
    this.paint.setColor(getResources().getColor(R.color.visualizer_bar));
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    super.onLayout(changed, l, t, r, b);
    float width = r - l;
    float height = b - t;
    // Example for a 480 by 160 view: stroke 6, spacing 14, barWidth (480 - 364) / 27 = 4 after
    // truncation, and segmentHeight 160 / 15 = 10.
    this.strokeWidth = (height / 160.0F * 6.0F);
    this.spacing = (width / 480.0F * 14.0F);
    this.barWidth = ((int)((width - this.spacing * 26.0F) / 27.0F));
    this.segmentHeight = ((int)(height / 15.0F));
    this.paint.setStrokeWidth(this.strokeWidth);
  }
  
  protected void drawBar(Canvas canvas, float startX, byte level)
  {
    byte segment = 0;
    if (level < 0) {
      level = 0;
    }
    for (; segment < level; segment++)
    {
      // Segment k sits at height - segmentHeight * (k + 1); with height 160 and segmentHeight 10,
      // segments 0 and 1 are at y 150 and 140.
      float y = getHeight() - this.segmentHeight * segment - this.segmentHeight;
      canvas.drawLine(startX, y, startX + this.spacing, y, this.paint);
    }
  }
  
  @Override
  public void onDraw(Canvas canvas)
  {
    int barIndex = 0;
    while (barIndex < 26)
    {
      // Stack i starts at strokeWidth / 2 + barWidth + i * (barWidth + spacing), which is 7 + 18i
      // for the 480 by 160 example.
      drawBar(canvas, this.strokeWidth / 2.0F + this.barWidth + barIndex * (this.barWidth + this.spacing), this.levels[barIndex]);
      barIndex += 1;
    }
  }
}
