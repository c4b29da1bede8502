/*
 * Fails a single block that carries field 24 (reported under the S21.G00.41.028 identifier)
 * together with any of fields 10, 12, 18 or 50. run reads each of these fields through its own
 * one-element stream and keeps a field only if it has the expected alphanumeric or date type. It
 * then combines BuiltinFunctions presence tests into one verdict. On failure it reports the
 * block's field 24 as returned by getSubject. When getSubject finds none, it reports a placeholder
 * field with no value at the block's first line instead.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;


public class RuleS21_G00_41_028_CCH_12
        implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;

    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identifier returned by getUniqueId.
     */
    public static final int ID = 305;

    public static final String MESSAGE = "La rubrique \"Profondeur de recalcul de la paie - S21.G00.41.028\" est interdite pour tout bloc \"Changements Contrat - S21.G00.41\" comportant une rubrique identifiante (se r\u00e9f\u00e9rer au principe (d) du paragraphe 4.4.14.2 : \u00ab Interdiction de d\u00e9clarer la profondeur de recalcul de la paie pour le changement d\u2019une donn\u00e9e identifiante \u00bb).";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Unlike the CCH-11 rule, the context is the S21.G00.41 block itself, so run sees one block at
     * a time. The criticity is fixed to BLOCKING.
     */
    public RuleS21_G00_41_028_CCH_12(StandardAccessor modelAccessor) {

        this.context = modelAccessor.getBlockDescription("S21.G00.41");

        this.subject = modelAccessor.getFieldDescription("S21.G00.41.028");

        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.41");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return this.context;
    }

    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Returns the block's field 24 when it is date-typed, otherwise null; a null block also yields
     * null.
     */
    private IMessageFieldDate getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;

        IMessageFieldDate s21_G00_41_028;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty()
                : Stream.of(ctxt);

        Stream<IMessageFieldDate> s21_G00_41_028Stream = ctxtStream
                .map(b -> b.getField(24))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);

        s21_G00_41_028 = s21_G00_41_028Stream
                .findFirst()
                .orElse(null);

        return s21_G00_41_028;
    }

    /**
     * Returns the block's first line; the block must be non-null.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        int lineNumber;

        lineNumber = context.getFirstLine();

        return lineNumber;
    }

    /**
     * Each field lookup wraps the block in a fresh stream, because a stream can be consumed only
     * once; a null block makes every lookup empty, so every field value is null.
     */
    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;

        IMessageBlock rootBlock = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty()
                : Stream.of(ctxt);

        Stream<IMessageFieldAlphanum> s21_G00_41_012Stream = ctxtStream
                .map(b -> b.getField(10))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);

        IMessageFieldAlphanum s21_G00_41_012 = s21_G00_41_012Stream
                .findFirst()
                .orElse(null);
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty()
                : Stream.of(ctxt);

        Stream<IMessageFieldAlphanum> s21_G00_41_014Stream = ctxtStream1
                .map(b -> b.getField(12))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);

        IMessageFieldAlphanum s21_G00_41_014 = s21_G00_41_014Stream
                .findFirst()
                .orElse(null);
        Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty()
                : Stream.of(ctxt);

        Stream<IMessageFieldDate> s21_G00_41_021Stream = ctxtStream2
                .map(b -> b.getField(18))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);

        IMessageFieldDate s21_G00_41_021 = s21_G00_41_021Stream
                .findFirst()
                .orElse(null);
        Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty()
                : Stream.of(ctxt);

        Stream<IMessageFieldAlphanum> s21_G00_41_054Stream = ctxtStream3
                .map(b -> b.getField(50))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);

        IMessageFieldAlphanum s21_G00_41_054 = s21_G00_41_054Stream
                .findFirst()
                .orElse(null);
        Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.empty()
                : Stream.of(ctxt);

        Stream<IMessageFieldDate> s21_G00_41_028Stream = ctxtStream4
                .map(b -> b.getField(24))
                .filter(IMessageFieldDate.class::isInstance)
                .map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull);

        IMessageFieldDate s21_G00_41_028 = s21_G00_41_028Stream
                .findFirst()
                .orElse(null);

        // The result is boxed as a Boolean and always assigned by the expression below before use.
        IRuleResult ruleResult = null;
        Boolean result = false;
        // When none of fields 10, 12, 18 and 50 is present, the rule passes whatever field 24
        // holds. Otherwise the outcome is whether field 24 is absent. Example: a block with field
        // 12 and field 24 present makes the first operand false and isAbsent false, so the block
        // fails.
        result = (((!BuiltinFunctions.isPresent(s21_G00_41_012)) && (!BuiltinFunctions.isPresent(s21_G00_41_014)))
                && (!BuiltinFunctions.isPresent(s21_G00_41_021)))
                && (!BuiltinFunctions.isPresent(s21_G00_41_054)) ? true
                        : BuiltinFunctions.isAbsent(s21_G00_41_028);

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory
                    .createMessageField(
                            getSubject().getFullQualifiedId(),
                            null,
                            new SequentialLocalizer(
                                    getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(
                    this, subject, context, MESSAGE);
        } else {
            // Reports the actual field 24 instance found in the block.
            ruleResult = new RuleFailure(
                    this, getSubject(context), context, MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.41.028/CCH-12";
    }

    /**
     * Throws UnsupportedOperationException on every call, so this rule exposes no used-data list.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }

}
