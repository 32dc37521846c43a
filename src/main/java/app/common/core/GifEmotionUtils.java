/*
 * One instance serves many TextViews. show() finds the keys with KEY_PATTERN, maps each one
 * through EmotionMap, and sets an ImageSpan sized to the line height. Animated drawables are
 * registered per TextView in mAnimations. A single Runnable, posted on the most recent handler,
 * advances one shared frame counter every 200 ms for every registered view, and re-posts itself
 * while any view remains. stopAnimations and release clear the registry and the pending callback.
 */
package app.common.core;

import app.common.util.EmotionMap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders the emotion keys in a text as images in a TextView: classic keys ("[smile]") as still
 * images, animated keys ("{wave}", from face.xml) with their frames cycled on the Handler given.
 * At most maxGifCount animated keys of one text move; the others, and all of them while the list
 * scrolls, show their first frame. Keys without an image stay text.
 */
public final class GifEmotionUtils {
	private static final int FRAME_MILLIS = 200;
	/**
	 * Matches one bracketed run with no nested brackets. For example, "hi [smile]{wave}" yields
	 * "[smile]" and "{wave}", while "[[a]" matches only "[a]".
	 */
	private static final Pattern KEY_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]|\\{[^{}]+\\}");

	private int mMaxGifCount;
	private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	private int mFrame = 0;
	private Handler mHandler;
	/** The views whose emotions move, with their animated drawables. */
	private final Map<TextView, List<AnimationDrawable>> mAnimations = new WeakHashMap<TextView, List<AnimationDrawable>>();

	private final Runnable mNextFrame = new Runnable() {
		@Override
		public void run() {
			// One counter serves all drawables, and each shows mFrame modulo its own frame count.
			// At mFrame 7, a 3-frame emotion shows frame 1 and a 4-frame one shows frame 3.
			mFrame++;
			for (Map.Entry<TextView, List<AnimationDrawable>> entry : mAnimations.entrySet()) {
				for (AnimationDrawable drawable : entry.getValue()) {
					drawable.selectDrawable(mFrame % drawable.getNumberOfFrames());
				}
				entry.getKey().invalidate();
			}
			// Posting stops once no view animates. The next show() that produces an animated span
			// posts the Runnable again.
			if (!mAnimations.isEmpty()) {
				mHandler.postDelayed(this, FRAME_MILLIS);
			}
		}
	};

	public GifEmotionUtils(int maxGifCount) {
		mMaxGifCount = maxGifCount;
	}

	public void setMaxGifCount(int maxGifCount) {
		mMaxGifCount = maxGifCount;
	}

	/** An AbsListView.OnScrollListener state; texts shown while it is not idle do not move. */
	public void setScrollState(int scrollState) {
		mScrollState = scrollState;
	}

	/** Stops every animation; each emotion keeps the frame it shows. */
	public void stopAnimations() {
		// mHandler is null before the first animated show() and again after release().
		if (mHandler != null) {
			mHandler.removeCallbacks(mNextFrame);
		}
		mAnimations.clear();
	}

	/** Stops the animations and forgets the handler; later calls work as before. */
	public void release() {
		stopAnimations();
		mHandler = null;
	}

	public void setGifEmotion(TextView textView, String text, Handler handler) {
		show(textView, text, handler);
	}

	public void setStaticEmotion(TextView textView, String text) {
		show(textView, text, null);
	}

	private void show(TextView textView, String text, Handler handler) {
		Resources res = textView.getResources();
		int size = textView.getLineHeight();
		// With a null handler (setStaticEmotion), or with any scroll state other than idle, every
		// emotion is rendered still.
		boolean animate = handler != null && mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
		List<AnimationDrawable> animated = new ArrayList<AnimationDrawable>();
		SpannableString spannable = new SpannableString(text);

		Matcher matcher = KEY_PATTERN.matcher(text);
		while (matcher.find()) {
			// A match that is not a known key, for example an unrelated "[note]", stays plain
			// text.
			String key = EmotionMap.getEmotionKeys().get(matcher.group());
			if (key == null) {
				continue;
			}
			Bitmap[] frames = EmotionMap.gifFrames.get(key);
			Drawable drawable;
			// Only face.xml keys have frames. Once mMaxGifCount animated spans exist in this text,
			// later animated keys fall back to their first frame from bitmaps; with a count of 0,
			// nothing moves.
			if (frames != null && animate && animated.size() < mMaxGifCount) {
				AnimationDrawable animation = new AnimationDrawable();
				for (Bitmap frame : frames) {
					animation.addFrame(new BitmapDrawable(res, frame), FRAME_MILLIS);
				}
				animated.add(animation);
				drawable = animation;
			} else {
				Bitmap bitmap = EmotionMap.bitmaps.get(key);
				if (bitmap == null) {
					continue;
				}
				drawable = new BitmapDrawable(res, bitmap);
			}
			// Square bounds of one line height keep each emotion the size of the text.
			drawable.setBounds(0, 0, size, size);
			spannable.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(spannable);

		// The entry is removed first, so a view reused for a text with no animated keys stops
		// being redrawn.
		mAnimations.remove(textView);
		if (animated.isEmpty()) {
			return;
		}
		mAnimations.put(textView, animated);
		// The Runnable is removed from the old handler before the switch, so only one copy is ever
		// queued. Each animated show() restarts the 200 ms wait.
		if (mHandler != null) {
			mHandler.removeCallbacks(mNextFrame);
		}
		mHandler = handler;
		mHandler.postDelayed(mNextFrame, FRAME_MILLIS);
	}
}
