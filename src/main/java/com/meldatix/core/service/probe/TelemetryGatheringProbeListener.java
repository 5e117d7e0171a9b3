/*
 * Records timing and per-query execution details for each database probe and writes them into that
 * probe's report. When a probe starts, it stamps a start time into the report and opens a
 * collection record keyed by the connection model. Each executed or failed query adds an entry to
 * that record. When the probe finishes, it stamps the end time and saves the collected record into
 * the report. Query and finish events for a connection require that connection's start event to
 * have come first. The concurrent map lets events for different connections arrive from different
 * threads.
 */
package com.meldatix.core.service.probe;

import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.dto.QueryExecutionInfo;
import com.meldatix.core.model.probe.ProbeListener;
import com.meldatix.core.model.query.QueryFailure;
import com.meldatix.core.model.query.RemoteQuery;
import com.meldatix.core.model.report.CollectionRecord;
import com.meldatix.core.model.report.Record;
import com.meldatix.core.model.report.Report;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class TelemetryGatheringProbeListener extends ProbeListener {
    /**
     * The connection model's equals and hashCode decide which record an event lands in. A second
     * start for an equal model replaces the earlier record, and entries are never removed.
     */
    private ConcurrentMap<DatabaseConnectionModel, Record> executionInfo = new ConcurrentHashMap<>();

    public TelemetryGatheringProbeListener(ProbeListener chained) {
        super(chained);
    }

    @Override
    public void onDatabaseProbeStarted(int queryCount, DatabaseConnectionModel connectionModel, Report report) {
        logStartTime(report);
        executionInfo.put(connectionModel, new CollectionRecord("telemetry_query_execution_info"));
        super.onDatabaseProbeStarted(queryCount, connectionModel, report);
    }

    @Override
    public void onDatabaseProbeFinished(Report results, DatabaseConnectionModel connectionModel) {
        logFinishTime(results);
        // The lookup yields null unless onDatabaseProbeStarted ran for this connection first.
        executionInfo.get(connectionModel).saveTo(results);
        super.onDatabaseProbeFinished(results, connectionModel);
    }

    @Override
    public void afterQueryExecuted(RemoteQuery query, Record result, DatabaseConnectionModel connectionModel) {
        executionInfo.get(connectionModel).fillValue(QueryExecutionInfo.success(query.getName(), result));
        super.afterQueryExecuted(query, result, connectionModel);
    }

    @Override
    public void onQueryFailed(QueryFailure queryFailure, DatabaseConnectionModel connectionModel) {
        executionInfo.get(connectionModel).fillValue(QueryExecutionInfo.failure(queryFailure));
        super.onQueryFailed(queryFailure, connectionModel);
    }

    private void logStartTime(Report report) {
        Record result = new CollectionRecord("telemetry_scan_start");
        // Uses the system default zone, formatted with offset and zone id in ISO form.
        result.fillValue("Scan Start Time", DateTimeFormatter.ISO_ZONED_DATE_TIME.format(ZonedDateTime.now()));
        result.saveTo(report);
    }

    private void logFinishTime(Report report) {
        Record result = new CollectionRecord("telemetry_scan_end");
        result.fillValue("Scan End Time", DateTimeFormatter.ISO_ZONED_DATE_TIME.format(ZonedDateTime.now()));
        result.saveTo(report);
    }
}
