/*
 * Blocking validation rule for block S21.G00.63 that compares the date at field index 2 with the
 * date at field index 1 of the same block. run reads both fields straight from the block it is
 * given. When BuiltinFunctions.isPresent rejects either date the rule passes; otherwise the result
 * of Operators.ge decides. On failure it reports against the index-2 field, or against a
 * placeholder field built by the shared MessageElementFactory when that field is absent.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_63_003_CCH_13 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * getUniqueId returns the same literal instead of this constant, so the two must be kept equal
     * by hand.
     */
    public static final int ID = 451;
    /**
     * run repeats this text as a literal in both failure branches, so changing the message means
     * changing those literals too.
     */
    public static final String MESSAGE = "Vous avez d\u00e9clar\u00e9 une date de fin de pr\u00e9avis ant\u00e9rieure \u00e0 la date de d\u00e9but de ce m\u00eame pr\u00e9avis. Ceci n'est pas admis.";
    private final fr.brisalor.saturne.api.model.access.MessageElementDescription deepestAncestor;
    private final fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor;

    /**
     * Resolves the block and field descriptions once, by their identifier strings. The criticity
     * is fixed here to BLOCKING and held in a final field.
     */
    public RuleS21_G00_63_003_CCH_13(fr.brisalor.saturne.api.model.access.StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.63");
        this.subject = modelAccessor.getFieldDescription("S21.G00.63.003");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.63");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return 451;
    }

    public BlockDescription getContext() {
        return this.context;
    }

    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Returns the field at index 2 only when it is a date field. A null block, a missing field or
     * a field of another type all give null, and run uses that null to choose between reporting
     * the real field and a placeholder.
     */
    private IMessageFieldDate getSubject(fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
		IMessageBlock parent = context;
		IMessageFieldDate tmp = null;

		// Wrapping the block in a stream of zero or one element lets a null block lead to a null
		// result instead of a NullPointerException here.
		Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> _parentStream = (parent == null) ? Stream.empty() : Stream.of((parent));
		Stream<IMessageFieldDate> s21_G00_63_003Stream = _parentStream.map(b -> b.getField(2)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		tmp = s21_G00_63_003Stream.findFirst().orElse(null);
		return tmp;
	}

    /**
     * A placeholder failure has no field line of its own, so it is anchored at the first line of
     * the block.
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
        // This is the same lookup as getSubject: index 2 as a date, or null.
        Stream<IMessageFieldDate> s21_G00_63_003Stream = _rootStream.map(b -> b.getField(2)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_63_003 = s21_G00_63_003Stream.findFirst().orElse(null);

        IMessageFieldDate s21_G00_63_002 = null;
        Stream<IMessageBlock> _rootStream1;

        IMessageBlock root1 = context;

        _rootStream1 = (root1 == null) ? Stream.empty() : Stream.of((root1));
        // Index 1 is read the same way, so a value there that is not a date field is treated as
        // absent.
        Stream<IMessageFieldDate> s21_G00_63_002Stream = _rootStream1.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
        s21_G00_63_002 = s21_G00_63_002Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;
        Boolean result = false;
        // Cases: if either date fails isPresent, the rule passes without comparing. If both are
        // present, the outcome is Operators.ge applied to the index-2 date and the index-1 date,
        // in that order.
        result = (BuiltinFunctions.isPresent(s21_G00_63_003) && BuiltinFunctions.isPresent(s21_G00_63_002) ? Operators.ge(s21_G00_63_003, s21_G00_63_002) : true);

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField subject = (IMessageField) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(),
                    null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context, "Vous avez d\u00e9clar\u00e9 une date de fin de pr\u00e9avis ant\u00e9rieure \u00e0 la date de d\u00e9but de ce m\u00eame pr\u00e9avis. Ceci n'est pas admis.");
        } else {
            // getSubject runs a second time here. It returned non-null just above, so the cast
            // passes the real field to RuleFailure.
            ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, "Vous avez d\u00e9clar\u00e9 une date de fin de pr\u00e9avis ant\u00e9rieure \u00e0 la date de d\u00e9but de ce m\u00eame pr\u00e9avis. Ceci n'est pas admis.");
        }

        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.63.003/CCH-13";
    }

    /**
     * Throws UnsupportedOperationException on every call, so no caller can get the list of data
     * read from this method.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public fr.brisalor.saturne.api.model.access.MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
