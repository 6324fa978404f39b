package com.lanraria.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.ViewPage;

import java.io.IOException;

/**
 * Shows one page of a Document at a time, fitted to the view, and reports page changes, renders
 * and taps to its listener.
 */
public class PdfReader extends View {

	/**
	 * Events of the reader; the page numbers start at 0.
	 */
	public interface PdfReaderListener {
		void onPageChanged(int pageno);
		void onPageRendered(int pageno);
		void onPageDrawn(Canvas canvas, ViewPage vpage);
		void onSelectStart();
		void onSelectEnd(String text);
		void onPageClicked(int pageno);
		void onBlankClicked();
		void onAnnotClicked(ViewPage vpage, Page.Annotation annot);
	}

	private Document document;
	private PdfReaderListener listener;
	private Bitmap pageBitmap;
	private int pageIndex;
	private final Rect target = new Rect();

	public PdfReader(Context context) {
		super(context);
	}

	public PdfReader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the first page. readOnly is kept for the callers: this reader never edits.
	 */
	public void open(Document document, boolean readOnly, PdfReaderListener listener) {
		this.document = document;
		this.listener = listener;
		pageIndex = 0;
		render();
	}

	public Document getDocument() {
		return document;
	}

	/**
	 * Pages outside the document are ignored.
	 */
	public void gotoPage(int pageno) {
		if (document == null || pageno < 0 || pageno >= document.i() || pageno == pageIndex)
			return;
		pageIndex = pageno;
		render();
		listener.onPageChanged(pageno);
	}

	public void close() {
		document = null;
		pageBitmap = null;
		invalidate();
	}

	private void render() {
		if (document.i() == 0)
			return;
		try {
			pageBitmap = document.renderPage(pageIndex, 1.5f);
		} catch (IOException e) {
			pageBitmap = null;
			return;
		}
		invalidate();
		listener.onPageRendered(pageIndex);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pageBitmap == null)
			return;
		// Fits the page into the view, keeping its proportions, centred.
		float scale = Math.min((float) getWidth() / pageBitmap.getWidth(), (float) getHeight() / pageBitmap.getHeight());
		int width = Math.round(pageBitmap.getWidth() * scale), height = Math.round(pageBitmap.getHeight() * scale);
		target.set((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2);
		canvas.drawBitmap(pageBitmap, null, target, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
			if (pageBitmap != null && target.contains((int) event.getX(), (int) event.getY()))
				listener.onPageClicked(pageIndex);
			else
				listener.onBlankClicked();
		}
		return true;
	}
}
