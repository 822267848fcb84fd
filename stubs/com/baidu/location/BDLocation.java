// Stand-in for a Baidu location fix; only a test creates one (the device stand-in has no fix of its own).
package com.baidu.location;

public class BDLocation {
	private String city;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
