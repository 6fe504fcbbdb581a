package com.calrivik.tejoplus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The news row's text view. On Jelly Bean measuring some spanned text throws
 * IndexOutOfBoundsException; the text is then measured again as plain text.
 */
public class JellyBeanSpanFixTextView extends TextView {

	public JellyBeanSpanFixTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (IndexOutOfBoundsException e) {
			setText(getText().toString());
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
