// Stands in for the Titanium SDK's KrollRuntime: whether the app's JS runtime is running, which
// the host sets.
package org.appcelerator.kroll;

public class KrollRuntime {
    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean value) {
        initialized = value;
    }
}
