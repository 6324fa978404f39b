/*
 * Hosts one inflated PDF viewer layout and holds the widgets and paging state that PdfViewFactory
 * fills in and updates. Every touch passing through this frame refreshes lastInteractionTime,
 * which the factory's auto-close timer reads. remove() takes down the reader and its document when
 * the view is taken away.
 */
package com.lanraria.pdf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.radaee.pdf.Document;
import com.lanraria.android.full.R;
import com.lanraria.ui.view.Removable;

public class PdfView extends FrameLayout implements Removable {

	TextView pageLabel;
	PdfReader pdfReader;
	ImageButton backButton;
	ImageButton forwardButton;
	ImageButton closeButton;
	int currentPage;
	int pageCount;
	long lastInteractionTime;
	
	public PdfView(Context context, int layout) {
		super(context);
		
		addView(FrameLayout.inflate(context, layout, null));
		pdfReader = (PdfReader)findViewById(R.id.pdf_reader);
		closeButton = (ImageButton)findViewById(R.id.close_btn);
		backButton = (ImageButton)findViewById(R.id.back_btn);
		forwardButton = (ImageButton)findViewById(R.id.forward_btn);
		pageLabel = (TextView)findViewById(R.id.page_txt);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Intercepting rather than consuming stamps the time for touches aimed at any child.
		// Returning the super result leaves touch dispatch unchanged.
		lastInteractionTime = SystemClock.uptimeMillis();
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void remove() {
		// The document is fetched before close() so it is still held when d() is called
		// afterwards.
		Document document = pdfReader.getDocument();
		pdfReader.close();
		document.d();
	}

}
