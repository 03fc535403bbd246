package ru.elvinex.mobile;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.elvinex.mobile";
    public static final String BUILD_TYPE     = "release";
    public static final boolean DEBUG         = false;
    public static final int VERSION_CODE      = 131;
    public static final String VERSION_NAME   = "2.17.1";

    // The server's address: the system property elvinex.webBaseUrl points runs and tests elsewhere.
    public static final String WEB_BASE_URL = System.getProperty("elvinex.webBaseUrl", "http://203.0.113.10");
}
