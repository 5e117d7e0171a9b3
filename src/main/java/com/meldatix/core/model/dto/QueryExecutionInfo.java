/*
 * Turns a query outcome into a six-column string row: name, success flag, result count, error
 * code, SQL state and error message.
 */
package com.meldatix.core.model.dto;

import com.meldatix.core.model.query.QueryFailure;
import com.meldatix.core.model.report.Record;

public class QueryExecutionInfo {
    public static String[] success(String name, Record record) {
        return toRow(name, true, record.rowsCount(), null, null, null);
    }

    /**
     * Newlines become spaces and the ends are trimmed, so " bad\nquery " yields "bad query"; a
     * null message becomes the text null.
     */
    public static String[] failure(QueryFailure failure) {
        return toRow(failure.getQueryName(),
                false,
                null,
                String.valueOf(failure.getException().getMessage()).replace('\n', ' ').trim(),
                failure.getException().getSQLState(),
                failure.getException().getErrorCode()
        );
    }

    private static String[] toRow(String name, boolean successful, Integer resultsCount, String errorMessage, String sqlState, Integer errorCode) {
        // The array order differs from the parameter order. Absent values, as in success rows,
        // become the text "null".
        return new String[]{name, String.valueOf(successful), String.valueOf(resultsCount), String.valueOf(errorCode), String.valueOf(sqlState), String.valueOf(errorMessage)};
    }
}
