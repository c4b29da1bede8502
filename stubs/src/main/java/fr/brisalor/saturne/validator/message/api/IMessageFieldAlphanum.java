/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.message.api;

/**
 * An alphanumeric field.
 */
public interface IMessageFieldAlphanum<T> extends IMessageField<String> {

    @Override
    String getValue();
}
