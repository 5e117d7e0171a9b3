/*
 * Chooses the result saver from the stored store-method preference. The batch savers come from
 * object factories, so each call yields a fresh prototype with its own archive. The server saver
 * is the single injected instance and is returned on every request.
 */
package com.meldatix.core.service.probe.saver;

import com.meldatix.core.configuration.PreferenceKeys;
import com.meldatix.core.service.probe.ResultsSaver;

import java.util.function.Supplier;
import java.util.prefs.Preferences;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Lazy
@Slf4j
public class ResultSaverFactory implements Supplier<ResultsSaver> {

    @Autowired
    private Preferences prefs;

    @Autowired
    private ZipUploaderResultsSaver serverResultsSaver;

    @Autowired
    private ObjectFactory<BatchZipResultSaver> batchZipResultSaverFactory;

    @Autowired
    private ObjectFactory<BatchEncryptedZipResultSaver> batchEncryptedZipResultSaverFactory;

    @Override
    @NonNull
    public ResultsSaver get() {
        String methodName = prefs.get(PreferenceKeys.STORE_METHOD, null);
        // A missing preference is filled with the default method's name and persisted, so later
        // calls read the same choice.
        if (methodName == null) {
            methodName = ResultsSaver.Method.DEFAULT.name();
            prefs.put(PreferenceKeys.STORE_METHOD, methodName);
        }
        // valueOf throws IllegalArgumentException when the stored name matches no constant.
        ResultsSaver.Method method = ResultsSaver.Method.valueOf(methodName);
        log.info("Requested " + method.name() + " saver");
        switch (method) {
            case BATCH_ZIP: return batchZipResultSaverFactory.getObject();
            case BATCH_ZIP_ENCRYPTED: return batchEncryptedZipResultSaverFactory.getObject();
            case SERVER: return serverResultsSaver;
            // Any constant without a case above ends up here.
            default: throw new UnsupportedOperationException(
                "Store method '" + method + "' is not supported!"
            );
        }
    }

}
