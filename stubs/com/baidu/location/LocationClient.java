// Plain stand-in of the device's location service: no fix, unless a test hands one in with setTestLocation.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * start() reports the location a test set (on the main thread, after the caller returns); without
 * one it reports nothing, as a device with no fix would.
 */
public class LocationClient {
	private static BDLocation testLocation;

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	/** Test hook: the fix every client started afterwards reports; null for none. */
	public static void setTestLocation(BDLocation location) {
		testLocation = location;
	}

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		started = true;
		final BDLocation fix = testLocation;
		if (fix != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (started) {
						for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
							l.onReceiveLocation(fix);
						}
					}
				}
			});
		}
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}
}
