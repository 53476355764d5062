/*
 * Ties the engine's update manager to the app's local preferences. The downloaded-file dates are
 * loaded from preferences in the constructor and written back with push after each update run.
 */
package eu.midetec.android.cache;

import eu.midetec.android.JSBMResourceManager;
import eu.midetec.android.preferences.JSBMLocalPreferences;
import eu.midetec.engine.api.JSAPIUpdateItem;
import eu.midetec.engine.cache.JSUpdateManager;

public class JSBMUpdateManager extends JSUpdateManager {

	private JSBMLocalPreferences localPreferences;


	public JSBMUpdateManager(String rootDirPath) {
		super(rootDirPath);

		localPreferences = JSBMResourceManager.sharedInstance().getLocalPreferences();
		// fileDownloadedDates is inherited from JSUpdateManager; it is filled here after super has
		// run.
		fileDownloadedDates = localPreferences.getFileDownloadedDates();
	}


	@Override
	public void update(JSAPIUpdateItem apiUpdateItem) {
		super.update(apiUpdateItem);

		// Runs after super.update, so the dates saved are the ones that update just changed.
		localPreferences.setFileDownloadedDates(fileDownloadedDates).push();
	}

}
