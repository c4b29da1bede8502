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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The syntactic rules: one per field of a block, which flags the field when its text is empty or
 * does not fit its type (a date ddMMyyyy, a number).
 */
public class SyntacticRuleRegistry implements IRuleRegistry {

    private final Map<BlockDescription, Set<IRule>> rules = new HashMap<>();

    @Override
    public Set<? extends IRule> getRulesForContext(BlockDescription block, DeclarationDescription declaration) {
        return rules.computeIfAbsent(block, b -> b.getFields().stream().map(TypeRule::new)
                .collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    private static final class TypeRule implements IRule {

        private final FieldDescription subject;

        TypeRule(FieldDescription subject) {
            this.subject = subject;
        }

        @Override
        public IRuleResult run(IMessageBlock messageBlock) {
            IMessageField<?> field = messageBlock.getField(subject.getPosition());
            String text = field == null ? null : field.getValueAsString();
            if (text != null && text.isEmpty()) {
                return new RuleFailure<>(this, field, messageBlock, "La rubrique "
                        + subject.getFullQualifiedId() + " est vide.");
            }
            if (text != null && field.getValue() == null) {
                return new RuleFailure<>(this, field, messageBlock, "La valeur '" + text + "' de la rubrique "
                        + subject.getFullQualifiedId() + " n'est pas "
                        + (subject.getType() == FieldDescription.Type.DATE ? "une date au format JJMMAAAA." : "un nombre."));
            }
            return SUCCESS;
        }

        @Override
        public String getCode() {
            return subject.getBlock().getId() + "/SYN-01";
        }

        @Override
        public RuleCriticity getCriticity() {
            return RuleCriticity.BLOCKING;
        }

        @Override
        public BlockDescription getContext() {
            return subject.getBlock();
        }

        @Override
        public FieldDescription getSubject() {
            return subject;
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
