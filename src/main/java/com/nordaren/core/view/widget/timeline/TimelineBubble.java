/*
 * Draws a filled rounded label with a small downward triangle whose tip sits at a given point. The
 * constructor fixes white, centred 13sp text and the fill colour. setText stores the label, layout
 * computes the box, arrow path and text baseline, and draw paints them, so layout must run on
 * non-empty text before draw.
 */
package com.nordaren.core.view.widget.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

class TimelineBubble {
  private int color;
  private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  private Paint fillPaint;
  private Path path;
  private RectF rect;
  private String text;
  private int textX;
  private int textY;
  private Context context;

  public TimelineBubble(Context context, int color) {
    textPaint.setColor(Color.WHITE);
    textPaint.setStyle(Paint.Style.FILL);
    this.context = context;

    float textSizeSp = 13.0f;
    textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
        context.getResources().getDisplayMetrics()));
    textPaint.setTextAlign(Paint.Align.CENTER);

    this.color = color;
    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setColor(color);
    fillPaint.setStyle(Paint.Style.FILL);
  }

  public void setColor(int color) {
    this.color = color;
    fillPaint.setColor(color);
  }

  /**
   * xPercent is the share of the width left of centerX; the arrow tip lands at lineY plus
   * bubbleHeight times yPercent.
   */
  public void layout(int centerX, int lineY, float xPercent, float yPercent, int minWidth, int bubbleHeight) {
    if (TextUtils.isEmpty(text)) {
      return;
    }

    int textWidth = (int) textPaint.measureText(text);
    Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
    int textHeight = (int) (fontMetrics.bottom - fontMetrics.top);

    // With minWidth 100, text 60 wide gives 100 and text 120 wide gives 130 (10 pixels of
    // padding).
    if (textWidth > minWidth - 10) {
      textWidth += 10;
    } else {
      textWidth = minWidth;
    }

    int bubbleWidth = textWidth;

    // For bubbleHeight 40 the arrow is 10 wide and 8 high, the cast dropping 8.66.
    int arrowWidth = (int) (bubbleHeight / 4.0f);
    int arrowHeight = (int) (arrowWidth * 0.866f); // 等边三角形高度 = 边长*sqrt(3)/2

    int left = centerX - (int) (bubbleWidth * xPercent);
    int top = lineY - (bubbleHeight - (int) (bubbleHeight * yPercent));
    int right = centerX + (bubbleWidth - (int) (bubbleWidth * xPercent));
    // The box stops arrowHeight above the tip so the triangle fills the gap.
    int bottom = lineY + (int) (bubbleHeight * yPercent) - arrowHeight;

    rect = new RectF(left, top, right, bottom);

    path = new Path();
    // 绘制箭头
    path.moveTo((int) ((bubbleWidth - 1.2 * arrowWidth) / 2.0) + left, bottom); // 左下
    path.lineTo(left + bubbleWidth / 2.0f, top + bubbleHeight); // 底端顶点
    path.lineTo((int) ((bubbleWidth + 1.2 * arrowWidth) / 2.0) + left, bottom); // 右下
    path.close();

    textX = left + (int) (bubbleWidth / 2.0f);

    // Centres the text box on the rect's midpoint, lifted by the font's bottom extent to get a
    // baseline.
    textY = bottom - (int) ((bottom - top) / 2.0f) + (int) (textHeight / 2.0f) - (int) fontMetrics.bottom;
  }

  public void draw(Canvas canvas) {
    canvas.drawRoundRect(rect, 8, 8, fillPaint);
    canvas.drawPath(path, fillPaint);
    canvas.drawText(text, textX, textY, textPaint);
  }

  public void setText(String text) {
    this.text = text;
  }

}
