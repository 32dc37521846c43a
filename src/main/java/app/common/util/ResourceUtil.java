/*
 * Both public methods take the package from the context given, so names resolve against that
 * package's resources and R class.
 */
package app.common.util;

import android.content.Context;

/**
 * Finds the SDK's resources by name. Every type goes through Resources.getIdentifier against the
 * context's package, except "styleable": its index constants and int[] arrays live only in the
 * package's R$styleable class and are read from there by reflection.
 */
public final class ResourceUtil {

	/**
	 * Returns the resource id, or for "styleable" the attribute index (0 is a valid index, so a
	 * missing styleable name throws instead).
	 */
	public static int getResId(Context context, String type, String name) {
		if ("styleable".equals(type)) {
			// The unboxing cast expects an index field; a name that holds an int[] throws
			// ClassCastException.
			return (Integer) getStyleableField(context, name);
		}
		// getIdentifier returns 0 when nothing matches, which no real resource id uses.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/** The attribute array of a declare-styleable, for obtainStyledAttributes. */
	public static int[] getStyleableIds(Context context, String type, String name) {
		// The type argument is not used.
		return (int[]) getStyleableField(context, name);
	}

	private static Object getStyleableField(Context context, String name) {
		try {
			// "$" is the binary name of the nested class; for package com.x this loads
			// com.x.R$styleable. get(null) reads the static field.
			Class<?> styleable = Class.forName(context.getPackageName() + ".R$styleable");
			return styleable.getField(name).get(null);
		} catch (Exception e) {
			throw new RuntimeException("no styleable " + name + " in " + context.getPackageName(), e);
		}
	}
}
