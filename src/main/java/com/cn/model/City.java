/*
 * Holds one hot-city row for LitePal through DataSupport, with plain accessors and no JSON
 * parsing; displayOrder is stored exactly as given, and nothing here sorts by it.
 */
package com.cn.model;

import org.litepal.crud.DataSupport;

/**
 * 热点城市（本地数据）
 */
public class City extends DataSupport {

	private int cityId;
	private String cityName;
	private int displayOrder;

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
}
