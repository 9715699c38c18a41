/*
 * TextView that can outline its text. When stroke is on, onDraw paints the text once as an outline
 * in strokeColor, then restores the fill style and original colors and paints it again on top.
 * Stroke settings come from XML attributes through initView, so the one-argument constructor
 * leaves stroke off.
 */
package com.welvetor.compose;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 개별 TextView에 대한 Stroke 처리를 위한 custom TextView
 * 
 */
public class CustomTextView extends TextView {
	public boolean stroke = false;
	public float strokeWidth = 0.0f;
	public int strokeColor;

	public CustomTextView(Context context) {
		super(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		// The stroke color is white by default.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
		stroke = typedArray.getBoolean(R.styleable.CustomTextView_stroke, false);
		// The width is passed straight to Paint, so it is in pixels and not scaled by density.
		strokeWidth = typedArray.getFloat(R.styleable.CustomTextView_strokeWidth, 0);
		strokeColor = typedArray.getColor(R.styleable.CustomTextView_strokeColor, Color.WHITE);
		typedArray.recycle();
	}

	/**
	 * @see android.widget.TextView#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (stroke) {
			ColorStateList states = getTextColors();
			getPaint().setStyle(Paint.Style.STROKE);
			getPaint().setStrokeWidth(strokeWidth);
			// The outline pass must come first so the normal fill drawn at the end covers the
			// inner half of the stroke.
			setTextColor(strokeColor);
			super.onDraw(canvas);

			getPaint().setStyle(Paint.Style.FILL);
			// Restoring the saved ColorStateList keeps state colors such as pressed or disabled
			// for the fill pass.
			setTextColor(states);
		}

		super.onDraw(canvas);
	}
}
