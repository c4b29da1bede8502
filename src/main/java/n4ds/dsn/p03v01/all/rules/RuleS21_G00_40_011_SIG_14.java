/*
 * Checks one S21.G00.40 block. When the field read from index 10 equals "32", the field at index 4
 * must be present and equal "49"; any other content at index 10 passes. The constructor resolves
 * the block and field descriptions once from the StandardAccessor. Then run reads both fields from
 * the block it is given, evaluates that condition and returns either IRule.SUCCESS or a
 * RuleFailure carrying MESSAGE. A failure points at the index-10 field, or, when the block has
 * none, at a field built from the subject description with a null value on the block's first line.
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
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Every field is final and set in the constructor, and run keeps nothing between calls.
 */
public class RuleS21_G00_40_011_SIG_14 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;

     /**
      * Description of the S21.G00.40 block this rule is evaluated against, handed out by
      * getContext.
      */
     private final BlockDescription context;

     /**
      * Description of S21.G00.40.011, whose full qualified id run uses to build a field when the
      * block has none to report.
      */
     private final FieldDescription subject;

     /**
      * Built on the same accessor and used only on the failure path, to create the reported field.
      */
     private final MessageElementFactory messageElementFactory;

     /**
      * Identifier returned by getUniqueId.
      */
     public final static int ID = 0xD8;

     /**
      * Text attached to every RuleFailure this rule returns.
      */
     public final static String MESSAGE = "Vous avez déclaré une unité de mesure de la quotité de travail égale à \"32 – à la vacation\" alors que le code complément PCS-ESE est différent de \"49 - dockers avec carte G\". Ceci n'est pas admis.";

     private final MessageElementDescription deepestAncestor;

     private final StandardAccessor modelAccessor;

    
    
    public RuleS21_G00_40_011_SIG_14(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.011");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");

        // NOT_BLOCKING is the severity handed out by getCriticity; run does not read it.
        this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return context;
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }

    /**
     * Returns the field at index 10 when it is an IMessageFieldAlphanum, or null when the block is
     * null, the index holds nothing, or the field has another type; run uses it to pick the field
     * a failure points at.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageBlock ctxt;
        ctxt = context;
        IMessageFieldAlphanum s21_G00_40_011 = null;

        // Snippet to get first field
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty()
                : Stream.of(ctxt);

        // ctxtStream contains only the father block

        Stream<IMessageFieldAlphanum> s21_G00_40_011Stream = ctxtStream
                .map(b -> b.getField(10))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        // The stream holds at most one element, so findFirst just turns it into that field or
        // null.
        s21_G00_40_011 = s21_G00_40_011Stream.findFirst().orElse(null);

        return s21_G00_40_011;
    }

    /**
     * Line used to locate the built field when the block has no subject field of its own.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    /**
     * Reads index 10 and index 4 from the block the same way getSubject does, each through its own
     * stream, because a Stream can be consumed only once.
     */
    @Override
    public IRuleResult run(final IMessageBlock context) {
        
        IRuleResult ruleResult;
        Boolean result;
        IMessageBlock ctxt;
        IMessageBlock root = ctxt = context;

        // Snippet to get first field
        Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty()
                : Stream.of(ctxt);

        // ctxtStream contains only the father block

        Stream<IMessageFieldAlphanum> s21_G00_40_011Stream = ctxtStream
                .map(b -> b.getField(10))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_011 = s21_G00_40_011Stream
                .findFirst().orElse(null);

        // Snippet to get first field
        Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty()
                : Stream.of(ctxt);

        // ctxtStream contains only the father block

        Stream<IMessageFieldAlphanum> s21_G00_40_005Stream = ctxtStream1
                .map(b -> b.getField(4))
                .filter(IMessageFieldAlphanum.class::isInstance)
                .map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_005 = s21_G00_40_005Stream
                .findFirst().orElse(null);
        ruleResult = null;
        result = false;
        // Each && lets Operators.eq run only after isPresent holds. Example: "32" with "49" gives
        // true; "32" with "48" or with index 4 absent gives false; "10" gives true whatever index
        // 4 holds.
        result = BuiltinFunctions.isPresent(s21_G00_40_011) &&
                Operators.eq(s21_G00_40_011, "32")
                ?
                BuiltinFunctions.isPresent(s21_G00_40_005) &&
                Operators.eq(s21_G00_40_005, "49")
                :
                true;
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else if (getSubject(context) == null) {
            // No usable subject field is in the block, so one is made from the subject's full
            // qualified id with a null value and located at the block's first line, giving the
            // failure a field to point at.
            IMessageField<?> subject = (IMessageField<?>) messageElementFactory
                    .createMessageField(getSubject().getFullQualifiedId(), null,
                            new SequentialLocalizer(
                                    getSubjectBestLineNumber(context)));
            ruleResult = new RuleFailure(this, subject, context,
                    MESSAGE);
        } else {
            // getSubject is called again here and re-reads index 10 of the block.
            ruleResult = new RuleFailure(this, getSubject(context), context,
                    MESSAGE);
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.40.011/SIG-14";
    }

    @Override
    public List<FieldDescription> getUsedData() {
        // Always throws, so callers of this rule cannot rely on getUsedData.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
