/*
 * Draws a count badge: a red rounded rectangle whose corner radius is half its height, with the
 * text centred across it and its baseline placed from the font's bottom metric. Under an AT_MOST
 * spec, onMeasure sizes the badge from the text: its measured width plus 10 px, and the font's
 * top-to-bottom span. Otherwise it takes the spec size. Either way the width is raised to at least
 * the height. Text size, colour and text come from the standard android attributes, and setText
 * re-measures and redraws.
 */
package com.pelrelio.widget.count;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.nordaren.utils.HexCodec;

/**
 * Red pill-shaped badge with its text centred in it. Every constructor ends in the three-argument
 * one, which creates textPaint and reads text; measuring and drawing both rely on them.
 */
public class AlarmCountIv extends View {
	private String text;
	private float textSize;
	private int textColor;
	private Paint backgroundPaint = new Paint();
	
	private TextPaint textPaint; 
	/**
	 * requestLayout is needed because the AT_MOST width depends on the text. Call this on the UI
	 * thread: requestLayout, unlike postInvalidate, throws off it.
	 */
	public void setText(String number) {
		this.text = number;
		
		requestLayout();
		postInvalidate();
	}
	public AlarmCountIv(Context context) {
		this(context, null);
	}
	public AlarmCountIv(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public AlarmCountIv(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The indices 0, 1 and 2 used below follow the order of this attribute array: textSize,
		// textColor, text.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textSize, android.R.attr.textColor, android.R.attr.text });
		text = a.hasValue(2) ? a.getString(2) : "";
		// Falls back to 12 dip, passed through HexCodec.dipToPx, when the layout gives no
		// textSize.
		textSize = a.getDimensionPixelSize(0, HexCodec.dipToPx(context, 12.0F));
		textColor = a.getColor(1, Color.WHITE);
		a.recycle();
		
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(textSize);
		textPaint.setColor(textColor);
		textPaint.setStyle(Paint.Style.STROKE);
		// Centre alignment makes the x given to drawText the middle of the text, which is why
		// onDraw passes width / 2.
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = this.getMeasuredWidth();
		int height = this.getMeasuredHeight();
		
		canvas.save();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(Color.RED);
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		
		RectF f = new RectF(0, 0, width, height);
		// A radius of half the height turns the short ends into semicircles, and when onMeasure
		// has made width equal height the badge is a circle.
		canvas.drawRoundRect(f, height / 2.0F, height / 2.0F, backgroundPaint);
		canvas.restore();
		
		canvas.save();
		
		// Puts the lowest descent on the bottom edge. With an AT_MOST height of bottom - top, for
		// example top -14 and bottom 4 giving 18, the baseline is 14 and the ascent reaches the
		// top edge.
		float baseline = height - metrics.bottom;
		canvas.drawText(text, width / 2.0F, baseline, textPaint);
		
		canvas.restore();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int width;
		int height;
		
		if (widthMode == MeasureSpec.AT_MOST) {
			float Inticonwidth = textPaint.measureText(text);
			// Text width is truncated and 10 px is added: a measured width of 15.6 gives 25. The
			// spec's size is not consulted here.
			width = (int) Inticonwidth + 10;
		} else {
			width = widthSize;
		}
		
		if(heightMode == MeasureSpec.AT_MOST) {
			Paint.FontMetrics metrics = textPaint.getFontMetrics();
			float span = metrics.bottom - metrics.top;
			height = (int)span;
		} else {
			height = heightSize;
		}
		
		// Keeps the badge at least as wide as it is tall. A width of 17 with a height of 19
		// becomes 19, so a single digit sits in a circle.
		width  =  width < height ? height : width; 
		
		setMeasuredDimension(width, height);
	}
	
}
