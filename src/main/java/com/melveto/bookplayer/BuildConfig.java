package com.melveto.bookplayer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.melveto.booklive";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "booklive";
    public static final int VERSION_CODE = 53;
    public static final String VERSION_NAME = "3.0.31";
}
