/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne;

/**
 * Gives access to the norm a message is read against.
 */
public interface ModelAccessor {

    Standard getStandard();
}
