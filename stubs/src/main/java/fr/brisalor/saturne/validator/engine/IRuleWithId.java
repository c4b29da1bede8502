/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.engine;

/**
 * A rule with its number in the norm's rule set.
 */
public interface IRuleWithId extends IRule {

    int getUniqueId();
}
