/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.report.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A level of the report (envoi, declaration, salarie, contrat) with its identifying fields, its
 * anomalies and its sub-contexts.
 */
public class Context {

    private final String name;
    private final String blockQualifiedId;
    private final int rank;
    private final List<ContextField> contextFields = new ArrayList<>();
    private final List<Anomaly> anomalies = new ArrayList<>();
    private final List<Context> contextChildren = new ArrayList<>();

    /** rank is the 1-based place among the siblings. */
    public Context(String name, String blockQualifiedId, int rank) {
        this.name = name;
        this.blockQualifiedId = blockQualifiedId;
        this.rank = rank;
    }

    public String getName() {
        return name;
    }

    public String getblockQualifiedId() {
        return blockQualifiedId;
    }

    public int getRank() {
        return rank;
    }

    public List<ContextField> getContextFields() {
        return contextFields;
    }

    public List<Anomaly> getAnomalies() {
        return anomalies;
    }

    public List<Context> getContextChildren() {
        return contextChildren;
    }

    /** True when no blocking anomaly stands in this context or below it. */
    public boolean isValid() {
        return anomalies.stream().noneMatch(Anomaly::isBlocking)
                && contextChildren.stream().allMatch(Context::isValid);
    }
}
