/*
 * Describes one named SQL query bound to a database engine and a set of version prefixes. It runs
 * the query through a JDBC Statement and hands the result set to its RecordFactory. Lombok
 * generates the builder, the all-args constructor, the accessors, and null checks on every field;
 * supportedVersions has no getter.
 */
package com.meldatix.core.model.query;

import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.report.Record;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Comparator;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;

import org.springframework.util.StringUtils;

@Data
@Builder
@AllArgsConstructor
public class RemoteQuery implements SimpleQuery<Record> {
    @lombok.NonNull
    private final String name;
    @lombok.NonNull
    private final String query;
    @lombok.NonNull
    private final String dbEngine;
    @lombok.NonNull
    @Getter(AccessLevel.NONE)
    private final Collection<String> supportedVersions;
    @lombok.NonNull
    private final Collection<String> flags;
    @lombok.NonNull
    private final RecordFactory recordFactory;


    public boolean isSupported(@lombok.NonNull DatabaseConnectionModel connectionModel) {
        return isSupported(connectionModel.getEngine(), connectionModel.getVersion());
    }

    /**
     * Only the passed engine is trimmed before a case-insensitive match. A version matches when it
     * starts with any listed prefix, for example "12.4" against "12". Picking the longest prefix
     * with max does not change the boolean.
     */
    private boolean isSupported(@lombok.NonNull String dbEngine, @lombok.NonNull String version) {
        return dbEngine.trim().equalsIgnoreCase(this.dbEngine) &&
                supportedVersions.stream().filter(version::startsWith).max(Comparator.comparingInt(String::length)).isPresent();
    }

    @Override
    public Record execute(Statement st) throws SQLException {
        String trimmedQuery = query.trim();
        // A query that is blank after trimming returns null and never touches the statement.
        if (StringUtils.isEmpty(trimmedQuery)) {
            return null;
        }
        // Try-with-resources closes the result set as soon as the factory returns, so the factory
        // has to read every row it needs before returning.
        try (ResultSet rs = st.executeQuery(trimmedQuery)) {
            return recordFactory.makeRecord(name, rs);
        }
    }

}
