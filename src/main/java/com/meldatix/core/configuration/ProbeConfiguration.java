package com.meldatix.core.configuration;

import com.meldatix.core.service.probe.QuerySource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.spec.AlgorithmParameterSpec;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.ClassPathResource;

@Lazy
@Configuration
public class ProbeConfiguration {

    /**
     * The query script: the file named by migvfx.query.file where it exists (an updated script is
     * saved there), else the bundled resource of that file name. Prototype scope: each reader gets
     * a fresh stream.
     */
    @Bean
    @Scope("prototype")
    @Qualifier("query")
    public InputStream provideQueryInputStream(@Value("${migvfx.query.file}") String queryFile) throws IOException {
        Path path = Paths.get(queryFile);
        return Files.exists(path) ? Files.newInputStream(path) : new ClassPathResource(path.getFileName().toString()).getInputStream();
    }

    /**
     * Prototype scope: each lookup builds a new reader around the injected stream.
     */
    @Bean
    @Scope("prototype")
    @Qualifier("query")
    public BufferedReader provideQueryListReader(Preferences prefs,
                                                 @Qualifier("query") InputStream queryInputStream,
                                                 @Qualifier("query") @NonNull Function<AlgorithmParameterSpec, Cipher> queryCipher) throws IOException {
        // A missing preference falls back to QuerySource.DEFAULT; an unknown stored name makes
        // valueOf throw IllegalArgumentException.
        String srcName = prefs.get(PreferenceKeys.QUERY_SOURCE, QuerySource.DEFAULT.name());
        QuerySource src = QuerySource.valueOf(srcName);

        switch (src) {
            case ENCRYPTED:
                // the encrypted source starts with a 12-byte IV
                byte[] iv = new byte[12];
                // Fewer than 12 bytes before the end of the stream is reported as corruption.
                if (queryInputStream.readNBytes(iv, 0, 12) != 12)
                    throw new IOException("Queries source is corrupted.");

                // A fresh cipher is built for this IV, and decryption happens as the reader is
                // consumed.
                InputStream source = new CipherInputStream(queryInputStream, queryCipher.apply(new IvParameterSpec(iv)));
                return new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8));
            // Every other source is read as plain UTF-8 text.
            default:
                return new BufferedReader(new InputStreamReader(queryInputStream, StandardCharsets.UTF_8));
        }
    }

}
