package com.youdao.dictpad;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
