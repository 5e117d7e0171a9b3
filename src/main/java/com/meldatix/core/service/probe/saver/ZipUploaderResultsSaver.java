/*
 * Uploads each report to the server as an in-memory zip and also saves it to an encrypted local
 * archive through the fallback saver. The local copy is written first, so it exists even when the
 * upload fails. finish closes only that local archive. Server replies with an HTTP error status
 * are turned into FailedLoadDataToServerException, which carries the status code.
 */
package com.meldatix.core.service.probe.saver;

import com.meldatix.core.exception.FailedLoadDataToServerException;
import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.dto.LogMessageDto;
import com.meldatix.core.model.report.Report;
import com.meldatix.core.service.api.ApiClient;
import com.meldatix.core.service.probe.ResultsSaver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@NoArgsConstructor
@Slf4j
class ZipUploaderResultsSaver implements ResultsSaver {

    @Autowired
    private ApiClient apiClient;

    @Autowired
    private BatchEncryptedZipResultSaver fallbackSaver;

    @Override
    public LogMessageDto saveResults(DatabaseConnectionModel connectionModel, Report report) throws IOException {
        // The local save's return message is discarded; only the server result is reported back.
        fallbackSaver.saveResults(connectionModel, report);
        try {
            // Slashes are removed from the store path, so scans/run1/ gives scansrun1.zip.
            var name = report.getStorePath().replace("/", "")+".zip";
            var result = apiClient.uploadZipToServer(write(report).toByteArray(),name);
            var stringBuilder = new StringBuilder();
            // The display strings of all returned database entries are joined without separators
            // to form the message detail.
            result.getDatabaseInfo().forEach(v -> stringBuilder.append(v.toDisplayString()));

            return new LogMessageDto(result.getMessage(),stringBuilder.toString());

        } catch (HttpStatusCodeException exception) {
            log.error("Failed to load results",exception);
            throw new FailedLoadDataToServerException(String.format("Invalid response: %s"
                    ,exception.getStatusCode()));
        }
    }

    @Override
    public String finish() throws IOException {
        return "Done, fallback result: " + fallbackSaver.finish();
    }

    private ByteArrayOutputStream write(Report report) {
        var zipToUpload = new ByteArrayOutputStream(32*1024);
        // No file path is passed because the archive lives only in memory. try-with-resources
        // closes the zip stream, writing its central directory into the buffer, before the method
        // returns.
        try(var report2zip = new ReportToZipCompressor(zipToUpload, ".csv", null)) {
            report2zip.write(report);
            return zipToUpload;
        } catch (IOException ex) {
            ex.printStackTrace();
            // I/O failures are rethrown unchecked because this method declares no checked
            // exceptions.
            throw new UncheckedIOException(ex);
        }
    }

}
