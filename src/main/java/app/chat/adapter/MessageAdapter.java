/*
 * Base list adapter for chat messages. It holds the row view ids, display flags and callbacks that
 * subclasses read while binding rows, plus the audio playback state that click listeners update.
 * The constructor sets shared static image bounds from the screen width when given an Activity,
 * and computeScale fits bitmaps within those bounds.
 */
package app.chat.adapter;

import app.chat.view.ChatView;
import app.common.core.GifEmotionUtils;
import app.debug.ErrorReporter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class MessageAdapter extends BaseAdapter
{
	protected Context context;
	protected LayoutInflater inflater;
	protected GifEmotionUtils gifEmotionUtils;
	protected ChatView.TouchHelper itemCallback;
	protected boolean showHeader;
	protected boolean showAvatar;
	protected int cornerRadius;

	/**
	 * The animation and position of the row whose audio is playing; a position of -1 means none.
	 */
	protected AnimationDrawable playingAnimation;
	protected int playingPosition = -1;
	/**
	 * Static, so every adapter shares these bounds and each adapter built with an Activity
	 * overwrites them.
	 */
	protected static int imageMaxWidth = 200;
	protected static int imageMaxHeight = 200;

	protected ArrayList<Integer> viewIds;
	protected Handler handler = new Handler();
	/**
	 * Maps a message id to the row position of a photo that is still waiting for its bitmap.
	 */
	public HashMap idToPosition;

	private View.OnClickListener clickListener;

	public MessageAdapter(
		Context context,
		GifEmotionUtils gifEmotionUtils,

		ArrayList viewIds,

		boolean showHeader,
		boolean showAvatar,
		int cornerRadius,
		ChatView.TouchHelper itemCallback
	)
	{
		// A null context is reported, and the constructor then sets none of its fields.
		if (context == null)
		{
			ErrorReporter.report();
			return;
		}

		if (context instanceof Activity)
		{
			WindowManager wm = ((Activity) context).getWindowManager();
			// The point starts at the current bounds and keeps them if readDisplaySize cannot read
			// the size. A 720-pixel-wide screen gives bounds of 360.
			Point size = new Point(imageMaxWidth, imageMaxHeight);
			MessageAdapter.readDisplaySize(wm.getDefaultDisplay(), size);
			// both bounds are half the screen width, capped at 500
			imageMaxWidth = size.x / 2;
			imageMaxWidth = imageMaxWidth > 500 ? 500 : imageMaxWidth;

			imageMaxHeight = size.x / 2;
			imageMaxHeight = imageMaxHeight > 500 ? 500 : imageMaxHeight;

		}
		this.context = context;
		this.inflater = LayoutInflater.from(context);

		this.gifEmotionUtils = gifEmotionUtils;

		this.showHeader = showHeader;
		this.showAvatar = showAvatar;
		this.cornerRadius = cornerRadius;

		this.viewIds = viewIds;
		this.itemCallback = itemCallback;

		this.idToPosition = new HashMap();
	}

	public final void setShowHeader(boolean showHeader)
	{
		this.showHeader = showHeader;
	}

	public final void setShowAvatar(boolean showAvatar)
	{
		this.showAvatar = showAvatar;
	}

	public final void setCornerRadius(int cornerRadius)
	{
		this.cornerRadius = cornerRadius;
	}

	private View.OnClickListener getClickListener()
	{
		return clickListener;
	}

	public final void setClickListener(View.OnClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	public static void reset()
	{
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Returns the smaller of the two axis ratios, where each ratio is 1 when that side already
	 * fits or its bound is not positive, so images are never enlarged. For 1000 by 500 inside 200
	 * by 200, the ratios 0.2 and 0.4 give 0.2.
	 */
	protected static float computeScale(int width, int height)
	{
		int maxWidth = MessageAdapter.imageMaxWidth;
		int maxHeight = MessageAdapter.imageMaxHeight;
		float widthScale = 1;
		float heightScale = 1;
		if (maxWidth > 0 && width > maxWidth)
		{
			widthScale = (float) maxWidth / (float) width;
		}

		if (maxHeight > 0 && height > maxHeight)
		{
			heightScale = (float) maxHeight / (float) height;
		}

		return Math.min(heightScale, widthScale);
	}

	/**
	 * Calls Display.getSize through reflection. If that method is missing it falls back to
	 * getWidth and getHeight; on any other caught exception it prints the trace and leaves point
	 * unchanged.
	 */
	private static void readDisplaySize(Display display, Point point)
	{
		try
		{
			Class pointClass = Class.forName("android.graphics.Point");
			Method getSize = Display.class.getMethod("getSize", pointClass);
			getSize.invoke(display, point);
			return;
		}
		catch (NoSuchMethodException e)
		{
			point.x = display.getWidth();
			point.y = display.getHeight();
			return;
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
			return;
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			return;
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			return;
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Passes only ACTION_DOWN to itemCallback, when one is set, and returns false so the view's
	 * own click handling still runs.
	 */
	protected View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public final boolean onTouch(View v, MotionEvent evt)
		{
			if (evt.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (MessageAdapter.this.itemCallback != null)
				{
					MessageAdapter.this.itemCallback.handleTouchDown(v);
				}
			}

			return false;
		}
	};
}
