package com.meldatix.core.model.probe;

import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.report.Report;

import java.util.List;

import lombok.Data;

/**
 * A planned probe of one database: the stages to run and the report they fill.
 */
@Data
public class ProbeInstance {
    private final DatabaseConnectionModel database;
    private final Report destination;
    private final List<ProbeStage> stages;
}
