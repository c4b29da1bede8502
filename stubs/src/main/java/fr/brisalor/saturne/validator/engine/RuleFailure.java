/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.engine;

import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;

/**
 * A rule that does not hold: the rule, the field it points at (may be null), the block, the message.
 */
public class RuleFailure<F extends IMessageField<?>> implements IRuleResult {

    private final IRule rule;
    private final F field;
    private final IMessageBlock block;
    private final String message;

    public RuleFailure(IRule rule, F field, IMessageBlock block, String message) {
        this.rule = rule;
        this.field = field;
        this.block = block;
        this.message = message;
    }

    @Override
    public Object getResult() {
        return Boolean.FALSE;
    }

    public IRule getRule() {
        return rule;
    }

    public F getField() {
        return field;
    }

    public IMessageBlock getBlock() {
        return block;
    }

    public String getMessage() {
        return message;
    }
}
