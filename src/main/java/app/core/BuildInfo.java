/*
 * Holds compile-time constants describing a release build with debugging turned off.
 */
package app.core;

public final class BuildInfo {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.h";
    public static final String BUILD_TYPE = "release";
}
