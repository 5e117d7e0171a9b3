/*
 * Makes platform-specific adjustments at startup. On Linux it sets the JavaFX Prism text
 * properties. Where the class com.apple.eawt.Application can be loaded, it sets the dock icon by
 * calling that class's getApplication factory and then setDockIconImage through reflection. Both
 * reflective helpers return null on a missing class or method, an access error or an exception
 * thrown by the invoked method, so the icon call does nothing there.
 */
package com.meldatix.core.service;

import java.awt.Image;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import lombok.NonNull;

import org.apache.commons.lang3.SystemUtils;

public final class PlatformUtils {

    private static final String EAWT_APPLICATION_CLASS = "com.apple.eawt.Application";
    private static final String APPLICATION_FACTORY_METHOD = "getApplication";

    /**
     * Uses reflection to set the dock icon image of the Application returned by the
     * Application factory method, without linking the native class
     * (com/apple/eawt/Application). Does nothing where that class is not available.
     *
     * @param image the image to set as an icon
     */
    public static void setDockIconImage(Image image) {
        Object application = staticFactory(EAWT_APPLICATION_CLASS, APPLICATION_FACTORY_METHOD, null);
        if (application != null) {
            callMethod(application, "setDockIconImage", new Class[] {Image.class}, image);
        }
    }

    /**
     * Has an effect only on Linux and only if it runs before the JavaFX graphics pipeline reads
     * these properties.
     */
    public static void configurePrism() {
        if (SystemUtils.IS_OS_LINUX) {
            System.setProperty("prism.lcdtext", "false");
            System.setProperty("prism.text", "t2k");
        }
    }

    private static Object staticFactory(@NonNull String className,
                                        @NonNull String factoryMethod,
                                        Class[] types, Object... params) {
        try {
            // A missing class is treated the same as a missing method: the caller just gets null.
            Class clazz = Class.forName(className);
            return callMethod(clazz, factoryMethod, types, params);
        }
        catch(ClassNotFoundException ignore) {}
        return null;
    }

    /**
     * Looks up the method only among those declared directly on the class, not inherited ones, and
     * a null types array means a method with no parameters.
     */
    private static Object callMethod(@NonNull Object instance,
                                     @NonNull String methodName,
                                     Class[] types, Object... params) {

        // A Class argument is treated as the target of a static call: the method is searched on
        // that class, and the receiver passed to invoke is ignored for static methods.
        Class clazz = instance instanceof Class ? (Class)instance : instance.getClass();
        try {
            Method method = clazz.getDeclaredMethod(methodName, types);
            return method.invoke(instance, params);
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignore) {}
        return null;
    }

    private PlatformUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
