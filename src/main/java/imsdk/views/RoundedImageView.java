/*
 * Clips its canvas to a rounded rectangle the size of the view before ImageView draws. It reuses
 * one path and one rectangle on every draw.
 */
package imsdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn with rounded corners; a corner radius of 0 draws it square.
 */
public class RoundedImageView extends ImageView {
	private int mCornerRadius = 0;
	private final Path mClipPath = new Path();
	private final RectF mBounds = new RectF();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The radius in pixels. */
	public void setCornerRadius(int cornerRadius) {
		mCornerRadius = cornerRadius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A radius of 0 or less skips clipping entirely.
		if (mCornerRadius > 0) {
			// The bounds span the whole view, padding included. A 100 by 100 view with radius 8
			// gets an 8-pixel quarter circle at each corner.
			mBounds.set(0, 0, getWidth(), getHeight());
			mClipPath.reset();
			mClipPath.addRoundRect(mBounds, mCornerRadius, mCornerRadius, Path.Direction.CW);
			// The clip is set before super.onDraw, so the image itself is cut to the shape.
			canvas.clipPath(mClipPath);
		}
		super.onDraw(canvas);
	}
}
