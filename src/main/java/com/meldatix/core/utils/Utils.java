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
            // Java 8 version strings look like "1.8.0_151"; the part after the underscore is the
            // update number compared below.
            String minorVersion = SystemUtils.JAVA_VERSION.split("_", 2)[1];
            return Integer.parseInt(minorVersion) >= 151;
        }
        // Versions before 1.8 fail.
        return false;
    }

    private Utils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
