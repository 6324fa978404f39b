/*
 * Runs the migrations not yet applied on this device, in list order, and then saves the new count.
 * A count stored in the default SharedPreferences marks the position to resume from.
 */
package migration;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.lanraria.core.ContextHolder;

import java.util.ArrayList;
import java.util.List;

import app.settings.ConfigManager;

public class MigrationRunner implements Migration {
	private ContextHolder contextProvider;
	private List<Migration> migrations;
	
	@Inject
    public MigrationRunner(Injector injector, ContextHolder contextProviderInterface){
		this.contextProvider = contextProviderInterface;
		this.migrations = new ArrayList<Migration>();
		
		migrations.add(injector.getInstance(LauncherAppsMigration.class));
		migrations.add(injector.getInstance(LauncherBackgroundMigration.class));
		migrations.add(injector.getInstance(SearchChoicesMigration.class));
		
		// Repeated entries are separate steps; each one deletes the default file again when its
		// index is reached.
		migrations.add(injector.getInstance(DeleteConfigMigration.class));
		migrations.add(injector.getInstance(DeleteConfigMigration.class));
		migrations.add(injector.getInstance(DeleteConfigMigration.class));
		migrations.add(injector.getInstance(DeleteConfigMigration.class));
		
		migrations.add(injector.getInstance(RemoteUrlMigration.class));
		migrations.add(injector.getInstance(DeleteConfigMigration.class));
		migrations.add(injector.getInstance(LogoutMigration.class));
		
		// The stored migrationCount is an index into this list, so its order must not change
		migrations.add(injector.getInstance(DeleteConfigMigration.class));
	}
	
	@Override
	public synchronized void migrate(ConfigManager configurationManager) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(contextProvider.getContext());
		
		// Without a stored count the default is the list size, so a first run applies nothing and
		// just records the size.
		int migrationCount = sharedPrefs.getInt("migrationCount", migrations.size());
		
		// With a stored 7 and 11 entries, indices 7 to 10 run and 11 is saved.
		for(int i = migrationCount; i < migrations.size(); i++){
			migrations.get(i).migrate(configurationManager);
			
			migrationCount++;
		}
		
		// The count is saved only after every pending step returns; if one throws, nothing is
		// stored and all pending steps run again next time.
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("migrationCount", migrationCount);
		editor.apply();
	}
}
