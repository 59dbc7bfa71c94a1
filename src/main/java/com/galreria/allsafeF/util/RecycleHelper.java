/*
 * Walks a view tree depth-first. For every view it clears the background drawable's callback, and
 * for every ImageView it also drops the drawable, so no drawable keeps a reference back to the
 * view.
 */
package com.galreria.allsafeF.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Releases a finished screen's views: drawables are unhooked from the views, never recycled, as
 * other screens may share them.
 */
public class RecycleHelper {

	public static void recursiveRecycle(View view) {
		// A null view ends the walk for that branch without doing anything.
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i));
			}
		}
	}
}
