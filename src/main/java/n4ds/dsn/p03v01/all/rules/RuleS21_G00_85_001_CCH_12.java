/*
 * Checks each S21.G00.85 block it is run on: when the alphanumeric field at index 9 equals "01",
 * the identifier at index 0 must pass ExternalFunctions.isSiret. Any other value lets the block
 * pass. The constructor looks up the block and field descriptions once. run extracts both fields
 * through one-element streams, which turn a null block or a missing or non-alphanumeric field into
 * null. It then evaluates the condition and, on failure, builds a blocking RuleFailure that points
 * at the identifier field or at a new empty placeholder.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_85_001_CCH_12 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identifier returned by getUniqueId; getCode returns the readable key.
     */
    public static final int ID = 539;
    /**
     * Message attached to every failure this rule reports.
     */
    public static final String MESSAGE = "Vous avez déclaré un lieu de travail de nature établissement dont l'identifiant ne vérifie pas la clé SIRET.";
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_85_001_CCH_12(StandardAccessor modelAccessor) {

        context = modelAccessor.getBlockDescription("S21.G00.85");
        subject = modelAccessor.getFieldDescription("S21.G00.85.001");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        // Resolved once at construction and only returned by getDeepestAncestor.
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.85");

        // Fixed at BLOCKING and returned as-is by getCriticity.
        ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext() {
        return context;
    }

    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Repeats run's extraction of the identifier: index 0, kept only if it is an alphanumeric
     * field, otherwise null.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        // takes the subject field from the context block
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_85_001 = null;

                Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.of(ctxt));
                Stream<IMessageFieldAlphanum> s21_G00_85_001Stream = ctxtStream
                    .map(b -> b.getField(0))
                    .filter(IMessageFieldAlphanum.class::isInstance)
                    .map(IMessageFieldAlphanum.class::cast)
                    .filter(Objects::nonNull);
                s21_G00_85_001 = s21_G00_85_001Stream.findFirst().orElse(null);

        return s21_G00_85_001;
    }

    /**
     * Reached only on failure. context must be non-null, because getFirstLine is called on it
     * without a check.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        // this returns a rough estimate: the first line of the context block
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {

        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;


                // The field number minus one gives the index, so field 010 is read at index 9. For
                // a null block the empty stream gives null.
                Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.of(ctxt));
                Stream<IMessageFieldAlphanum> s21_G00_85_010Stream = ctxtStream
                    .map(b -> b.getField(9))
                    .filter(IMessageFieldAlphanum.class::isInstance)
                    .map(IMessageFieldAlphanum.class::cast)
                    .filter(Objects::nonNull);
                IMessageFieldAlphanum s21_G00_85_010 = s21_G00_85_010Stream.findFirst().orElse(null);

                // A second stream is built because a stream cannot be reused after findFirst.
                Stream<IMessageBlock> ctxtStream1 = ((ctxt == null) ? Stream.<IMessageBlock>empty() : Stream.of(ctxt));
                Stream<IMessageFieldAlphanum> s21_G00_85_001Stream = ctxtStream1
                    .map(b -> b.getField(0))
                    .filter(IMessageFieldAlphanum.class::isInstance)
                    .map(IMessageFieldAlphanum.class::cast)
                    .filter(Objects::nonNull);
                IMessageFieldAlphanum s21_G00_85_001 = s21_G00_85_001Stream.findFirst().orElse(null);

        IRuleResult ruleResult = null;

        Boolean result = false;


        // Only the value "01" in the index-9 field triggers the check. For example, a block whose
        // field holds another value passes whatever its identifier is. With "01" the rule takes
        // isSiret's result for the index-0 field, even when that field is null.
        result = Operators.eq(s21_G00_85_010, "01") ? ExternalFunctions.isSiret(s21_G00_85_001 == null ? null : s21_G00_85_001) : true;

        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // failure
            if (this.getSubject(context) == null) {
                // actually, we should maybe avoid recalling the selection logic
                // when it's already done here
                final IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory
                    .createMessageField(this.getSubject().getFullQualifiedId(),
                                        null,
                                        new SequentialLocalizer(getSubjectBestLineNumber(context)));

                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
            }
        }

        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.85.001/CCH-12";
    }

    /**
     * Throws UnsupportedOperationException on every call; nothing can learn the rule's inputs from
     * it.
     */
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
