/*
 * Turns connection models into deferred probe plans: the public plan wraps each model in a
 * Supplier, so no connection is opened until that supplier is called. Each call connects once to
 * read the engine version and stores it in a copy of the model, then fetches the matching queries
 * from the repository and groups them into stages, each with its own connection factory. An Oracle
 * multitenant PDB gets two stages, one on the PDB and one on a derived CDB connection, and a
 * report from Report.multiThreaded; every other model gets one stage and Report.singleThreaded.
 * Listener callbacks mark the start, success or kind of failure, and a failure yields null instead
 * of an instance.
 */
package com.meldatix.core.service.probe;

import com.meldatix.core.exception.MissingRequiredQueryException;
import com.meldatix.core.model.connection.AbstractConnectionFactory;
import com.meldatix.core.model.connection.DatabaseConnectionModel;
import com.meldatix.core.model.connection.ImmutableDatabaseConnection;
import com.meldatix.core.model.probe.ProbeInstance;
import com.meldatix.core.model.probe.ProbeListener;
import com.meldatix.core.model.probe.ProbeStage;
import com.meldatix.core.model.query.RemoteQuery;
import com.meldatix.core.model.report.Report;
import com.meldatix.core.service.database.ConnectionFactory;
import com.meldatix.core.service.probe.analysis.QueryValidatorFactory;
import com.meldatix.core.utils.EngineType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ProbePlanner {
    @Autowired
    private ConnectionFactory connectionFactory;

    @Autowired
    private RemoteQueryRepository queryRepository;

    /**
     * Resolved lazily through a proxy, so the runner bean is looked up at first use rather than
     * when this bean is injected.
     */
    @Lazy
    @Autowired
    private QueryScriptRunner queryRunner;

    @Autowired
    private QueryValidatorFactory validatorFactory;


    /**
     * Returns one supplier per connection, in the collection's order; get() runs the private plan
     * then, so the caller chooses when and on which thread planning happens, and must expect null
     * for a failed plan.
     */
    public Collection<Supplier<ProbeInstance>> plan(Collection<? extends DatabaseConnectionModel> connections,
                                                    ProbeListener listener) {
        return connections.stream()
                .<Supplier<ProbeInstance>>map(connection -> () -> plan(connection, listener))
                .collect(Collectors.toList());
    }

    private ProbeInstance plan(DatabaseConnectionModel model, ProbeListener listener) {
        // Kept so the returned ProbeInstance and the failure callbacks refer to the model the
        // caller passed, not the version-stamped copy that afterPlanned receives.
        DatabaseConnectionModel originalModel = model;
        try {
            listener.beforePlan(model);
            // Opens a real connection; an SQLException thrown here ends in onConnectionFailed.
            model = withFixedVersion(model);


            Report report;
            List<ProbeStage> stages;
            if (isMultitenantPdb(model)) {
                report = Report.multiThreaded(model, validatorFactory);

                // partitioningBy always creates both keys, so get(false) and get(true) below
                // return lists, possibly empty, never null; a query whose flags contain "CDB" goes
                // to the CDB stage, all others stay on the PDB stage.
                Map<Boolean, List<RemoteQuery>> queries = queryRepository.getFor(model).stream()
                        .collect(Collectors.partitioningBy(query -> query.getFlags().contains("CDB")));
                stages = Arrays.asList(
                        new ProbeStage(connectionFactory(model), queries.get(false)),
                        new ProbeStage(connectionFactory(extractCdbConnectionModel(model)), queries.get(true))
                );
            } else {
                report = Report.singleThreaded(model, validatorFactory);
                stages = Collections.singletonList(new ProbeStage(connectionFactory(model), queryRepository.getFor(model)));
            }

            listener.afterPlanned(model);
            return new ProbeInstance(originalModel, report, stages);
        } catch (MissingRequiredQueryException e) {
            listener.onMissingRequiredQueries(originalModel, e);
            return null;
        } catch (SQLException e) {
            listener.onConnectionFailed(e, originalModel);
            return null;
        } catch (UnsupportedOperationException e) {
            listener.onConnectionFailed(e, originalModel);
            return null;
        }
    }

    private boolean isMultitenantPdb(DatabaseConnectionModel model) {
        // The engine check ignores case; a non-Oracle model with the PDB flag set is planned as an
        // ordinary single-stage connection.
        return EngineType.ORACLE.getType().equalsIgnoreCase(model.getEngine()) && model.isMultitenantPdb();
    }

    private AbstractConnectionFactory connectionFactory(DatabaseConnectionModel model) {
        // Defers connecting: each time a stage invokes the returned factory,
        // connectionFactory.connect(model) is called again.
        return () -> connectionFactory.connect(model);
    }

    private DatabaseConnectionModel extractCdbConnectionModel(DatabaseConnectionModel model) {
        // Only a multitenant PDB model has CDB credentials to derive from.
        if (!isMultitenantPdb(model)) {
            throw new IllegalArgumentException("Tried to create CDB connection model, but provided connection model is not Multitenant PDB.");
        }

        // Copied into a new map so the source model's settings stay unchanged; host and every
        // other setting carry over.
        Map<String, String> settings = new HashMap<>(model.toMap());
        // Cleared so the derived CDB model is not itself treated as a PDB.
        settings.put(DatabaseConnectionModel.IS_MULTITENANT_PDB, "false");
        settings.put(DatabaseConnectionModel.USER, model.getCdbUser());
        settings.put(DatabaseConnectionModel.PASS, model.getCdbPass());
        settings.put(DatabaseConnectionModel.DB_ID, model.getCdbSid());

        return new ImmutableDatabaseConnection(settings);
    }


    /**
     * Both the statement and the connection are closed by try-with-resources before the model is
     * returned or the exception propagates.
     */
    private DatabaseConnectionModel withFixedVersion(DatabaseConnectionModel database) throws SQLException {
        try (Connection connection = connectionFactory.connect(database);
             Statement statement = connection.createStatement()) {

            DatabaseConnectionModel model = database;
            final String version = queryRunner.getEngineVersion(statement, model);
            // A null or empty version keeps the incoming model; for example "19.0" produces a new
            // ImmutableDatabaseConnection whose VERSION setting is "19.0".
            if (!StringUtils.isEmpty(version)) {
                Map<String, String> settings = database.toMap();
                settings.put(DatabaseConnectionModel.VERSION, version);
                model = new ImmutableDatabaseConnection(settings);
            }
            return model;
        }
    }

}
