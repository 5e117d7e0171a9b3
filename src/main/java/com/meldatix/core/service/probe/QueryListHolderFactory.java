/*
 * Loads the query script at construction and serves the parsed result as a shared QueryListHolder.
 * The first line of the reader gives the script version; the remaining lines are parsed into
 * queries checked by one validator per engine type, and QueryListProcessor turns them into
 * RemoteQuery objects and a supported-versions map. A read-write lock guards the holder: get()
 * takes the read lock and loading takes the write lock, so readers wait while reload() swaps in a
 * holder read from a new source. A padding failure during decryption becomes
 * MessageIntegrityCheckFailed; any other read error becomes IllegalStateException.
 */
package com.meldatix.core.service.probe;

import com.meldatix.core.exception.MessageIntegrityCheckFailed;
import com.meldatix.core.service.probe.analysis.QueryValidator;
import com.meldatix.core.service.probe.analysis.QueryValidatorFactory;
import com.meldatix.core.utils.EngineType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;

import lombok.NonNull;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Lazy
public class QueryListHolderFactory implements Supplier<QueryListHolder> {
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Built once in the constructor, one per EngineType value, and reused by every reload.
     */
    private final Collection<QueryValidator> queryValidators;

    private volatile QueryListHolder holder;

    private final QueryListProcessor queryListProcessor;

    /**
     * reload asks this factory for a reader on each call, while the constructor uses the reader
     * injected into it.
     */
    @Autowired
    @Qualifier("query")
    private ObjectFactory<BufferedReader> querySourceFactory;

    /**
     * Loads eagerly, so an unreadable or invalid script makes bean creation fail.
     */
    public QueryListHolderFactory(@Qualifier("query") BufferedReader reader,
                                  QueryValidatorFactory queryValidatorFactory,
                                  QueryListProcessor queryListProcessor) throws IOException {
        this.queryValidators = Arrays.stream(EngineType.values())
                .map(EngineType::getType)
                .map(queryValidatorFactory::getFor)
                .collect(Collectors.toList());
        this.queryListProcessor = queryListProcessor;
        // Must run after queryListProcessor is assigned, because load uses it.
        loadFrom(reader, queryValidators);
    }

    @Override
    public QueryListHolder get() {
        try {
            lock.readLock().lock();
            return holder;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The reader is closed by try-with-resources on every path; the write lock is taken only after
     * the resource is opened and is released in finally.
     */
    private void loadFrom(@NonNull BufferedReader reader, Collection<QueryValidator> queryValidators)
            throws IOException {
        try (BufferedReader source = reader) {
            lock.writeLock().lock();
            this.holder = load(source, queryValidators);
            System.out.printf("Loaded query database version %s. Total queries: %d.%n", holder.getVersion(),
                    holder.getQueries().size());
            printSupportedVersions();
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void printSupportedVersions() {
        this.holder.getSupportedEngineVersions()
                .forEach((engine, versions) ->
                        System.out.printf("Supported %s versions: %s.%n", engine, String.join(", ", versions)));
    }

    /**
     * Holds the write lock for the whole reload; loadFrom takes it again, which a
     * ReentrantReadWriteLock allows for the same thread.
     */
    public void reload() throws IOException {
        try {
            lock.writeLock().lock();
            loadFrom(querySourceFactory.getObject(), this.queryValidators);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @NonNull
    private QueryListHolder load(@NonNull BufferedReader reader, Collection<QueryValidator> queryValidators)
            throws MessageIntegrityCheckFailed {
        try {
            // Only the first line carries the version; parseQueries consumes the rest of the
            // reader.
            final String version = ParsedQuery.getScriptVersion(reader.readLine());
            List<ParsedQuery> parsedQueries = ParsedQuery.parseQueries(reader, queryValidators);
            return new QueryListHolder(queryListProcessor.parseRemoteQueries(parsedQueries),
                    queryListProcessor.parseSupportedEngineVersions(parsedQueries),
                    version);
        } catch (IOException | UncheckedIOException e) {
            // An IOException carries the real cause directly; an UncheckedIOException wraps an
            // IOException, so its cause is one level deeper. For example, BadPaddingException
            // inside an IOException inside an UncheckedIOException resolves to the
            // BadPaddingException.
            Throwable realCause = e.getCause();
            if (e instanceof UncheckedIOException) {
                realCause = realCause.getCause();
            }
            Class<? extends Throwable> causeClass = realCause == null ? null : realCause.getClass();
            if (causeClass != null && BadPaddingException.class.isAssignableFrom(causeClass)) {
                throw new MessageIntegrityCheckFailed("Cannot decrypt provided queries file. " +
                        "Are you trying to decrypt plaintext file?", realCause);
            } else {
                throw new IllegalStateException(e);
            }
        }
    }
}
