/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.report;

/**
 * A report could not be written.
 */
public class SerializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public SerializationException() {
        super();
    }

    public SerializationException(Throwable cause) {
        super(cause);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
