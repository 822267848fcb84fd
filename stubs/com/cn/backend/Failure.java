// Backend replacement: thrown by an action to answer success:false with this message.
package com.cn.backend;

public class Failure extends Exception {
	public Failure(String msg) {
		super(msg);
	}
}
