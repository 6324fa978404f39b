/*
 * Deletes the default config file, then clears the manager's cache.
 */
package migration;

import app.settings.ConfigManager;

public class DeleteConfigMigration implements Migration {
	@Override
	public void migrate(
			ConfigManager configurationManager) {
		configurationManager.getDefaultFile().delete();
		configurationManager.clearCache();
	}
}
