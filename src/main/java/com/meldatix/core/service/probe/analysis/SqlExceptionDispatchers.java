/*
 * Implements the credential check once per engine and picks the constant for a connection model by
 * its engine type. Oracle, MS_SQL and MySQL compare the vendor error code with known logon-failure
 * codes. PostgreSQL checks the SQLSTATE class instead. Every check returns false for a null
 * exception. getFor throws UnsupportedOperationException when the engine type has no map entry.
 */
package com.meldatix.core.service.probe.analysis;

import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.utils.EngineType;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

enum SqlExceptionDispatchers implements SqlExceptionDispatcherStrategy {
    ORACLE {
        private static final int ORACLE_LOGON_DENIED = 1017;
        @Override
        public boolean isBadCredentials(SQLException e) {
            return e != null && (e.getErrorCode() == ORACLE_LOGON_DENIED);
        }
    }, MS_SQL {
        static final int LOGON_FAILED = 18456;
        static final int USER_ACCOUNT_LOCKED = 18486;
        static final int PASSWORD_EXPIRED = 18488;
        @Override
        public boolean isBadCredentials(SQLException e) {
            // A locked account and an expired password also count as bad credentials here,
            // alongside a failed logon.
            if (e == null) return false;
            switch (e.getErrorCode()) {
                case LOGON_FAILED:
                case USER_ACCOUNT_LOCKED:
                case PASSWORD_EXPIRED:
                    return true;
                default:
                    return false;
            }
        }
    },
    POSTGRESQL {
        private static final String INVALID_AUTHORIZATION_SPECIFICATION = "28";

        @Override
        public boolean isBadCredentials(SQLException e) {
            // Matches the whole SQLSTATE class: "28000" and "28P01" both start with "28". A null
            // SQLSTATE gives false.
            return e != null && e.getSQLState() != null && e.getSQLState().startsWith(INVALID_AUTHORIZATION_SPECIFICATION);
        }
    },
    MYSQL {
        private static final int ER_ACCESS_DENIED_ERROR = 1045;

        @Override
        public boolean isBadCredentials(SQLException e) {
            return e != null && (e.getErrorCode() == ER_ACCESS_DENIED_ERROR);
        }
    };

    /**
     * Keyed by EngineType and read-only after the static block. An engine missing here makes
     * getFor throw.
     */
    private static Map<EngineType, SqlExceptionDispatchers> sqlExcDispatcherMap;

    static {
        Map<EngineType, SqlExceptionDispatchers> map = new HashMap<>();
        map.put(EngineType.ORACLE, ORACLE);
        map.put(EngineType.MS_SQL, MS_SQL);
        map.put(EngineType.MYSQL, MYSQL);
        map.put(EngineType.POSTGRESQL, POSTGRESQL);

        sqlExcDispatcherMap = Collections.unmodifiableMap(map);
    }

    static SqlExceptionDispatcherStrategy getFor(@NonNull DatabaseConnectionModel connectionModel) {
        EngineType engineType = EngineType.fromType(connectionModel.getEngine());
        return Optional.ofNullable(sqlExcDispatcherMap.get(engineType))
                .orElseThrow(() -> new UnsupportedOperationException("SqlExceptionDispatchers is unavailable for " + engineType.getType()));
    }
}
