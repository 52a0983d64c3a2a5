package net.lannodor.tvx;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.lannodor.tvx";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "0.20.1";
}
