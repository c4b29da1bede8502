/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.engine;

import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.DeclarationDescription;

import java.util.Set;

/**
 * Gives the rules that apply to a block in a declaration.
 */
public interface IRuleRegistry {

    Set<? extends IRule> getRulesForContext(BlockDescription block, DeclarationDescription declaration);
}
