/*
 * Pairs a bitmap with its source URL; isCached compares URLs ignoring letter case.
 */
package com.torletro.roma.templateRenderer;

import android.graphics.Bitmap;

public class CustomBitmapHolder {
	public String imageUrl = "";
	public Bitmap bitmap;
	public CustomBitmapHolder(String url, Bitmap b) {
		imageUrl = url;
		bitmap = b;
	}
	
	public boolean isCached(String url) {
		return url.equalsIgnoreCase(imageUrl);
	}
	
	
}
