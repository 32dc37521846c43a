/*
 * A LinearLayout that forwards each size change to one optional listener.
 */
package imsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of the chat view's layout. It reports every size change, from which the chat view learns
 * the soft keyboard's height.
 */
public class IMResizeLayout extends LinearLayout {

	public interface OnResizeListener {
		void OnResize(int w, int h, int oldw, int oldh);
	}

	private OnResizeListener mOnResizeListener;

	public IMResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener listener) {
		mOnResizeListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The superclass runs first. On the first layout Android passes 0 as the old size, and a
		// later height change from 1200 to 700 shows a 500-pixel shrink.
		super.onSizeChanged(w, h, oldw, oldh);
		if (mOnResizeListener != null) {
			mOnResizeListener.OnResize(w, h, oldw, oldh);
		}
	}
}
