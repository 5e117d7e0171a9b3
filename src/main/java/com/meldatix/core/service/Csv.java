/*
 * Reads and writes delimited text through Apache Commons CSV in two fixed formats. The first is a
 * colon-separated configuration format whose first row names the columns. The second is a
 * comma-separated record format where the literal text null stands for a null value. Parsed
 * configuration comes back as one column-to-value map per data row, and getBooleanProperty reads
 * flags from such a map.
 */
package com.meldatix.core.service;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;

public final class Csv {

    /**
     * Quotes a value only when it needs it, escapes with a backslash, and uses "null" for null in
     * both directions: null fields are written as null and a null field is read back as Java null.
     */
    private static final CSVFormat ZIP_RECORD_FORMAT
            = CSVFormat.DEFAULT.withNullString("null")
                               .withQuoteMode(QuoteMode.MINIMAL)
                               .withEscape('\\');

    private static final CSVFormat CSV_CONFIG_FORMAT
            = CSVFormat.DEFAULT.withFirstRecordAsHeader()
                               .withDelimiter(':');

    /**
     * Each record becomes a map keyed by the header names, so a header row "name:enabled" followed
     * by "a:true" yields one map {name=a, enabled=true}.
     */
    @NonNull
    public static List<Map<String, String>> parseConfig(Reader reader) throws IOException {
        return CSV_CONFIG_FORMAT.parse(reader)
                                .getRecords()
                                .stream()
                                .map(CSVRecord::toMap)
                                .collect(Collectors.toList());
    }

    public static void writeConfig(@NonNull Appendable writer, @NonNull Iterable<List<String>> rows) throws IOException {
        CSV_CONFIG_FORMAT.print(writer)
                         .printRecords(rows);
    }

    public static void writeRecord(@NonNull Appendable writer, @NonNull Iterable<String[]> rows) throws IOException {
        ZIP_RECORD_FORMAT.print(writer)
                         .printRecords(rows);
    }

    public static boolean getBooleanProperty(Map<String, String> map, String key, boolean defaultValue) {
        // A missing key gives the default, but any value other than "true" in any letter case
        // reads as false, so "yes" and "1" both give false.
        String sValue = map.get(key);
        return sValue == null ? defaultValue : Boolean.parseBoolean(sValue);
    }

    private Csv() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
