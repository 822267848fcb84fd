/*
 * Carries one server reply as four plain fields with accessors; data stays raw JSON text for the
 * caller to parse, and toString prints all four, mainly for logging.
 */
package com.cn.model;

/**
 * 服务端返回结果：success, code, msg, data（data 为 JSON 文本）
 */
public class CnMessage {

	private boolean success;
	private int msgCode;
	private String msg;
	private String data;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getMsgCode() {
		return msgCode;
	}

	public void setMsgCode(int msgCode) {
		this.msgCode = msgCode;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "CnMessage{success=" + success + ", code=" + msgCode + ", msg=" + msg + ", data=" + data + "}";
	}
}
