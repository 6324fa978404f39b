/*
 * Opens a PDF file and shows it in a new PdfView registered with the ViewManager, returning the
 * view id, or -1 when opening fails. openDocument picks the layout and creates the view through
 * the base factory's create(), which builds it via createView. It then wires the paging buttons,
 * the close button and an optional idle timer. The reader listener keeps currentPage, the page
 * label and the button states in step, and stamps lastInteractionTime on every user action, which
 * the timer compares against.
 */
package com.lanraria.pdf;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.ViewPage;
import com.lanraria.android.full.R;
import com.lanraria.core.ContextHolder;
import com.lanraria.ui.view.ViewData;
import com.lanraria.ui.view.ViewFactory;
import com.lanraria.ui.view.ViewManager;

public class PdfViewFactory extends ViewFactory {

	/**
	 * Read by createView, so openDocument must set it before calling create(); the initial value
	 * matches the switch default.
	 */
	int layoutId = R.layout.pdf_viewer_top_bar;
	ContextHolder contextProvider;
	
	public PdfViewFactory(ViewManager viewManager, ContextHolder contextProvider) {
		super(viewManager);
		
		this.contextProvider = contextProvider;
	}

	@Override
	protected View createView(int id, ViewParent parent) {
		return new PdfView(contextProvider.getContext(), layoutId);
	}
	
	private void removeViewById(int id, View v)
	{
		viewManager.remove(id);
	}
	
	public int openDocument(String path, final long autoCloseDelay, String password, String toolbarMode)
	{
		Document document = new Document();

		// A nonzero result from o(...) counts as failure: the Document is passed to d() and -1 is
		// returned before any view is created.
		if (document.o(path, password) != 0)
		{
			document.d();
			return -1;
		}
		
		// toolbarMode must be non-null. Matching is case-insensitive, so "Overlay" selects the
		// overlay layout, and any unknown value falls back to the top bar.
		switch (toolbarMode.toLowerCase())
		{
			case "overlay":
				layoutId = R.layout.pdf_viewer_overlay;
				break;
			case "top-bar-overlay-nav":
				layoutId = R.layout.pdf_viewer_top_bar_overlay_nav;
				break;
			case "bottom-bar":
				layoutId = R.layout.pdf_viewer_bottom_bar;
				break;
			case "bottom-bar-overlay-nav":
				layoutId = R.layout.pdf_viewer_bottom_bar_overlay_nav;
				break;
			default:
				layoutId = R.layout.pdf_viewer_top_bar;
				break;
		}

		final int viewId = create();
		final PdfView pdfView = (PdfView) viewManager.findView(viewId);

		pdfView.pageCount = document.i();
		pdfView.currentPage = 0;
		// findViewById returns null when the chosen layout has no page_txt view, so the label is
		// optional. Pages are shown one-based, e.g. "1/12" for a 12-page file.
		if (pdfView.pageLabel != null)
			pdfView.pageLabel.setText(String.format("%s/%s", 1, pdfView.pageCount));
		
		// For a single-page document both buttons start disabled, since 0 > 0 and 0 + 1 < 1 are
		// both false.
		pdfView.backButton.setEnabled(pdfView.currentPage > 0);
		pdfView.forwardButton.setEnabled(pdfView.currentPage + 1 < pdfView.pageCount);
		pdfView.lastInteractionTime = SystemClock.uptimeMillis();

		pdfView.closeButton.setOnClickListener((view) -> removeViewById(viewId, view));
		
		// The check reschedules itself for the remaining time instead of polling. Example: last
		// interaction at 10000 ms, delay 30000, now 25000 gives 15000, so it runs again at 40000;
		// a touch at 35000 then pushes the close to 65000. It stops once the view no longer
		// exists.
		if (autoCloseDelay > 0)
		{
			pdfView.post(new Runnable() {
				
				@Override
				public void run() {
					if (!viewManager.exists(viewId))
						return;
					
					long timeToClose = pdfView.lastInteractionTime + autoCloseDelay - SystemClock.uptimeMillis();
					if (timeToClose <= 0)
						viewManager.remove(viewId);
					else
						pdfView.postDelayed(this, timeToClose);
				}
			});
		}
		
		final ViewData data = viewManager.findViewData(viewId);
		data.Top = 0;
		data.Left = 0;
		data.Width = -1;
		data.Height = -1;
		// The largest int ZIndex orders this view above any view with a smaller value when the
		// parent's views are reordered.
		data.ZIndex = Integer.MAX_VALUE;
		viewManager.updatePositionAndSize(data);
		viewManager.reorderViews(data.Parent);
		
		pdfView.backButton.setOnClickListener((view) -> {
			// Bounds are rechecked at click time. currentPage changes only when the reader reports
			// onPageChanged, not here.
			if (pdfView.currentPage > 0)
				pdfView.pdfReader.gotoPage(pdfView.currentPage - 1);
			});
		
		pdfView.forwardButton.setOnClickListener((view) -> {
			if (pdfView.currentPage + 1 < pdfView.pageCount)
				pdfView.pdfReader.gotoPage(pdfView.currentPage + 1);
			});
		
		pdfView.pdfReader.open(document, false, new PdfReader.PdfReaderListener() {
			
			@Override
			public void onPageChanged(int pageno) {
				pdfView.currentPage = pageno;
				
				if (pdfView.pageLabel != null)
					pdfView.pageLabel.setText(String.format("%s/%s", pageno + 1, pdfView.pageCount));
				pdfView.backButton.setEnabled(pdfView.currentPage > 0);
				pdfView.forwardButton.setEnabled(pdfView.currentPage + 1 < pdfView.pageCount);
				
				pdfView.lastInteractionTime = SystemClock.uptimeMillis();
			}
			
			@Override
			public void onPageRendered(int pageno) {
			}
			
			@Override
			public void onPageDrawn(Canvas canvas, ViewPage vpage) {
			}
			
			@Override
			public void onSelectStart() {
				pdfView.lastInteractionTime = SystemClock.uptimeMillis();
			}
			
			@Override
			public void onSelectEnd(String text) {
				pdfView.lastInteractionTime = SystemClock.uptimeMillis();
			}
			
			@Override
			public void onPageClicked(int pageno) {
				pdfView.lastInteractionTime = SystemClock.uptimeMillis();
			}
			
			@Override
			public void onBlankClicked() {
				pdfView.lastInteractionTime = SystemClock.uptimeMillis();

			}
			
			@Override
			public void onAnnotClicked(ViewPage vpage, Page.Annotation annot) {
				pdfView.lastInteractionTime = SystemClock.uptimeMillis();

			}
		});
		
		return viewId;
	}

}
