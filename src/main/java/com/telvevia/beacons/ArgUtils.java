/*
 * Looks up a named entry in an untyped map and returns it cast to the requested class, or null
 * when the map, entry or cast is missing or fails.
 */
package com.telvevia.beacons;

import java.util.HashMap;

public class ArgUtils {
    public static<T> T getArg(Class<T> klass, String name, HashMap args) {
        T result = null;

        if (args != null) {
            Object arg = args.get(name);
            if (arg != null) {
                try {
                    result = klass.cast(arg);
                }
                catch (ClassCastException ex) {
                    // Fall through to return null
                }
            }
        }

        return result;
    }
}
