/*
 * Downloads an image over HTTP and decodes it into a Bitmap, returning null when the request,
 * decoding or memory allocation fails.
 */
package com.torletro.roma.templateRenderer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torletro.roma.utils.LogService;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapDownloaderTask {

	private static final int defaultBufferSize = 10 * 1024; // 10k
	
	public static Bitmap decodeBitmapFromUrl(String sUrl) {
		Bitmap bm = null;
		BufferedInputStream remoteBis = null;
		try {
			URL url = new URL(sUrl);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			int size = conn.getContentLength();
		    InputStream is = conn.getInputStream();
		    // The buffer matches Content-Length when the server sends one, e.g. 48000 bytes; a
		    // length of -1 or 0 falls back to 10 KB.
		    int bufSize = (size > 0) ? size : defaultBufferSize;
		    remoteBis = new BufferedInputStream(is, bufSize);
		    bm = BitmapFactory.decodeStream(remoteBis);
		} catch (Exception e) {
			LogService.err("BitmapDownloaderTask", e.getMessage(), e);
		} catch (OutOfMemoryError e) {
			// After an OutOfMemoryError, requests garbage collection and finalization before
			// logging; the method still returns null.
			System.gc();
			System.runFinalization();
			LogService.err("BitmapDownloaderTask", e.getMessage(), e);
		} finally {
			if (remoteBis != null) {
				try {
					remoteBis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return bm;
	}
	
	
}
