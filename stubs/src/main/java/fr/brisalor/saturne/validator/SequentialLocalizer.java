/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator;

/**
 * A place in a message read line by line: the 1-based line number.
 */
public class SequentialLocalizer implements FieldLocalizer {

    private final int lineNumber;

    public SequentialLocalizer(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }
}
