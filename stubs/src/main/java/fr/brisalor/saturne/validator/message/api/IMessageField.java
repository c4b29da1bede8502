/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.message.api;

import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.validator.FieldLocalizer;

/**
 * A field of a message: its typed value (null when the field has none), its raw text, its line.
 */
public interface IMessageField<T> {

    T getValue();

    String getValueAsString();

    FieldDescription getStandardFieldDescription();

    FieldLocalizer getFieldLocalizer();
}
