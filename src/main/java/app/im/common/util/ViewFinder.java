/*
 * A plain wrapper over findViewById on the given root, which gives null when no view has the id.
 */
package app.im.common.util;

import android.view.View;

/**
 * Finds a descendant of a list row by id.
 */
public final class ViewFinder {

	public static View findView(View root, int id) {
		return root.findViewById(id);
	}
}
