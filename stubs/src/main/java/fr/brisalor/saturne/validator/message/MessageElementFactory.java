/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.message;

import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.message.api.IMessageField;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Makes fields of the type the norm gives them.
 */
public class MessageElementFactory {

    private final StandardAccessor modelAccessor;

    public MessageElementFactory(StandardAccessor modelAccessor) {
        this.modelAccessor = modelAccessor;
    }

    /**
     * A field of the model's type for that id. A null text gives a field with no value, which
     * carries only the id and the line; a text that does not fit the type keeps its text with no
     * value.
     */
    public IMessageField<?> createMessageField(String fqid, Object value, SequentialLocalizer localizer) {
        FieldDescription description = modelAccessor.getFieldDescription(fqid);
        if (description == null) {
            throw new IllegalArgumentException("Unknown field " + fqid);
        }
        String text = value == null ? null : value.toString();
        switch (description.getType()) {
            case DATE:
                return new MessageFieldDate(description, text, parseDate(text), localizer);
            case NUM:
                return new MessageFieldNum(description, text, parseNumber(text), localizer);
            default:
                return new MessageFieldAlphanum(description, text, localizer);
        }
    }

    /** The date of a ddMMyyyy text, or null when the text is no such date. */
    public static Date parseDate(String text) {
        if (text == null || !text.matches("\\d{8}")) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The number of a decimal text, or null when the text is no number. */
    public static BigDecimal parseNumber(String text) {
        return text == null || !text.matches("-?\\d+(\\.\\d+)?") ? null : new BigDecimal(text);
    }
}
