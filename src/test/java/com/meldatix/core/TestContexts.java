package com.meldatix.core;

import com.meldatix.core.configuration.PreferenceConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Builds the library's context as a caller does, with fresh preferences (kept under target/ by the
 * build) and settings that point into target/test-work unless a test names others.
 */
public final class TestContexts {

    public static final Path WORK = Paths.get("target", "test-work");

    public static Preferences prefs() {
        return Preferences.userNodeForPackage(PreferenceConfiguration.class);
    }

    /**
     * @param settings pairs of name and value: a preference where the name is a PreferenceKeys
     *                 one ("meldatix.core..."), else a setting, set as a system property
     */
    public static AnnotationConfigApplicationContext context(String... settings) throws Exception {
        Files.createDirectories(WORK);
        prefs().clear();
        Map<String, String> values = new HashMap<>();
        values.put("migvfx.query.file", WORK.resolve("queries.mgq").toString());
        values.put("migvfx.encryption.key", WORK.resolve("server-public-key.der").toString());
        values.put("com.meldatix.api.fullbase", "http://localhost:8089");
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i].startsWith("meldatix.core.")) {
                prefs().put(settings[i], settings[i + 1]);
            } else {
                values.put(settings[i], settings[i + 1]);
            }
        }
        values.forEach(System::setProperty);
        return new AnnotationConfigApplicationContext("com.meldatix.core");
    }

    private TestContexts() {
    }
}
