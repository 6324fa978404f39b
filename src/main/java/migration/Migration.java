/*
 * One settings upgrade step, run against a ConfigManager's files.
 */
package migration;

import app.settings.ConfigManager;

public interface Migration {
	abstract void migrate(ConfigManager configurationManager);
}
