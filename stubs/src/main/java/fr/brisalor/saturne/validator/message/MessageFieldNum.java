/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.message;

import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.validator.FieldLocalizer;
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.math.MathContext;

class MessageFieldNum extends MessageField<BigDecimal> implements IMessageFieldNum {

    MessageFieldNum(FieldDescription description, String text, BigDecimal value, FieldLocalizer localizer) {
        super(description, text, value, localizer);
    }

    @Override
    public BigDecimal add(BigDecimal other) {
        return getValue().add(other);
    }

    @Override
    public BigDecimal subtract(BigDecimal other) {
        return getValue().subtract(other);
    }

    @Override
    public BigDecimal multiply(BigDecimal other) {
        return getValue().multiply(other);
    }

    @Override
    public BigDecimal multiply(IMessageFieldNum other) {
        return getValue().multiply(other.getValue());
    }

    @Override
    public BigDecimal divide(BigDecimal other) {
        return getValue().divide(other, MathContext.DECIMAL128);
    }

    @Override
    public boolean neq(BigDecimal other) {
        return getValue().compareTo(other) != 0;
    }
}
