package app.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.webkit.WebView;

import com.lanraria.core.ContextProvider;
import com.lanraria.core.DefaultActivityProvider;
import com.lanraria.core.PackageManagerProviderImpl;
import com.lanraria.core.UiVisibilityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PrintJobManagerTest.PrintSpooler.class)
public class PrintJobManagerTest {

    /**
     * Plays the system print spooler, which Robolectric does not have (its devices lack the print
     * feature, so the real print manager returns no job): it keeps the queued jobs.
     */
    @Implements(PrintManager.class)
    public static class PrintSpooler {
        final List<PrintJob> jobs = new ArrayList<>();
        @RealObject PrintManager manager;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            PrintJobInfo info = ReflectionHelpers.callConstructor(PrintJobInfo.class);
            ReflectionHelpers.callInstanceMethod(info, "setId", ClassParameter.from(PrintJobId.class, ReflectionHelpers.callConstructor(PrintJobId.class)));
            ReflectionHelpers.callInstanceMethod(info, "setLabel", ClassParameter.from(String.class, name));
            ReflectionHelpers.callInstanceMethod(info, "setState", ClassParameter.from(int.class, PrintJobInfo.STATE_QUEUED));
            ReflectionHelpers.callInstanceMethod(info, "setAttributes", ClassParameter.from(PrintAttributes.class, attributes));
            PrintJob job = ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, manager));
            jobs.add(job);
            return job;
        }

        @Implementation
        protected List<PrintJob> getPrintJobs() {
            return new ArrayList<>(jobs);
        }

        @Implementation
        protected PrintJobInfo getPrintJobInfo(PrintJobId id) {
            for (PrintJob job : jobs)
                if (job.getId().equals(id))
                    return ReflectionHelpers.getField(job, "mCachedInfo");
            return null;
        }
    }

    @Test
    public void printedPageIsListedUntilTheSpoolerDropsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextProvider contextHolder = new ContextProvider(activity);
        DefaultActivityProvider activityProvider = new DefaultActivityProvider(contextHolder, new UiVisibilityController());
        activityProvider.setActivity(activity);
        PrintService service = new PrintServiceProviderImpl(activityProvider, new PackageManagerProviderImpl(contextHolder)).getPrintService();

        int first = service.print2(new WebView(activity), "receipt");
        int second = service.print2(new WebView(activity), "ticket");
        assertEquals(Set.of(first, second), service.getJobIds());
        assertEquals("ticket", service.getJob(second).getInfo().getLabel());
        assertEquals(PrintJobInfo.STATE_QUEUED, service.getJob(first).getInfo().getState());

        ((PrintSpooler) Shadow.extract(activity.getSystemService(PrintManager.class))).jobs.remove(0);
        assertEquals(Set.of(second), service.getJobIds());
        assertNull(service.getJob(first));
    }
}
