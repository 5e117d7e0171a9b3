/*
 * Test helpers that read back what the result savers wrote. One takes a saved file from a saver's
 * message, one lists a zip's entries as text, and one opens an encrypted archive by unwrapping its
 * AES key with an RSA private key before unzipping the rest.
 */
package com.meldatix.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;

/**
 * Reads back what the savers wrote.
 */
public final class Archives {

    /**
     * The archive named in a saver's "Saved to /path" message; read, then deleted.
     */
    public static byte[] takeSaved(String saverMessage) throws Exception {
        // Everything from the first '/' on is taken as the path, so "Saved to /tmp/r.zip" gives
        // /tmp/r.zip; a message with no '/' makes indexOf return -1 and substring throw.
        Path file = Paths.get(saverMessage.substring(saverMessage.indexOf('/')));
        try {
            return Files.readAllBytes(file);
        } finally {
            // Deleted in finally, so the file is removed even when the read fails.
            Files.delete(file);
        }
    }

    /**
     * Entry name to content.
     */
    public static Map<String, String> entries(InputStream zip) throws Exception {
        // The TreeMap keeps entry names sorted, so key sets print in a stable order; a repeated
        // entry name keeps the last content.
        Map<String, String> result = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(zip)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // readAllBytes stops at the end of the current entry, and its bytes are decoded as
                // UTF-8.
                result.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    public static Map<String, String> entries(byte[] zip) throws Exception {
        return entries(new ByteArrayInputStream(zip));
    }

    /**
     * An encrypted archive: the wrapped AES key's length and bytes, then the zip under AES/GCM.
     */
    public static Map<String, String> decrypt(byte[] archive, Key privateKey) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(archive));
        // The first four bytes are a big-endian int giving the wrapped key's length.
        byte[] wrapped = new byte[in.readInt()];
        in.readFully(wrapped);
        Cipher unwrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "BC");
        unwrap.init(Cipher.UNWRAP_MODE, privateKey);
        Key secret = unwrap.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
        // The archive carries no IV of its own: the length, the wrapped key and the ciphertext are
        // all there is, and the IV here is twelve zero bytes.
        cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(new byte[12]));
        // The cipher stream decrypts the bytes after the wrapped key as the zip reader pulls them.
        return entries(new CipherInputStream(in, cipher));
    }

    private Archives() {
    }
}
