package net.draretec.tv;

/** Build constants. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "net.draretec.tv";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.2.0";
    /** The API address; the JVM property draretec.api points runs and tests elsewhere. */
    public static final String API_BASE_URL =
        System.getProperty("draretec.api", "https://api-host.example/api/v1/");
}
