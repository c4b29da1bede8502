/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.message.api;

import java.util.Date;

/**
 * A date field, written ddMMyyyy.
 */
public interface IMessageFieldDate extends IMessageField<Date> {
}
