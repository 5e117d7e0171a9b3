/*
 * Writes reports into a zip stream. Each report becomes an empty entry named by its store path,
 * followed by one CSV entry per named collection, prefixed with that path. The stream passed to
 * the constructor is wrapped in a ZipOutputStream, and close closes it, so the caller hands over
 * ownership. Writes are synchronized on the zip stream so that concurrent writers do not
 * interleave entries.
 */
package com.meldatix.core.service.probe.saver;

import com.meldatix.core.model.report.Report;
import com.meldatix.core.service.Csv;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Slf4j
class ReportToZipCompressor implements Closeable {

    private final ZipOutputStream out;
    private final String entryExt;
    private final Path filePath;

    public ReportToZipCompressor(OutputStream out, String entryExt, Path filePath) {
        this.out = new ZipOutputStream(out);
        this.entryExt = entryExt;
        this.filePath = filePath;
    }

    public String write(Report report) throws IOException {
        var collections = report.getCollectionRecords();
        var path = report.getStorePath();
        // The store path is used unchanged as the name of an entry with no data; a name ending in
        // a slash makes it a directory entry.
        var entry = new ZipEntry(path);
        synchronized (out) {
            out.putNextEntry(entry);
            out.closeEntry();
            writeCollections(path, entryExt, collections);
            // Flushing after each report pushes its finished entries on toward the underlying
            // stream.
            out.flush();
        }
        return path;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    private void writeCollections(
            String entryPrefix, String entrySuffix,
            Map<String, Collection<String[]>> collections) throws IOException {
        for (var entry : collections.entrySet()) {
            // With prefix reports/, key users and suffix .csv, the entry is named
            // reports/users.csv.
            String entryName = entryPrefix + entry.getKey() + entrySuffix;
            var zipEntry = new ZipEntry(entryName);
            synchronized (out) {
                out.putNextEntry(zipEntry);
                writeCollection(entry);
                out.closeEntry();
            }
        }
    }

    private void writeCollection(@NonNull Map.Entry<String, Collection<String[]>> entry)
            throws IOException {
        // Each collection is encoded as UTF-8 CSV into a memory buffer that starts at 4 KiB and
        // grows as needed. Closing the writer flushes its buffered characters into that buffer
        // before the bytes are copied.
        var outputStream = new ByteArrayOutputStream(4*1024);
        var writer = getWriter(outputStream);
        Csv.writeRecord(writer, entry.getValue());
        writer.close();
        synchronized (out) {
            writeData(out, outputStream.toByteArray());
        }
    }

    private BufferedWriter getWriter(OutputStream outputStream) {
        return new BufferedWriter(
            new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)
        );
    }

    protected void writeData(@NonNull ZipOutputStream out, @NonNull byte[] data) throws IOException {
        synchronized (out) {
            out.write(data);
        }
    }

    /**
     * This is null when the stream has no file behind it, as for in-memory archives.
     */
    public Path getFilePath() {
        return filePath;
    }
}
