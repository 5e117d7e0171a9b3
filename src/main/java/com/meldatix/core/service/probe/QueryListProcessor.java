/*
 * Converts parsed queries into RemoteQuery objects and merges their engine and version data into
 * an unmodifiable map of supported versions per engine.
 */
package com.meldatix.core.service.probe;

import com.meldatix.core.model.query.RemoteQuery;
import com.meldatix.core.model.report.CollectionRecord;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
class QueryListProcessor {

    List<RemoteQuery> parseRemoteQueries(List<ParsedQuery> queries) {
        // One RemoteQuery per parsed query, in the same order.
        return queries.stream()
                .map(this::buildRemoteQuery)
                .collect(Collectors.toList());
    }

    private RemoteQuery buildRemoteQuery(ParsedQuery parsedQuery) {
        return RemoteQuery.builder()
                .name(parsedQuery.getName())
                .query(parsedQuery.getQuery())
                .dbEngine(parsedQuery.getEngine())
                .supportedVersions(parsedQuery.getVersions())
                .flags(parsedQuery.getFlags())
                .recordFactory(CollectionRecord::new)
                .build();
    }

    Map<String, Set<String>> parseSupportedEngineVersions(List<ParsedQuery> queries) {
        Map<String, Set<String>> result = new HashMap<>();

        for (ParsedQuery query : queries) {
            String engine = query.getEngine();
            Collection<String> versions = query.getVersions();

            // Versions for the same engine are merged into one sorted set; for example {"11","12"}
            // and {"12","13"} become {"11","12","13"}, with duplicates dropped and ordering by
            // string comparison.
            result.compute(engine, (k, v) -> {
                if (v == null) {
                    return new TreeSet<>(versions);
                }

                v.addAll(versions);
                return v;
            });
        }
        // The sets stay mutable while merging and are wrapped only after all queries are seen.
        for (Map.Entry<String, Set<String>> entry : result.entrySet()) {
            entry.setValue(Collections.unmodifiableSet(entry.getValue()));
        }
        return Collections.unmodifiableMap(result);
    }
}
