/*
 * Spring service that probes many database connections at once on a fixed thread pool sized from a
 * user preference. run picks the connections to probe and asks the planner for one probe supplier
 * per connection. It builds each probe on the pool, hands it to the inherited single-probe run,
 * then signals batch completion, and it returns without waiting for the probes. The pool is
 * rebuilt whenever the preferred thread count differs from the one it was built with, and it is
 * shut down on container shutdown. Threads belong to one group whose uncaught exceptions are
 * printed to standard error.
 */
package com.meldatix.core.service.probe;

import com.meldatix.core.configuration.PreferenceKeys;
import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.probe.ProbeListener;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ParallelQueryScriptRunner extends BaseQueryScriptRunner {

    private static final Logger log = LoggerFactory.getLogger(ParallelQueryScriptRunner.class);

    private final Preferences prefs;
    private final ProbePlanner planner;
    /**
     * Groups every pool thread so uncaught-exception output names this group.
     */
    private final ThreadGroup threadGroup = new ThreadGroup("query-runner");
    private ExecutorService executorService;
    /**
     * Starts at 0, so the first call with a positive preference always builds a pool.
     */
    private int lastThreadsCount = 0;

    public ParallelQueryScriptRunner(
            Preferences prefs,
            ProbePlanner planner,
            RemoteQueryRepository queryRepository
    ) {
        super(queryRepository);
        this.prefs = prefs;
        this.planner = planner;
    }

    @Override
    public void run(
            @NonNull final Collection<? extends DatabaseConnectionModel> connectionModels,
            final ProbeListener listener,
            final boolean forceProbe
    ) {
        // A null listener becomes the shared default, so the event calls below need no null
        // checks.
        final ProbeListener probeListener = Optional.ofNullable(listener).orElse(DEFAULT_LISTENER);

        probeListener.beforeBatchProbeStarted();

        final ExecutorService executorService = getExecutorService();
        Collection<? extends DatabaseConnectionModel> connectionModelsToRun = connectionModels;

        // Without forceProbe only connections flagged by isDoProbe run; with it, every given
        // connection runs.
        if (!forceProbe) {
            connectionModelsToRun = connectionModels.stream()
                    .filter(DatabaseConnectionModel::isDoProbe)
                    .collect(Collectors.toList());
        }

        // afterBatchProbeFinished runs once every probe future completes, whether or not any
        // failed, on the thread that completes the last one (the caller's when none run), so a
        // pool shut down meanwhile for a changed thread count cannot reject it. A failure from a
        // probe or from that callback reaches exceptionally.
        CompletableFuture.allOf(
                planner.plan(connectionModelsToRun, listener).stream()
                        .map(
                                probeSupplier -> CompletableFuture.supplyAsync(probeSupplier, executorService)
                                        // A connection that failed to plan was already reported and yields null.
                                        .thenAccept(probe -> {
                                            if (probe != null) {
                                                run(probe, probeListener);
                                            }
                                        })
                        )
                        .toArray(CompletableFuture[]::new)
        )
                .whenComplete((ignoreValue, ignoreException) -> probeListener.afterBatchProbeFinished())
                // Ultimate safetyNet, just to ensure uncaught exception is printed.
                .exceptionally(th -> {
                    uncaughtException(Thread.currentThread(), th);
                    return null;
                });
    }

    /**
     * Synchronized so concurrent runs cannot both replace the pool; e.g. a preference going from 4
     * to 8 shuts down the 4-thread pool, which still finishes its queued tasks, and creates an
     * 8-thread one.
     */
    private synchronized ExecutorService getExecutorService() {
        int threadsCount = getPreferredThreadCount();
        log.info("Last threads count: " + lastThreadsCount + ", new threads count: " + threadsCount);
        ExecutorService result = executorService;
        if (threadsCount != lastThreadsCount) {
            if (result != null) {
                result.shutdown();
            }
            lastThreadsCount = threadsCount;
            result = Executors.newFixedThreadPool(threadsCount, this::createThread);
            executorService = result;
        }
        return result;
    }

    @PreDestroy
    public void dispose() {
        ExecutorService result = executorService;
        if (result != null) {
            result.shutdown();
        }
        executorService = null;
    }

    private int getPreferredThreadCount() {
        // Read on every run, so a changed preference takes effect at the next batch.
        return prefs.getInt(PreferenceKeys.THREADS_COUNT_PREFERENCE, PreferenceKeys.THREADS_COUNT_DEFAULT);
    }

    private Thread createThread(Runnable run) {
        Thread result = new Thread(threadGroup, run);
        result.setUncaughtExceptionHandler(ParallelQueryScriptRunner::uncaughtException);
        return result;
    }

    private static void uncaughtException(Thread thread, Throwable throwable) {
        // Locking System.err keeps the header and stack trace of concurrent failures from
        // interleaving, since printStackTrace also writes to System.err.
        synchronized (System.err) {
            System.err.printf("Uncaught exception in thread [%s:%s]: %n", thread.getThreadGroup(), thread.getName());
            throwable.printStackTrace();
        }
    }

}
