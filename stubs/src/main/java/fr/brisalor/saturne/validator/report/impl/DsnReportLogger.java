/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.report.impl;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.Standard;
import fr.brisalor.saturne.options.OptionMap;
import fr.brisalor.saturne.report.model.Anomaly;
import fr.brisalor.saturne.report.model.Context;
import fr.brisalor.saturne.report.model.ContextField;
import fr.brisalor.saturne.report.model.Report;
import fr.brisalor.saturne.report.model.ReportContextDescriptor;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.TooManyAnomaliesException;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the report of a DSN message: an envoi context, one declaration context per S20.G00.05,
 * one salarie context per S21.G00.30 and one contrat context per S21.G00.40, each with the fields
 * that identify it. The contexts are built from the message before any rule runs, since unloading
 * erases fields. Each failure becomes an anomaly of the nearest context at or above its block.
 */
public class DsnReportLogger implements IReportLogger {

    /** The option that bounds the number of anomalies of a pass. */
    public static final String ANOMALY_LIMIT_OPTION = "anomalyLimit";
    public static final int DEFAULT_ANOMALY_LIMIT = 1000;
    public static final String VALIDATION_ID_KEY = "fr.brisalor.saturne.validator.report.validationIdAttributeKey";

    private static final String[][] ENVOI_FIELDS = {{"nom_logiciel", "S10.G00.00.001"},
            {"editeur_logiciel", "S10.G00.00.002"}, {"version_logiciel", "S10.G00.00.003"},
            {"essai_reel", "S10.G00.00.005"}, {"version_norme", "S10.G00.00.006"},
            {"point_de_depot", "S10.G00.00.007"}, {"type_envoi", "S10.G00.00.008"}, {"siren", "S10.G00.01.001"},
            {"nic", "S10.G00.01.002"}};
    private static final String[][] DECLARATION_FIELDS = {{"nature", "S20.G00.05.001"},
            {"type", "S20.G00.05.002"}, {"fraction", "S20.G00.05.003"}, {"ordre", "S20.G00.05.004"},
            {"mois", "S20.G00.05.005"}, {"SIREN", "S21.G00.06.001"}, {"nic_siege", "S21.G00.06.002"},
            {"nic_affectation", "S21.G00.11.001"}};
    private static final String[][] SALARIE_FIELDS = {{"NIR", "S21.G00.30.001"}, {"nom_famille", "S21.G00.30.002"},
            {"nom_usage", "S21.G00.30.003"}, {"prenoms", "S21.G00.30.004"}, {"sexe", "S21.G00.30.005"},
            {"date_naissance", "S21.G00.30.006"}, {"lieu_naissance", "S21.G00.30.007"},
            {"code_pays", "S21.G00.30.015"}, {"matricule", "S21.G00.30.019"}, {"NTT", "S21.G00.30.020"}};
    private static final String[][] CONTRAT_FIELDS = {{"date_debut_contrat", "S21.G00.40.001"},
            {"num_contrat", "S21.G00.40.009"}};

    /** The blocks that open a context below the envoi, with the context's name and fields. */
    private static final Map<String, String> CONTEXT_NAMES = Map.of("S20.G00.05", "declaration", "S21.G00.30",
            "salarie", "S21.G00.40", "contrat");
    private static final Map<String, String[][]> CONTEXT_FIELDS = Map.of("S20.G00.05", DECLARATION_FIELDS,
            "S21.G00.30", SALARIE_FIELDS, "S21.G00.40", CONTRAT_FIELDS);

    private static final Map<String, Set<String>> SUB_CONTEXTS = Map.of("envoi", Set.of("declaration"),
            "declaration", Set.of("salarie"), "salarie", Set.of("contrat"), "contrat", Set.of());

    private final Standard standard;
    private final int anomalyLimit;
    private final Map<IMessageBlock, Context> contextOfBlock = new IdentityHashMap<>();
    private Report report;
    private int anomaliesNumber;

