/*
 * Holds one bank entry, an id and a name, as a Serializable value; the id can be set but not read
 * back, while the name has both accessors.
 */
package com.cn.model;

import java.io.Serializable;

/**
 * 银行（本地固定列表中的一项，服务器只保存银行名称和帐号）
 */
public class Bank implements Serializable {

	private static final long serialVersionUID = 3405837106286395113L;

	/**
	 * 银行编号
	 */
	private int bankId;

	/**
	 * 银行名称
	 */
	private String bankName;

	public void setBankId(int bankId) {
		this.bankId = bankId;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

}
