package com.meldatix.core.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Settings of the library. The file below holds the defaults; system properties override them.
 */
@Configuration
@PropertySource("classpath:meldatix-core.properties")
public class CoreConfigProperties {

    private final Api api = new Api();

    public Api getApi() {
        return api;
    }

    @Value("${com.meldatix.api.fullbase}")
    void setApiRoot(String root) {
        api.root = root;
    }

    public static class Api {
        private String root;

        /**
         * Base URL that every API path is appended to, e.g. "http://localhost:8089".
         */
        public String getRoot() {
            return root;
        }
    }
}
