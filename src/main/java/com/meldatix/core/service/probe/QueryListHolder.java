/*
 * Immutable snapshot of one loaded query script: queries, engine-to-versions map and script
 * version; Lombok rejects null fields.
 */
package com.meldatix.core.service.probe;

import com.meldatix.core.model.query.RemoteQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;
import lombok.Value;

@Value
public class QueryListHolder {
    @NonNull
    List<RemoteQuery> queries;

    @NonNull
    Map<String, Set<String>> supportedEngineVersions;

    @NonNull
    String version;
}
