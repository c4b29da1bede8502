/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator;

/**
 * Stops the pass over the message tree, e.g. when the anomaly limit is reached.
 */
public class TreeProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public TreeProcessingException(Throwable cause) {
        super(cause);
    }
}
