package com.cn.model;

/**
 * HTTP 返回状态
 */
public class HttpStatusCode {

    /**
     * 成功
     */
    public static final int SUCCESS_CODE = 200;
}
