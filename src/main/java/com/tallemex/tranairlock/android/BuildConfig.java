package com.tallemex.tranairlock.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
