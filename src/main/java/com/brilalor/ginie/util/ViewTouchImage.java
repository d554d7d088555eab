/*
 * Keeps one Matrix that every move adds to, then applies to the image. One finger translates the
 * image by the distance moved since the last event, and two fingers scale it by the change in
 * their distance, around their midpoint. The last position and last span are stored between
 * events, so each event adds only its own step.
 */
package com.brilalor.ginie.util;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image view whose picture is moved by dragging one finger and zoomed by pinching two.
 */
public class ViewTouchImage extends ImageView {
	private final Matrix mMatrix = new Matrix();
	private float mLastX, mLastY;
	private float mLastSpan;

	public ViewTouchImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mLastSpan = span(event);
			break;
		case MotionEvent.ACTION_MOVE:
			// The scale factor is the new span over the last one: fingers going from 100 to 150 px
			// apart zoom the image by 1.5. A zero span is skipped so that the division never runs
			// with zero.
			if (event.getPointerCount() > 1) {
				float span = span(event);
				if (mLastSpan > 0 && span > 0) {
					mMatrix.postScale(span / mLastSpan, span / mLastSpan,
							(event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				}
				mLastSpan = span;
			} else {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				mLastX = event.getX();
				mLastY = event.getY();
			}
			setImageMatrix(mMatrix);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// A finger left down continues the drag from where it is.
			int keep = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(keep);
			mLastY = event.getY(keep);
			break;
		}
		// Returning true keeps the rest of the gesture's events coming to this view.
		return true;
	}

	private static float span(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}
}