    public DsnReportLogger(Standard standard, boolean calculateContextsDuringParsing, OptionMap options) {
        this.standard = standard;
        this.anomalyLimit = options == null ? DEFAULT_ANOMALY_LIMIT
                : options.getInt(ANOMALY_LIMIT_OPTION, DEFAULT_ANOMALY_LIMIT);
    }

    /**
     * Builds the context tree of a message, whose root holds S10.G00.00 in its group 0.
     * validationId names the validated file.
     */
    public void buildContexts(IMessageBlock messageRoot, String validationId) {
        Context root = new Context("envoi", "S10.G00.00", 1);
        report = new Report(root, validationId, standard == null ? null : standard.getDescription());
        for (IMessageBlock envoi : messageRoot.getBlock(0)) {
            contextOfBlock.put(envoi, root);
            addFields(root, ENVOI_FIELDS, envoi);
            addContexts(envoi, root);
        }
    }

    private void addContexts(IMessageBlock block, Context current) {
        for (List<IMessageBlock> group : block.getChildren()) {
            for (IMessageBlock child : group) {
                Context context = current;
                String id = child.getStandardBlockDescription().getId();
                String name = CONTEXT_NAMES.get(id);
                if (name != null) {
                    context = new Context(name, id, current.getContextChildren().size() + 1);
                    current.getContextChildren().add(context);
                    contextOfBlock.put(child, context);
                    addFields(context, CONTEXT_FIELDS.get(id), child);
                }
                addContexts(child, context);
            }
        }
    }

    /**
     * Adds the fields named, each the first found in the block or below it; an absent one has an
     * empty value, so every context of a kind has the same fields.
     */
    private static void addFields(Context context, String[][] fields, IMessageBlock block) {
        for (String[] field : fields) {
            String value = value(block, field[1]);
            context.getContextFields().add(new ContextField(field[0], value == null ? "" : value));
        }
    }

    private static String value(IMessageBlock block, String fqid) {
        for (IMessageField<?> field : block.getFields()) {
            if (field.getStandardFieldDescription().getFullQualifiedId().equals(fqid)) {
                return field.getValueAsString();
            }
        }
        for (List<IMessageBlock> group : block.getChildren()) {
            for (IMessageBlock child : group) {
                String value = value(child, fqid);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    @Override
    public void logResult(IRuleResult result) throws TooManyAnomaliesException {
        RuleFailure<?> failure = (RuleFailure<?>) result;
        Context root = report.getRootContext();
        if (anomaliesNumber >= anomalyLimit) {
            root.getAnomalies().add(new Anomaly("LIM000",
                    "Nombre maximal d'anomalies atteint (" + anomalyLimit + ") : la validation est interrompue.",
                    true, 1, null, null, null, new SequentialLocalizer(0)));
            anomaliesNumber++;
            throw new TooManyAnomaliesException(anomalyLimit);
        }
        IMessageField<?> field = failure.getField();
        Context context = null;
        for (IMessageBlock block = failure.getBlock(); context == null && block != null; block = block.getParent()) {
            context = contextOfBlock.get(block);
        }
        (context == null ? root : context).getAnomalies().add(new Anomaly(failure.getRule().getCode(),
                failure.getMessage(), failure.getRule().getCriticity() == RuleCriticity.BLOCKING, 1,
                field == null ? null : field.getStandardFieldDescription().getFullQualifiedId(), null,
                field == null ? null : field.getValueAsString(),
                field == null || field.getFieldLocalizer() == null
                        ? new SequentialLocalizer(failure.getBlock().getFirstLine()) : field.getFieldLocalizer()));
        anomaliesNumber++;
    }

    @Override
    public Report getReport() {
        return report;
    }

    @Override
    public String getCustomAttributeValue(String key) {
        return VALIDATION_ID_KEY.equals(key) && report != null ? report.getValidationId() : null;
    }

    @Override
    public ReportContextDescriptor geReportContextDescriptor() {
        return context -> SUB_CONTEXTS.getOrDefault(context.getName(), Collections.emptySet());
    }

    @Override
    public int getAnomaliesNumber() {
        return anomaliesNumber;
    }
}
