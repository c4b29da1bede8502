/*
 * Blocking validation rule for block S21.G00.63 that ties the presence of the date at field index
 * 2 to the code at field index 0. run reads both fields from the block it is given and passes only
 * when the date is present exactly when the code is one of eight listed values. A failure points
 * at the index-2 field, or at a placeholder built by the shared MessageElementFactory when that
 * field is absent.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_63_003_CCH_14 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Must match the literal that getUniqueId returns.
     */
    public static final int ID = 452;
    /**
     * The same text is written out again as a literal in both failure branches of run.
     */
    public static final String MESSAGE = "Un pr\u00e9avis de type 01, 02, 03, 10, 50, 51, 60, 61 doit \u00eatre caract\u00e9ris\u00e9 par une date de fin de pr\u00e9avis. Une date de fin de pr\u00e9avis ne peut \u00eatre d\u00e9finie que pour un pr\u00e9avis de type 01, 02, 03, 10, 50, 51, 60 ou 61. Toute autre situation n'est pas admise.";
    private final fr.brisalor.saturne.api.model.access.MessageElementDescription deepestAncestor;
    private final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor;

    /**
     * Looks up the block and field descriptions by identifier string. The criticity is always
     * BLOCKING.
     */
    public RuleS21_G00_63_003_CCH_14(fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.63");
        this.subject = modelAccessor.getFieldDescription("S21.G00.63.003");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.63");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return 452;
    }

    public BlockDescription getContext() {
        return this.context;
    }

    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Returns the index-2 field only when it is a date field, and null otherwise. run treats null
     * as the signal to fabricate a field to report on.
     */
    private IMessageFieldDate getSubject(fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
		IMessageBlock parent = context;
		IMessageFieldDate tmp = null;

		// A null block becomes an empty stream, so the lookup yields null instead of throwing.
		Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> _parentStream = (parent == null) ? Stream.empty() : Stream.of((parent));
		Stream<IMessageFieldDate> s21_G00_63_003Stream = _parentStream.map(b -> b.getField(2)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		tmp = s21_G00_63_003Stream.findFirst().orElse(null);
		return tmp;
	}

    /**
     * Placeholder failures have no line of their own, so the first line of the block is used.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageFieldDate s21_G00_63_003 = null;
        Stream<IMessageBlock> _rootStream;

        IMessageBlock root = context;

        _rootStream = (root == null) ? Stream.empty() : Stream.of((root));
        // The date whose presence is tested; it is null when index 2 is missing or is not a date
        // field.
        Stream<IMessageFieldDate> s21_G00_63_003Stream = _rootStream.map(b -> b.getField(2)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_63_003 = s21_G00_63_003Stream.findFirst().orElse(null);

        IMessageFieldAlphanum s21_G00_63_001 = null;
        Stream<IMessageBlock> _rootStream1;

        IMessageBlock root1 = context;

        _rootStream1 = (root1 == null) ? Stream.empty() : Stream.of((root1));
        // The code at index 0, kept only if it is an alphanumeric field, and null otherwise.
        Stream<IMessageFieldAlphanum> s21_G00_63_001Stream = _rootStream1.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_63_001 = s21_G00_63_001Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        // The two booleans are compared with ==, so the rule passes when both are true or both are
        // false. Code "02" with a date gives true == true, which passes. Code "02" with no date
        // gives false == true, which fails. Any code outside the list with a date gives true ==
        // false, which fails.
        result = (BuiltinFunctions.isPresent(s21_G00_63_003) == Operators.in(s21_G00_63_001, Arrays.asList("01", "02", "03", "10", "50", "51", "60", "61")));

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField subject = (IMessageField) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),
                    null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, "Un pr\u00e9avis de type 01, 02, 03, 10, 50, 51, 60, 61 doit \u00eatre caract\u00e9ris\u00e9 par une date de fin de pr\u00e9avis. Une date de fin de pr\u00e9avis ne peut \u00eatre d\u00e9finie que pour un pr\u00e9avis de type 01, 02, 03, 10, 50, 51, 60 ou 61. Toute autre situation n'est pas admise.");
        } else {
            // getSubject is called again. The previous branch ruled out null, so the cast hands
            // the existing field to RuleFailure.
            ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, "Un pr\u00e9avis de type 01, 02, 03, 10, 50, 51, 60, 61 doit \u00eatre caract\u00e9ris\u00e9 par une date de fin de pr\u00e9avis. Une date de fin de pr\u00e9avis ne peut \u00eatre d\u00e9finie que pour un pr\u00e9avis de type 01, 02, 03, 10, 50, 51, 60 ou 61. Toute autre situation n'est pas admise.");
        }

        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.63.003/CCH-14";
    }

    /**
     * Every call throws UnsupportedOperationException; this class offers no list of used data.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    /**
     * Returns the description resolved in the constructor under the same identifier as the context
     * block.
     */
    public fr.brisalor.saturne.api.model.access.MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
