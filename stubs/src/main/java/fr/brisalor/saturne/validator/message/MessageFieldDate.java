/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.message;

import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.validator.FieldLocalizer;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.Date;

class MessageFieldDate extends MessageField<Date> implements IMessageFieldDate {

    MessageFieldDate(FieldDescription description, String text, Date value, FieldLocalizer localizer) {
        super(description, text, value, localizer);
    }
}
