/*
 * Wraps an output stream so that it first receives a plain header holding the length and bytes of
 * a wrapped session key, then everything written through the returned stream, encrypted by the
 * context's cipher. The supplier provides a new context on each call. That context is destroyed
 * when the returned stream is closed, or at once if setting up the stream fails.
 */
package com.meldatix.core.service.encryption;

import com.meldatix.core.model.EncryptionContext;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.function.Supplier;

import javax.crypto.CipherOutputStream;

public class EncryptedStreamWrapper {

    private final Supplier<EncryptionContext> encryptionContextSupplier;

    public EncryptedStreamWrapper(Supplier<EncryptionContext> encryptionContextSupplier) {
        this.encryptionContextSupplier = encryptionContextSupplier;
    }

    public OutputStream encrypt(OutputStream os) {
        DataOutputStream dataStream = new DataOutputStream(os);
        EncryptionContext ctx = encryptionContextSupplier.get();
        try {
            writeWrappedKey(dataStream, ctx.getWrappedKey());
            // The cipher stream wraps os directly. DataOutputStream does not buffer, so the header
            // bytes are already in os ahead of the ciphertext.
            CipherOutputStream cipherOutputStream = new CipherOutputStream(os, ctx.getCipher());
            return new OnCloseActionOutputStream(cipherOutputStream, () -> destroy(ctx));
        } catch (RuntimeException e) {
            destroy(ctx);
            throw e;
        } catch (IOException e) {
            destroy(ctx);
            throw new UncheckedIOException(e);
        }
    }

    private void destroy(EncryptionContext ctx) {
        if (ctx != null) {
            ctx.destroy();
        }
    }

    private void writeWrappedKey(DataOutputStream stream, byte[] wrappedKey) throws IOException {
        // The length is a 4-byte big-endian int, so a 256-byte wrapped key yields a 260-byte
        // header.
        stream.writeInt(wrappedKey.length);
        stream.write(wrappedKey);
    }

    private static class OnCloseActionOutputStream extends FilterOutputStream {
        final Runnable action;

        OnCloseActionOutputStream(OutputStream out, Runnable action) {
            super(out);
            this.action = action;
        }

        @Override
        public void close() throws IOException {
            try {
                // Closing the cipher stream finishes the cipher and flushes its last output. The
                // finally block destroys the context even if that close throws.
                super.close();
            } finally {
                action.run();
            }
        }
    }
}
