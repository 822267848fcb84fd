package com.cn.ui;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
