package jp.norvemex.mb.dmb;

import android.content.Context;

/**
 * The one-time migration of the voice data. Its state is kept in the preferences file "Migration";
 * 2 means the message data of an earlier installation is to be removed (the callers then reset
 * the state and clear the IMSI agreement). Without a stored state there is nothing to migrate.
 */
final class MigrationHelper {
	private static Context context;

	MigrationHelper(Context context) {
		MigrationHelper.context = context;
	}

	static int getMigrationState() {
		return context.getSharedPreferences("Migration", Context.MODE_PRIVATE).getInt("MIGRATION_STATE", 0);
	}

	static void resetMigrationState() {
		context.getSharedPreferences("Migration", Context.MODE_PRIVATE).edit().putInt("MIGRATION_STATE", 0)
				.commit();
	}

	/** Removes the message database; it is created again, empty, when next opened. */
	static void deleteMigrationData() {
		context.deleteDatabase("dmb_database.db");
	}
}
