package com.rensatra.eclear;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.rensatra.eclear";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 21;
    public static final String VERSION_NAME = "3.0";
}
