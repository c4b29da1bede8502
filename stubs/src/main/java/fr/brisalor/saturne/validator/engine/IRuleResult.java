/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.engine;

/**
 * What a rule gives: Boolean.TRUE when it holds, Boolean.FALSE for a failure.
 */
public interface IRuleResult {

    Object getResult();
}
