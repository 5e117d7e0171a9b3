/*
 * Configures the batch zip saver so each archive file gets the .mgv extension and its bytes pass
 * through the report encryption context, with .csv entries inside.
 */
package com.meldatix.core.service.probe.saver;

import com.meldatix.core.service.encryption.EncryptedStreamWrapper;
import com.meldatix.core.service.encryption.EncryptionContextProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class BatchEncryptedZipResultSaver extends BatchZipResultSaver {

    BatchEncryptedZipResultSaver(
        @Qualifier("report") EncryptionContextProvider encryptionContextProvider
    ) {
        // The encrypt method reference becomes the stream wrapper, applied to the raw file stream
        // before the zip layer is built on top of it.
        super(".mgv", ".csv", new EncryptedStreamWrapper(encryptionContextProvider)::encrypt);
    }

}
