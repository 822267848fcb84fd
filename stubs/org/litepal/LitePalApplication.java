// Stand-in for LitePal's LitePalApplication (ORM library, not served): keeps the application context for DataSupport.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

	private static Context context;

	public LitePalApplication() {
		context = this;
	}

	public static Context getContext() {
		// This is null until the application object exists, whereas LitePal throws in that case.
		return context;
	}
}
