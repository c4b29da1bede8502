/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.report.model;

/**
 * The outcome of a validation: the tree of contexts, the validated file, the norm.
 */
public class Report {

    private final Context rootContext;
    private final String validationId;
    private final String normUri;

    public Report(Context rootContext, String validationId, String normUri) {
        this.rootContext = rootContext;
        this.validationId = validationId;
        this.normUri = normUri;
    }

    public Context getRootContext() {
        return rootContext;
    }

    public String getValidationId() {
        return validationId;
    }

    public String getNormUri() {
        return normUri;
    }
}
