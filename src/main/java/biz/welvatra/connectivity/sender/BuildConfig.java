package biz.welvatra.connectivity.sender;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.sender";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "mondopad";
    public static final int VERSION_CODE = 34;
    public static final String VERSION_NAME = "1.2.13.2";
}
