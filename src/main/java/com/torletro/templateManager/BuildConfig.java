package com.torletro.templateManager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
