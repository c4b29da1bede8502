/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne;

/**
 * A norm, known by its name.
 */
public class Standard {

    private final String description;

    public Standard(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
