// Stands in for the Titanium SDK's TiConvert: JS values to Java ones.
package org.appcelerator.titanium.util;

public class TiConvert {
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        return Boolean.parseBoolean(String.valueOf(value));
    }

    public static int toInt(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        return Integer.parseInt(String.valueOf(value));
    }
}
