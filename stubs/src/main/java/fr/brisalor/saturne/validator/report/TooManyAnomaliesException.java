/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.report;

/**
 * The anomaly limit is reached; the pass stops.
 */
public class TooManyAnomaliesException extends Exception {

    private static final long serialVersionUID = 1L;

    public TooManyAnomaliesException(int limit) {
        super("More than " + limit + " anomalies");
    }
}
