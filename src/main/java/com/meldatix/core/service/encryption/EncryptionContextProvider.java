/*
 * Creates a new encryption context on each call. It reads the public key file named by
 * configuration, generates a new 256-bit AES key, wraps that key with the RSA public key and
 * initialises an AES-GCM cipher with it. The returned EncryptionContext holds the cipher and the
 * wrapped key, so a reader of the output needs the matching private key to unwrap the AES key. All
 * algorithms are requested from the provider named "BC", which QueryCipherProvider registers when
 * its class is initialised.
 */
package com.meldatix.core.service.encryption;

import com.meldatix.core.model.EncryptionContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
@Qualifier("report")
public class EncryptionContextProvider implements Supplier<EncryptionContext> {

    private static final Logger log = LoggerFactory.getLogger(EncryptionContextProvider.class);

    private static final String PUBLIC_KEY_TYPE = "RSA";
    private static final String ASYM_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String SECRET_KEY_TYPE = "AES";
    private static final int SECRET_KEY_STRENGTH = 256;
    private static final String SYM_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final IvParameterSpec STATIC_IV = new IvParameterSpec(new byte[12]);

    @Value("${migvfx.encryption.key}")
    private String pubKeyFileName;

    @Override
    public EncryptionContext get() {
        SecureRandom secureRandom = new SecureRandom();
        try {
            // The file is read on every call, so a key saved through KeyHolder at the same
            // configured path takes effect for the next context.
            Key key = loadPublicKey(Files.readAllBytes(Paths.get(pubKeyFileName)));
            Key secret = generateSecretKey(secureRandom);
            byte[] wrappedKey = wrap(secret, key);

            Cipher encipher = Cipher.getInstance(SYM_TRANSFORMATION, "BC");
            encipher.init(Cipher.ENCRYPT_MODE, secret, STATIC_IV);
            return new EncryptionContext(encipher, wrappedKey);
        } catch (Exception e) {
            log.error("Get cipher error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Expects X.509 SubjectPublicKeyInfo encoded bytes, such as an RSA public key in DER form.
     */
    public static Key loadPublicKey(byte[] keyMaterial)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
        X509EncodedKeySpec pkSpec = new X509EncodedKeySpec(keyMaterial);
        KeyFactory keyFactory = KeyFactory.getInstance(PUBLIC_KEY_TYPE, "BC");
        return keyFactory.generatePublic(pkSpec);
    }

    private static byte[] wrap(Key sessionKey, Key wrapperKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(ASYM_TRANSFORMATION, "BC");
        // Wrap mode with OAEP padding encrypts the encoded secret key bytes under the RSA public
        // key.
        cipher.init(Cipher.WRAP_MODE, wrapperKey);
        return cipher.wrap(sessionKey);
    }

    private static SecretKey generateSecretKey(SecureRandom secureRandom)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator kg = KeyGenerator.getInstance(SECRET_KEY_TYPE, "BC");
        // The SecureRandom created in get is the randomness source for key generation.
        kg.init(SECRET_KEY_STRENGTH, secureRandom);
        return kg.generateKey();
    }
}
