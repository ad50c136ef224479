/*
 * Keeps one debug bitmap at a time: saveDbgImg draws the given bitmap into a same-size
 * FrameRenderer and stores the renderer's bitmap, which getDbgImg returns (null before any save).
 */
package com.torletro.mumph2;

import android.content.Context;
import android.graphics.Bitmap;

import com.telmelor.android.FrameRenderer;

public class dbgImgSaver {
	private Bitmap  m_dbgImg = null;
	private Context m_context = null;
	
	public dbgImgSaver(Context cont) {
		m_context = cont;
	}
	
	public void saveDbgImg(Bitmap dbgImg) {
		int dbgImgWidth = dbgImg.getWidth();
		int dbgImgHeight = dbgImg.getHeight();
		FrameRenderer dbgImgRender = new FrameRenderer(m_context, dbgImgWidth, dbgImgHeight);
		dbgImgRender.drawBitmap(dbgImg);
		// The previous bitmap is recycled, so one taken earlier from getDbgImg is unusable after
		// the next save.
		if (null != m_dbgImg) {
			m_dbgImg.recycle();
		}
		m_dbgImg = dbgImgRender.getBitmap();
	}
	
	public Bitmap getDbgImg() {
		return m_dbgImg;
	}
}
