/*
 * Decides whether a file can be shown by the PDF viewer and opens it. Both canOpen and open
 * resolve a MIME type the same way and test it against PdfLicense.MIME_TYPES. canOpen returns
 * false where open throws.
 */
package com.lanraria.objectmodel;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.inject.Inject;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.ContextHolder;
import com.lanraria.pdf.PdfLicense;
import com.lanraria.pdf.PdfViewFactory;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.ui.view.ViewManager;

import java.io.File;
import java.util.Arrays;

@RPCInterface(value = "viewer")
public class Viewer {
    PdfViewFactory pdfViewFactory;
    ActivityProvider activityProvider;

    @Inject
    public Viewer(ViewManager viewManager, ContextHolder contextProvider,
            ActivityProvider activityProvider) {
        this.pdfViewFactory = new PdfViewFactory(viewManager, contextProvider);
        this.activityProvider = activityProvider;
    }

    /**
     * Works in this order: a null or empty path gives null even when mimeType is set, then a
     * non-empty mimeType is used as given, and otherwise the type comes from the file extension.
     * For "/sdcard/a.pdf" the extension "pdf" maps to "application/pdf".
     */
    private String getMimeType(String path, String mimeType) {
        String mimeTypeFromFile = null;
        if (path == null || path.length() == 0)
            return mimeTypeFromFile;
        if (mimeType != null && mimeType.length() > 0)
            return mimeType;
        String url = Uri.fromFile(new File(path)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        mimeTypeFromFile = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension);
        return mimeTypeFromFile;
    }

    public boolean canOpen(String path, String mimeType) {
        String importMimeType = getMimeType(path, mimeType);
        return importMimeType != null
                && Arrays.asList(PdfLicense.MIME_TYPES)
                        .contains(importMimeType);
    }

    @MethodRunOnUIThread
    public int open(String path, String mimeType, long autoHideDelay,
            String layout) {
        String importMimeType = getMimeType(path, mimeType);
        if (importMimeType == null
                || !Arrays.asList(PdfLicense.MIME_TYPES).contains(
                        importMimeType)) {
            throw new IllegalArgumentException("mimetype not supported");
        }

        // Returns whatever id openDocument hands back for the new view.
        return pdfViewFactory.openDocument(path, autoHideDelay, "", layout);
    }
}
