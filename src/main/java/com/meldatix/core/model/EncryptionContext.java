/*
 * Pairs a cipher with its wrapped key and lets the key bytes be zeroed exactly once through
 * destroy. After that, getWrappedKey throws, while getCipher still returns the cipher.
 */
package com.meldatix.core.model;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.security.auth.Destroyable;

public class EncryptionContext implements Destroyable {

    private final Cipher cipher;
    private final byte[] wrappedKey;

    private boolean isDestroyed = false;

    public EncryptionContext(Cipher cipher, byte[] wrappedKey) {
        this.cipher = cipher;
        this.wrappedKey = wrappedKey;
    }

    @Override
    public void destroy() {
        if (!isDestroyed) {
            isDestroyed = true;
            // Zeroes the caller's own array, because the constructor stores the reference and does
            // not copy it; repeated destroy calls do nothing.
            Arrays.fill(wrappedKey, (byte) 0);
        }
    }

    public Cipher getCipher() {
        return cipher;
    }

    public byte[] getWrappedKey() {
        if (isDestroyed)
            throw new IllegalStateException("EncryptionContext is already destroyed");
        return wrappedKey;
    }

    @Override
    public boolean isDestroyed() {
        return isDestroyed;
    }

}
