/*
 * Builds AES-GCM decryption ciphers for queries from a key stored as a classpath resource, using
 * parameters such as the IV that the caller supplies. The key resource is read again on each call.
 * The class's static initialiser registers the Bouncy Castle provider, which this class and
 * EncryptionContextProvider look up by the name "BC".
 */
package com.meldatix.core.service.encryption;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Key;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

@Service
@Qualifier("query")
public class QueryCipherProvider implements Function<AlgorithmParameterSpec, Cipher> {

    private static final Logger log = LoggerFactory.getLogger(QueryCipherProvider.class);
    
    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    @Value("${migvfx.query.key}")
    private String queryKeyResource;

    private static final String KEY_TYPE = "AES";
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";

    @Override
    public Cipher apply(AlgorithmParameterSpec algorithmParameterSpec) {
        try {
            // getResource returns null when the resource is absent, and calling openStream on null
            // then throws NullPointerException. The first catch turns that into
            // IllegalStateException.
            byte[] keyBytes = loadResourceBytes(getClass().getResource('/' + queryKeyResource));
            // The key length decides the AES variant, at 16, 24 or 32 bytes.
            Key key = new SecretKeySpec(keyBytes, KEY_TYPE);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION, "BC");
            cipher.init(Cipher.DECRYPT_MODE, key, algorithmParameterSpec);
            return cipher;
        } catch (NullPointerException | IOException e) {
            // No cause is attached, so the message is the only detail the caller receives.
            throw new IllegalStateException("Query decryption key is not available");
        } catch (Exception e) {
            log.error("Apply cipher error", e);
            throw new RuntimeException(e);
        }
    }

    private byte[] loadResourceBytes(URL keyResource) throws IOException {
        // try-with-resources closes the stream even when copying fails.
        try (InputStream keyStream = keyResource.openStream()) {
            return StreamUtils.copyToByteArray(keyStream);
        }
    }
}
