/* Stand-in for the engine API (fr.brisalor.saturne), which no registry serves: only the members the project calls. */
package fr.brisalor.saturne.validator.engine;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.DeclarationDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The syntactic rules: one per block, which flags the first field whose text does not fit its
 * type (a date ddMMyyyy, a number).
 */
public class SyntacticRuleRegistry implements IRuleRegistry {

    private final Map<BlockDescription, Set<IRule>> rules = new HashMap<>();

    @Override
    public Set<? extends IRule> getRulesForContext(BlockDescription block, DeclarationDescription declaration) {
        return rules.computeIfAbsent(block, b -> Set.of(new TypeRule(b)));
    }

    private static final class TypeRule implements IRule {

        private final BlockDescription block;

        TypeRule(BlockDescription block) {
            this.block = block;
        }

        @Override
        public IRuleResult run(IMessageBlock messageBlock) {
            for (IMessageField<?> field : messageBlock.getFields()) {
                String text = field.getValueAsString();
                FieldDescription.Type type = field.getStandardFieldDescription().getType();
                if (text != null && field.getValue() == null) {
                    return new RuleFailure<>(this, field, messageBlock, "La valeur '" + text + "' de la rubrique "
                            + field.getStandardFieldDescription().getFullQualifiedId() + " n'est pas "
                            + (type == FieldDescription.Type.DATE ? "une date au format JJMMAAAA." : "un nombre."));
                }
            }
            return SUCCESS;
        }

        @Override
        public String getCode() {
            return block.getId() + "/SYN-01";
        }

        @Override
        public RuleCriticity getCriticity() {
            return RuleCriticity.BLOCKING;
        }

        @Override
        public BlockDescription getContext() {
            return block;
        }

        @Override
        public FieldDescription getSubject() {
            return null;
        }

        @Override
        public List<FieldDescription> getUsedData() {
            return List.of();
        }

        @Override
        public MessageElementDescription getDeepestAncestor() {
            return null;
        }
    }
}
