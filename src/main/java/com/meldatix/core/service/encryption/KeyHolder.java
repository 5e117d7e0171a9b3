/*
 * Reads and writes the public key file whose path comes from configuration, and computes
 * fingerprints of key bytes for display. The path is made absolute once, at construction, against
 * the working directory at that time. Both fingerprint methods return the error message text in
 * place of a fingerprint when the digest algorithm is unavailable, so callers get a string either
 * way.
 */
package com.meldatix.core.service.encryption;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class KeyHolder {

    private static final Logger log = LoggerFactory.getLogger(KeyHolder.class);
    
    private final Path pubKeyPath;

    @Autowired
    public KeyHolder(@Value("${migvfx.encryption.key}") String pubKeyFileName) {
        this.pubKeyPath = Paths.get(pubKeyFileName).toAbsolutePath();
    }

    public void savePublicKeyMaterial(byte[] keyMaterial) throws IOException {
        // Files.write with no options creates the file, or truncates an existing one, so the
        // previous key is replaced.
        Files.write(pubKeyPath, keyMaterial);
    }

    public byte[] getPublicKeyMaterial() {
        try {
            return Files.readAllBytes(pubKeyPath);
        } catch (IOException e) {
            // Rethrown unchecked so callers need not declare IOException. The original exception
            // is kept as the cause.
            throw new UncheckedIOException("Could not read public key file", e);
        }
    }

    public String sha256(byte[] keyMaterial) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] fingerprint = md.digest(keyMaterial);
            // A 32-byte SHA-256 digest encodes to a 44-character Base64 string, padding included.
            return Base64.toBase64String(fingerprint);
        } catch (NoSuchAlgorithmException e) {
            String message = "Could not find MessageDigest object to calculate public key SHA256";
            log.error(message, e);
            return message;
        }
    }

    public String sha1(byte[] keyMaterial) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] fingerprint = md.digest(keyMaterial);
            StringBuilder sha1FingerprintBuilder = new StringBuilder();
            for (byte b : fingerprint) {
                // Masking with 0xFF maps the signed byte to 0..255 before hex conversion, as two
                // digits. For example, byte -1 becomes "ff" and byte 11 becomes "0b".
                sha1FingerprintBuilder.append(String.format("%02x", b & 0xFF)).append(':');
            }
            // Drops the colon added after the last byte. SHA-1 gives 20 bytes, so the result has
            // 20 hex pairs and 19 colons, 59 characters in all.
            sha1FingerprintBuilder.deleteCharAt(sha1FingerprintBuilder.length() - 1);
            return sha1FingerprintBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            String message = "Could not find MessageDigest object to calculate public key SHA1";
            log.error(message, e);
            return message;
        }
    }

}
