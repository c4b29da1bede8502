/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.message;

import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.validator.FieldLocalizer;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

class MessageFieldAlphanum extends MessageField<String> implements IMessageFieldAlphanum<String> {

    MessageFieldAlphanum(FieldDescription description, String text, FieldLocalizer localizer) {
        super(description, text, text, localizer);
    }
}
