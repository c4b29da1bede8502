/*
 * Validates one block of a declaration by reading the alphanumeric field at index 3 of the block
 * passed to run and checking that its value appears in an external reference table. The result is
 * IRule.SUCCESS or a RuleFailure carrying MESSAGE. The constructor resolves the block, field and
 * ancestor descriptions once through the StandardAccessor and keeps them in final fields, so one
 * instance can be run against many blocks. run does the lookup and the decision, and the private
 * getSubject repeats the same field lookup to choose the element a failure points at.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_65_004_CRE_11
        implements IRuleWithId, StructureConstants {

    /**
     * Numeric identity returned by getUniqueId; getCode returns the textual code of the same rule.
     */
    public static final int ID = 460;
    public static final String MESSAGE = "La valeur renseignée n\'est pas présente dans la table [FP] Position statutaire hors activité. Ceci n\'est pas admis.";

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * The accessor is kept because run passes it to the external reference lookup. The
     * descriptions resolved here are what getContext, getSubject and getDeepestAncestor return.
     */
    public RuleS21_G00_65_004_CRE_11(StandardAccessor modelAccessor) {
        this.modelAccessor = modelAccessor;
        context = modelAccessor.getBlockDescription("S21.G00.65");
        subject = modelAccessor.getFieldDescription("S21.G00.65.004");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.65");
        // This criticity is returned by getCriticity for every result of this rule.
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
     * Finds the field a failure report points at. A possibly null block is wrapped in a stream of
     * zero or one element, its index-3 field is read, and the field is kept only if it is
     * alphanumeric. A null block, a missing field or a field of another type all give null.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageFieldAlphanum s21_G00_65_004 = null;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_65_004Stream = ctxtStream.map(block -> block.getField((short)3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_65_004 = s21_G00_65_004Stream.findFirst().orElse(null);
        return s21_G00_65_004;
    }
    /**
     * Position used for a placeholder subject: when the field itself cannot be found, the block's
     * first line is the closest location available.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context) {
        IMessageBlock ctxt = context;
        IMessageBlock root = ctxt;
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_65_004Stream = ctxtStream.map(block -> block.getField((short)3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_65_004 = s21_G00_65_004Stream.findFirst().orElse(null);
        
        IRuleResult ruleResult = null;
        Boolean result = false;
        // An absent field passes without any lookup, so only a filled-in value is checked against
        // the table named by the csv reference. For example, a value missing from that table makes
        // result false and leads to a RuleFailure.
        result = (BuiltinFunctions.isPresent(s21_G00_65_004))?(BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-DET-P27V01#1", s21_G00_65_004 == null ? null : s21_G00_65_004)):(true);
        if(result) {
            ruleResult = IRule.SUCCESS;
        }else {
            // The subject is looked up again here rather than reusing the local field. When that
            // lookup gives null, the placeholder path runs so that a failure always has a field to
            // point at.
            if (getSubject(context) == null) {
                // no subject field in the block: build a placeholder field located at the block's first line
                IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.65.004/CRE-11";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
