package com.jalralin.instagramfit;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
