/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.report.model;

import fr.brisalor.saturne.validator.FieldLocalizer;

/**
 * A failed rule as the report shows it.
 */
public class Anomaly {

    private final String code;
    private final String message;
    private final boolean blocking;
    private final int number;
    private final String fieldId;
    private final String fieldLabel;
    private final String fieldValue;
    private final FieldLocalizer fieldLocalizer;

    public Anomaly(String code, String message, boolean blocking, int number, String fieldId, String fieldLabel,
            String fieldValue, FieldLocalizer fieldLocalizer) {
        this.code = code;
        this.message = message;
        this.blocking = blocking;
        this.number = number;
        this.fieldId = fieldId;
        this.fieldLabel = fieldLabel;
        this.fieldValue = fieldValue;
        this.fieldLocalizer = fieldLocalizer;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public int getNumber() {
        return number;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public FieldLocalizer getFieldLocalizer() {
        return fieldLocalizer;
    }
}
