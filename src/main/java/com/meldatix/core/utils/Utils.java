package com.meldatix.core.utils;

import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.SystemUtils;

public final class Utils {
    // Returns true if the Java version is 1.8 with update 151 or later, or 9 and above
    public static boolean isValidJavaVersion(){
        if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_9)) {
            return true;
        }
        if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_1_8)) {
            // Java 8 version strings look like "1.8.0_151"; the digits after the underscore are the
            // update number compared below. Without them the version fails.
            String minorVersion = SystemUtils.JAVA_VERSION.replaceFirst("^[^_]*_?(\\d*).*$", "$1");
            return !minorVersion.isEmpty() && Integer.parseInt(minorVersion) >= 151;
        }
        // Versions before 1.8 fail.
        return false;
    }

    private Utils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
