/*
 * Classifies remote queries by name, case-sensitively. Names starting "addon_" are add-ons, and
 * add-ons also containing "workload" are workload queries. Names starting "util_" are not
 * reportable.
 */
package com.meldatix.core.service.probe.analysis;

import com.meldatix.core.model.query.RemoteQuery;

import org.springframework.stereotype.Service;

@Service
public class QueryAnalyzer {

    private static final String ADDON_PREFIX = "addon_";
    private static final String WORKLOAD_FLAG = "workload";
    private static final String UTIL_PREFIX = "util_";

    public boolean isWorkloadQuery(RemoteQuery query) {
        return isAddon(query) && query.getName().contains(WORKLOAD_FLAG);
    }

    public boolean isAddon(RemoteQuery query) {
        return query.getName().startsWith(ADDON_PREFIX);
    }

    public boolean isReportable(RemoteQuery query) {
        return !query.getName().startsWith(UTIL_PREFIX);
    }
}
