// Stand-in for the Radaee PDF core's document (a commercial PDF renderer that cannot be had here):
// it hands opening, page counting and page drawing on to Apache PDFBox. The member names are the
// library's own (o = open, i = page count, d = close); renderPage is this stand-in's way to draw.
package com.radaee.pdf;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

public class Document {
	private PDDocument document;
	private PDFRenderer renderer;

	/** Opens the file; 0 on success, -1 for a wrong password, -2 for a file that can't be read. */
	public int o(String path, String password) {
		try {
			document = Loader.loadPDF(new File(path), password == null ? "" : password);
			renderer = new PDFRenderer(document);
			return 0;
		} catch (InvalidPasswordException e) {
			return -1;
		} catch (IOException e) {
			return -2;
		}
	}

	public int i() {
		return document == null ? 0 : document.getNumberOfPages();
	}

	public void d() {
		if (document != null) {
			try {
				document.close();
			} catch (IOException ignored) {
			}
			document = null;
			renderer = null;
		}
	}

	/** Draws page index (from 0) at scale times 72 dots per inch. */
	public Bitmap renderPage(int index, float scale) throws IOException {
		BufferedImage image = renderer.renderImage(index, scale);
		int width = image.getWidth(), height = image.getHeight();
		int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
