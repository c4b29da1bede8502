/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator;

/**
 * Where a field stands in the message.
 */
public interface FieldLocalizer {

    int getLineNumber();
}
