/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.engine;

/**
 * A kind of declaration a rule set is written for.
 */
public interface IDeclarationType {
}
