package com.lanraria.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.RelativeLayout;

import com.lanraria.core.ContextProvider;
import com.lanraria.ui.view.ViewManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PdfViewerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String makePdf(int pages, String password) throws Exception {
        File file = folder.newFile();
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++)
                document.addPage(new PDPage());
            if (password != null)
                document.protect(new StandardProtectionPolicy(password, password, new AccessPermission()));
            document.save(file);
        }
        return file.getPath();
    }

    private PdfViewFactory factory(ViewManager viewManager) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(activity);
        activity.setContentView(root);
        viewManager.setRoot(root);
        return new PdfViewFactory(viewManager, new ContextProvider(activity));
    }

    @Test
    public void opensPagesThroughAndClosesAfterInactivity() throws Exception {
        ViewManager viewManager = new ViewManager();
        int viewId = factory(viewManager).openDocument(makePdf(3, null), 60000, null, "bottom-bar");
        PdfView view = (PdfView) viewManager.findView(viewId);
        assertEquals("1/3", view.pageLabel.getText().toString());
        assertFalse(view.backButton.isEnabled());

        view.forwardButton.performClick();
        view.forwardButton.performClick();
        assertEquals("3/3", view.pageLabel.getText().toString());
        assertFalse(view.forwardButton.isEnabled());
        view.backButton.performClick();
        assertEquals("2/3", view.pageLabel.getText().toString());
        assertTrue(view.backButton.isEnabled());

        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(viewManager.exists(viewId));
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertFalse(viewManager.exists(viewId));
    }

    @Test
    public void wrongPasswordOpensNothing() throws Exception {
        ViewManager viewManager = new ViewManager();
        PdfViewFactory factory = factory(viewManager);
        String path = makePdf(1, "secret");
        assertEquals(-1, factory.openDocument(path, 0, "guess", "overlay"));
        int viewId = factory.openDocument(path, 0, "secret", "close-button");
        view(viewManager, viewId).closeButton.performClick();
        assertFalse(viewManager.exists(viewId));
    }

    private PdfView view(ViewManager viewManager, int viewId) {
        return (PdfView) viewManager.findView(viewId);
    }
}
