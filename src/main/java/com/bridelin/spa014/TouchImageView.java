/*
 * Zooms the picture by pinch and pans it by one-finger drag while zoomed, keeping its own matrix
 * and a scale field that together describe the shown transform. At 1x the view keeps the scale
 * type set in XML. The first zoom copies the fitted image matrix and switches to MATRIX, and
 * returning to 1x restores the saved type, which drops any pan. The moved flag is cleared on each
 * press, so a tap becomes a click only when no zoom or pan happened.
 */
package com.bridelin.spa014;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that pinch-zooms between 1x and MAX_SCALE and, while zoomed, pans by drag. A tap
 * still performs its click.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 3f;

	private Matrix matrix = new Matrix();
	private float scale = 1f;
	private float lastX, lastY;
	private boolean moved;
	private ScaleType fitType;
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fitType = getScaleType();
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamped to [1, MAX_SCALE]: at scale 2 with factor 2 the result is 3, and
				// postScale below then applies the ratio 3/2 = 1.5 about the fingers' focus.
				float nuova = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				if (scale == 1f) {
					// start from the fitted picture
					matrix.set(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
				}
				matrix.postScale(nuova / scale, nuova / scale, detector.getFocusX(), detector.getFocusY());
				scale = nuova;
				if (scale == 1f) {
					setScaleType(fitType);
				} else {
					setImageMatrix(matrix);
				}
				moved = true;
				return true;
			}
		});
	}

	public boolean isNotZoomed() {
		return scale == 1f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			moved = false;
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && !isNotZoomed()) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				setImageMatrix(matrix);
				moved = true;
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// the finger left on the screen pans from where it is
			int rimasto = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(rimasto);
			lastY = event.getY(rimasto);
			break;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				performClick();
			}
			break;
		}
		return true;
	}
}
