/*
 * Collects the reports from successive saveResults calls into one zip archive per saver instance.
 * The archive is created on the first save and closed by finish. The file gets a timestamped name
 * in the working directory, with a number added when that name exists, and its output stream can
 * be passed through a wrapper before zipping. The reportCompressor field is the shared state:
 * saveResults, finish and initialization are synchronized on the instance, and a save after finish
 * starts a fresh archive.
 */
package com.meldatix.core.service.probe.saver;

import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.dto.LogMessageDto;
import com.meldatix.core.model.report.Report;
import com.meldatix.core.service.probe.ResultsSaver;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Primary
public class BatchZipResultSaver implements ResultsSaver {
    private static final Logger log = LoggerFactory.getLogger(BatchZipResultSaver.class);
    /**
     * Hyphens instead of colons keep the time part usable inside a file name.
     */
    private static final DateTimeFormatter FILENAME_SAFE_DATE_TIME_FORMATTER =
      DateTimeFormatter.ofPattern("yyyy-MM-dd@HH-mm-ss");

    /**
     * Argument 1 is the timestamp, 2 the archive extension and 3 the counter; the default format
     * leaves the counter out.
     */
    private static final String DEFAULT_FILE_NAME_FORMAT = "db_scan_%1$s%2$s";
    private static final String COUNTED_FILE_NAME_FORMAT = "db_scan_%1$s_(%3$s)%2$s";

    private final String archExt;
    private final String entryExt;

    /**
     * Falls back to identity when no wrapper is given, so the stream can always be passed through
     * it without a null check.
     */
    private final Function<OutputStream, OutputStream> streamWrapper;
    private ReportToZipCompressor reportCompressor = null;

    public BatchZipResultSaver() {
        this(".zip", ".csv", null);
    }

    BatchZipResultSaver(
        String archExt, String entryExt,
        Function<OutputStream, OutputStream> zipStreamWrapper
    ) {
        this.archExt = archExt;
        this.entryExt = entryExt;
        this.streamWrapper = zipStreamWrapper != null ? zipStreamWrapper : Function.identity();
    }

    private ReportToZipCompressor getReportCompressor() {
        return Objects.requireNonNull(reportCompressor,
          "Report destination file is not initialized!");
    }

    /**
     * Refuses to replace an existing compressor, so an open archive is never dropped without being
     * closed.
     */
    private void setReportCompressor(ReportToZipCompressor reportDestination) {
        if (reportCompressor != null) {
            var message = "Report destination is already initialized!";
            log.error(message);
            throw new IllegalStateException(message);
        }
        this.reportCompressor = reportDestination;
    }

    @Override
    public final synchronized LogMessageDto saveResults(
            DatabaseConnectionModel connectionModel,
            Report report) throws IOException {
        initStreamIfNeeded();
        // write returns the report's entry path, which is appended to the archive path in the
        // message.
        return getSuccessSaveMessage(getReportCompressor().write(report));
    }

    private LogMessageDto getSuccessSaveMessage(String entryPath) {
        return new LogMessageDto("Saved to zip file: " + getReportCompressor().getFilePath() +
          "/" + entryPath);
    }

    @Override
    public synchronized String finish() throws IOException {
        // The field is cleared before close, so even if close throws, a later save creates a new
        // archive instead of reusing a closed one.
        var compressor = reportCompressor;
        if (compressor == null) {
            return "No results were saved!";
        }
        reportCompressor = null;
        compressor.close();
        return successMessage(compressor);
    }

    private String successMessage(ReportToZipCompressor compressor) {
        return "Saved to " + compressor.getFilePath().toAbsolutePath();
    }

    /**
     * Synchronized like its callers; the instance lock is reentrant, so the nested call from
     * saveResults does not block.
     */
    private synchronized void initStreamIfNeeded() throws IOException {
        if (reportCompressor == null) {
            setReportCompressor(reportDestination());
        }
    }

    // Tries numbered file names until one that does not exist yet is found
    private ReportToZipCompressor reportDestination() throws IOException {
        int counter = 0;
        while (true) {
            // Counters 0 through 100 are tried, which is 101 names, before giving up.
            if (counter > 100) {
                throw new IllegalStateException(
                  "Too many tries on creating output file. Check permissions for creating new file.");
            }
            Path reportFilePath = reportFilePath(counter);
            // CREATE_NEW still throws if the file appears between this check and the open, so an
            // existing file is never overwritten.
            if (!Files.exists(reportFilePath)) {
                OutputStream result = Files.newOutputStream(reportFilePath,
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                // Wrapping happens before the zip stream is layered on, so the wrapper receives
                // the finished zip bytes.
                result = streamWrapper.apply(result);
                return new ReportToZipCompressor(result, entryExt, reportFilePath);
            }
            ++counter;
        }
    }

    public Path reportFilePath(int counter) {
        // The clock is read on every call, so successive tries may carry different timestamps.
        LocalDateTime dateTime = LocalDateTime.now();
        // With the default extensions, counter 0 gives db_scan_<time>.zip and counter 3 gives
        // db_scan_<time>_(3).zip.
        String format = counter <= 0 ?
          DEFAULT_FILE_NAME_FORMAT :
          COUNTED_FILE_NAME_FORMAT;
        var fname = String.format(
          format,
          dateTime.format(FILENAME_SAFE_DATE_TIME_FORMATTER),
          archExt,
          counter
        );
        // The path is relative, so it resolves against the process working directory.
        return Paths.get(fname);
    }

}
