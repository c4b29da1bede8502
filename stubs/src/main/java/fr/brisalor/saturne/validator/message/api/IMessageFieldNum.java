/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.message.api;

import java.math.BigDecimal;

/**
 * A numeric field, with the arithmetic the rules apply to it.
 */
public interface IMessageFieldNum extends IMessageField<BigDecimal> {

    BigDecimal add(BigDecimal other);

    BigDecimal subtract(BigDecimal other);

    BigDecimal multiply(BigDecimal other);

    BigDecimal multiply(IMessageFieldNum other);

    BigDecimal divide(BigDecimal other);

    boolean neq(BigDecimal other);
}
