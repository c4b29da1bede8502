/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.message;

import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.validator.FieldLocalizer;
import fr.brisalor.saturne.validator.message.api.IMessageField;

/**
 * A field read from a message: its value (null when absent or when the text does not fit the
 * field's type), its raw text, its line.
 */
class MessageField<T> implements IMessageField<T> {

    private final FieldDescription description;
    private final String text;
    private final T value;
    private final FieldLocalizer localizer;

    MessageField(FieldDescription description, String text, T value, FieldLocalizer localizer) {
        this.description = description;
        this.text = text;
        this.value = value;
        this.localizer = localizer;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public String getValueAsString() {
        return text;
    }

    @Override
    public FieldDescription getStandardFieldDescription() {
        return description;
    }

    @Override
    public FieldLocalizer getFieldLocalizer() {
        return localizer;
    }

    @Override
    public String toString() {
        return description.getFullQualifiedId() + ",'" + text + "'";
    }
}
