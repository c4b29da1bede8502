/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.report.model;

/**
 * A value that identifies a context in the report, under its serialization name.
 */
public class ContextField {

    private final String reportSerializationName;
    private final String value;

    public ContextField(String reportSerializationName, String value) {
        this.reportSerializationName = reportSerializationName;
        this.value = value;
    }

    public String getReportSerializationName() {
        return reportSerializationName;
    }

    public String getValue() {
        return value;
    }
}
