// Stand-in for the Baidu location request settings: the device stand-in accepts and ignores them.
package com.baidu.location;

public class LocationClientOption {
	public static final int GpsFirst = 1;

	public void setIsNeedAddress(boolean b) {
	}

	public void setOpenGps(boolean b) {
	}

	public void setLocationNotify(boolean b) {
	}

	public void setIgnoreKillProcess(boolean b) {
	}

	public void setEnableSimulateGps(boolean b) {
	}

	public void setIsNeedLocationDescribe(boolean b) {
	}

	public void disableCache(boolean b) {
	}

	public void setPriority(int priority) {
	}

	public void setServiceName(String name) {
	}
}
