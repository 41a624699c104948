package com.elvinex.d2r;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "org.diablo3.port";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 100227;
    public static final String VERSION_NAME = "0.2.27";
    public static final String DM_GAME = "d3";
    public static final String DM_PRODUCT = "3.3.94012-r44";
}
