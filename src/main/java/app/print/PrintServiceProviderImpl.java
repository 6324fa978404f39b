/*
 * Builds the print service once, at construction, and only on KitKat or newer; on older versions
 * getPrintService returns null, so callers must check.
 */
package app.print;

import android.os.Build;

import com.google.inject.Inject;
import com.lanraria.core.PackageManagerProvider;
import com.lanraria.core.ActivityProvider;

public class PrintServiceProviderImpl implements PrintServiceProvider {

	ActivityProvider activityProvider;
	PackageManagerProvider packageManagerProvider;
	PrintService printService;
	
	@Inject
	public PrintServiceProviderImpl(ActivityProvider activityProvider, PackageManagerProvider packageManagerProvider) {
		this.activityProvider = activityProvider;
		this.packageManagerProvider = packageManagerProvider;
		// PrintJobManager uses print APIs from KitKat, so it is not created below that level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			printService = new PrintJobManager(activityProvider, packageManagerProvider);
		}
	}
	
	@Override
	public PrintService getPrintService() {
		return printService;
	}

}
