package nl.ralbelia.protrxmeldkamer;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "nl.ralbelia.protrxmeldkamer";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "0.9.13.25";
}
