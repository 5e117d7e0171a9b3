/*
 * Stores each finished database probe report through a ResultsSaver and reports the outcome to
 * this listener's own success and failure callbacks. It then passes each event on to the inherited
 * handling. Saving happens per connection when its probe finishes. The saver's finish step runs
 * when the whole batch ends.
 */
package com.meldatix.core.service.probe;

import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.dto.LogMessageDto;
import com.meldatix.core.model.probe.ProbeListener;
import com.meldatix.core.model.report.Report;

import java.io.IOException;

import lombok.NonNull;

public class ResultSavingProbeListener extends ProbeListener {

    private final ResultsSaver saver;

    public ResultSavingProbeListener(@NonNull ResultsSaver saver) {
        this.saver = saver;
    }

    public ResultSavingProbeListener(@NonNull ResultsSaver saver, ProbeListener chained) {
        super(chained);
        this.saver = saver;
    }

    @Override
    public void onDatabaseProbeFinished(Report results, DatabaseConnectionModel connectionModel) {
        // Any exception is sent to onResultsSaveFailure instead of being thrown, including one
        // from the required-field check. This lets the inherited handler below still run for this
        // connection.
        try {
            results.checkRequiredPresent();
            LogMessageDto storedTo = saver.saveResults(connectionModel, results);
            onResultsSaved(connectionModel, results, storedTo);
        } catch (Exception e) {
            onResultsSaveFailure(connectionModel, results, e);
        }
        super.onDatabaseProbeFinished(results, connectionModel);
    }

    @Override
    public void afterBatchProbeFinished() {
        // An IOException from finish goes to onSaverFinishFailure. Any other exception propagates
        // and skips the inherited call.
        try {
            onSaverFinishSuccess(saver.finish());
        } catch (IOException e) {
            onSaverFinishFailure(e);
        }
        super.afterBatchProbeFinished();
    }

}
