/*
 * Supplies the per-user preferences node for this package, plus a Boolean qualified
 * "isDevelopment" that is true under the "development" profile and false otherwise. The two
 * profile conditions are complementary, so exactly one such Boolean bean exists.
 */
package com.meldatix.core.configuration;

import java.util.prefs.Preferences;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
public class PreferenceConfiguration {

    @Bean
    public Preferences providePreferences() {
        return Preferences.userNodeForPackage(PreferenceConfiguration.class);
    }

    @Bean
    @Profile("development")
    @Qualifier("isDevelopment")
    public Boolean development() {
        return true;
    }

    @Bean
    @Profile("!development")
    @Qualifier("isDevelopment")
    public Boolean production() {
        return false;
    }

}
