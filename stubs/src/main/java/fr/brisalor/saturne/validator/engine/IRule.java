/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.engine;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;

import java.util.List;

/**
 * A check on one block.
 */
public interface IRule {

    /** The shared result of a rule that holds. */
    IRuleResult SUCCESS = () -> Boolean.TRUE;

    IRuleResult run(IMessageBlock block);

    String getCode();

    RuleCriticity getCriticity();

    BlockDescription getContext();

    FieldDescription getSubject();

    List<FieldDescription> getUsedData();

    MessageElementDescription getDeepestAncestor();
}
