package com.meldatix.core.model.query;

import java.sql.SQLException;

import lombok.Data;

/**
 * One query that failed, with the exception the database gave for it.
 */
@Data
public class QueryFailure {
    private final String queryName;
    private final SQLException exception;
}
