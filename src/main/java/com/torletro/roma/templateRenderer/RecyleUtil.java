/*
 * A static helper that lets callers release a bitmap without checking for null or for an earlier
 * recycle.
 */
package com.torletro.roma.templateRenderer;

import android.graphics.Bitmap;

public class RecyleUtil {

	/**
	 * Recycles the bitmap when there is one that is not yet recycled.
	 */
	public static void recyleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
