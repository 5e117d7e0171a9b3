/*
 * Pairs a connection factory with the queries to run through it; Lombok generates the constructor,
 * getters, equals, hashCode and toString.
 */
package com.meldatix.core.model.probe;

import com.meldatix.core.model.connection.AbstractConnectionFactory;
import com.meldatix.core.model.query.RemoteQuery;

import java.util.List;

import lombok.Data;

@Data
public class ProbeStage {
    private final AbstractConnectionFactory connectionFactory;
    private final List<RemoteQuery> queries;
}
