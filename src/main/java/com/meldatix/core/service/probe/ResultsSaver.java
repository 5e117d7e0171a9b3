/*
 * Defines how one connection's finished report is stored, plus an end-of-batch step. It also names
 * the available storage methods, with helpers that classify a method given as a string.
 */
package com.meldatix.core.service.probe;

import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.dto.LogMessageDto;
import com.meldatix.core.model.report.Report;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public interface ResultsSaver {

    LogMessageDto saveResults(DatabaseConnectionModel connectionModel, Report report) throws IOException;

    /**
     * The default finish step only returns the text "Done", for savers with nothing to flush at
     * batch end.
     */
    default String finish() throws IOException {
        return "Done";
    }

    enum Method {
        BATCH_ZIP,
        BATCH_ZIP_ENCRYPTED,
        SERVER;

        public static final Method DEFAULT = SERVER;
        public static final Method OFFLINE_FALLBACK = BATCH_ZIP_ENCRYPTED;

        /**
         * The comparison ignores case, and a null method name gives false.
         */
        public static boolean isOnline(String method) {
            return StringUtils.equalsIgnoreCase(method, SERVER.name());
        }

        /**
         * True for SERVER or BATCH_ZIP_ENCRYPTED in any letter case. BATCH_ZIP and null give
         * false.
         */
        public static boolean isSecure(String method) {
            return StringUtils.equalsAnyIgnoreCase(method, SERVER.name(), BATCH_ZIP_ENCRYPTED.name());
        }
    }
}
