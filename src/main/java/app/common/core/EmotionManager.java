/*
 * Builds and drives the emotion picker. buildPages splits EmotionMap's keys into grid pages, wraps
 * them in a PagerAdapter for the ViewPager, and fills the index panel with one dot per page; a
 * page-change listener then recolours the dots. show() rebuilds only when the key count differs
 * from the last build, so a picker first opened before EmotionMap was loaded is rebuilt later. A
 * tap posts the emotion's key to the Handler given.
 */
package app.common.core;

import app.chat.view.ChatView;
import app.common.util.EmotionMap;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The emotion panel: pages of EmotionMap's emotions in the faces ViewPager (7 x 3 cells, the last
 * cell of each page deletes) and one dot per page in the index panel, which it shows and hides. A
 * tap sends the handler MSG_SEND_CLASSICAL_EMOTION with the emotion's key. The pages are built on
 * show(), since EmotionMap is loaded only once logged in.
 */
public final class EmotionManager {
	private static final int COLUMNS = 7;
	private static final int ROWS = 3;
	private static final int DOT_COLOR = Color.LTGRAY;
	private static final int SELECTED_DOT_COLOR = Color.DKGRAY;

	private final Activity mActivity;
	private final ViewPager mFacesPager;
	private final View mIndexPanel;
	private final Handler mHandler;
	/** The number of keys the pages were built from; -1 before the first build. */
	private int mKeyCount = -1;

	public EmotionManager(Activity activity, ViewPager facesPager, View indexPanel, Handler handler) {
		mActivity = activity;
		mFacesPager = facesPager;
		mIndexPanel = indexPanel;
		mHandler = handler;
	}

	public void show() {
		// mKeyCount starts at -1, which never equals a size, so the first show() always builds. An
		// empty map builds zero pages, and the next show() after loading builds again. Only the
		// count is compared.
		if (mKeyCount != EmotionMap.getEmotionKeys().size()) {
			buildPages();
		}
		mIndexPanel.setVisibility(View.VISIBLE);
	}

	public void hide() {
		mIndexPanel.setVisibility(View.GONE);
	}

	private void buildPages() {
		List<String> keys = new ArrayList<String>();
		String deleteKey = null;
		// Keys starting with "[DEL]" are kept out of the grid; if several match, the last one
		// iterated wins. The remaining keys keep the LinkedHashMap order, with classic keys first.
		for (String key : EmotionMap.getEmotionKeys().keySet()) {
			if (key.startsWith("[DEL]")) {
				deleteKey = key;
			} else {
				keys.add(key);
			}
		}

		// 7 x 3 = 21 cells, less the delete cell, leaves 20 emotions per page. For example, 45
		// keys give pages starting at 0, 20 and 40; the last page holds 5 emotions and 15 empty
		// cells.
		int perPage = COLUMNS * ROWS - 1;
		final List<View> pages = new ArrayList<View>();
		for (int first = 0; first < keys.size(); first += perPage) {
			LinearLayout page = new LinearLayout(mActivity);
			page.setOrientation(LinearLayout.VERTICAL);
			for (int row = 0; row < ROWS; row++) {
				LinearLayout cells = new LinearLayout(mActivity);
				for (int column = 0; column < COLUMNS; column++) {
					int index = row * COLUMNS + column;
					String key = null;
					// Index 20 is the bottom-right cell, so every page ends with the delete key;
					// that cell is empty when there is no "[DEL]" key. Cells past the end of the
					// keys get null and stay empty, so every grid keeps its shape.
					if (index == perPage) {
						key = deleteKey;
					} else if (first + index < keys.size()) {
						key = keys.get(first + index);
					}
					// Width 0 with weight 1 gives the columns equal widths; the rows share the
					// page height the same way.
					cells.addView(createCell(key), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
				}
				page.addView(cells, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			}
			pages.add(page);
		}

		mFacesPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// All pages are built in advance and only attached or detached here. Returning the
				// page view itself lets isViewFromObject match it by identity.
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});

		// The index panel must be a ViewGroup. Its old dots are removed, and one 8 dp dot with 4
		// dp margins is added per page; the first dot starts out selected.
		final ViewGroup dots = (ViewGroup) mIndexPanel;
		dots.removeAllViews();
		int dotSize = (int) (8 * mActivity.getResources().getDisplayMetrics().density);
		for (int i = 0; i < pages.size(); i++) {
			View dot = new View(mActivity);
			dot.setBackgroundColor(i == 0 ? SELECTED_DOT_COLOR : DOT_COLOR);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
			params.setMargins(dotSize / 2, dotSize / 2, dotSize / 2, dotSize / 2);
			dots.addView(dot, params);
		}
		// This replaces the listener left by any earlier build, so dots from an old build are
		// never recoloured.
		mFacesPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < dots.getChildCount(); i++) {
					dots.getChildAt(i).setBackgroundColor(i == position ? SELECTED_DOT_COLOR : DOT_COLOR);
				}
			}
		});

		// The count is recorded last, so a build that throws part way is attempted again on the
		// next show().
		mKeyCount = EmotionMap.getEmotionKeys().size();
	}

	/** An empty cell for a null key. */
	private View createCell(final String key) {
		// A null key gives a blank cell with no click listener.
		ImageView cell = new ImageView(mActivity);
		if (key == null) {
			return cell;
		}
		cell.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The message key maps to a bitmap key, and the bitmap key maps to the image. If the image
		// is missing, the cell is blank but still clickable.
		cell.setImageBitmap(EmotionMap.bitmaps.get(EmotionMap.getEmotionKeys().get(key)));
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message object is the key as written in a message, not the bitmap key.
				mHandler.obtainMessage(ChatView.MSG_SEND_CLASSICAL_EMOTION, key).sendToTarget();
			}
		});
		return cell;
	}
}
