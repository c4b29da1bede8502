/*
 * Checks one S21.G00.40 block for a two-way pairing: code field S21.G00.40.004 holds 352a exactly
 * when complement field S21.G00.40.005 holds P352 or NP352. The engine hands a block to run. run
 * reads both fields, compares the two membership tests and returns IRule.SUCCESS or a blocking
 * RuleFailure carrying MESSAGE. A failure is always attached to field .005. When that field is
 * absent, it is attached to a field built at the block's first line. The remaining getters only
 * expose metadata fixed in the constructor.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * All fields are final and set once in the constructor, and run keeps its intermediate values in
 * locals, so repeated calls do not share per-block data through this class.
 */
public class RuleS21_G00_40_005_CCH_12 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * getUniqueId reports this number, while getCode reports a separate text code for the same
     * check.
     */
    public final static int ID = 185;
    /**
     * The same text is given to every RuleFailure from run, whichever side of the pairing is
     * broken.
     */
    public final static String MESSAGE = "Il n'est pas admis en DSN de renseigner le code PCS-ESE de la valeur \"352a\" sans renseigner le complément PCS-ESE de la valeur \"NP352 - journaliste non professionnel (sans carte de presse)\" ou \"P352 - journaliste professionnel (avec carte de presse)\".\nDe même, il n'est pas admis en DSN de renseigner le complément PCS-ESE de la valeur \"NP352 - journaliste non professionnel (sans carte de presse)\" ou \"P352 - journaliste professionnel (avec carte de presse)\" sans renseigner le code PCS-ESE de la valeur \"352a\".";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Resolves the block and subject descriptions from modelAccessor by id once, so run never
     * looks them up again. Criticity is fixed at BLOCKING for every instance.
     */
    public RuleS21_G00_40_005_CCH_12(StandardAccessor modelAccessor)
    {
        this.context    = modelAccessor.getBlockDescription   ("S21.G00.40");
        this.subject    = modelAccessor.getFieldDescription   ("S21.G00.40.005");

        this.messageElementFactory = new MessageElementFactory(modelAccessor);

        this.modelAccessor = modelAccessor;

        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");

        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    public BlockDescription getContext()
    {
        return context;
    }

    public FieldDescription getSubject()
    {
        return subject;
    }

    /**
     * Reads field index 4, the index run also uses for S21.G00.40.005. It keeps the field only if
     * it is alphanumeric and returns null for a null block, a missing field or a field of another
     * type.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context)
    {
        IMessageBlock ctxt              = context;
        IMessageFieldAlphanum s21_G00_40_005   = null;
        Stream<IMessageBlock> ctxtStream        = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_005Stream
                                        = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        s21_G00_40_005          = s21_G00_40_005Stream.findFirst().orElse(null);

        return s21_G00_40_005;
    }

    /**
     * Gives the line where a built .005 field is placed when the block has no such field: the
     * block's own first line.
     */
    private int getSubjectBestLineNumber(IMessageBlock context)
    {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock context)
    {
        IMessageBlock ctxt              = context;
        IMessageBlock root              = ctxt;
        Stream<IMessageBlock> ctxtStream        = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        // Index 3 is read as S21.G00.40.004. The one-element stream turns a null block or a
        // non-alphanumeric field into null rather than a cast error.
        Stream<IMessageFieldAlphanum> s21_G00_40_004Stream
                                        = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        IMessageFieldAlphanum s21_G00_40_004
                                        = s21_G00_40_004Stream.findFirst().orElse(null);

        Stream<IMessageBlock> ctxtStream1        = ctxt == null ? Stream.empty() : Stream.of(ctxt);
        Stream<IMessageFieldAlphanum> s21_G00_40_005Stream
                                        = ctxtStream1.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);

        IMessageFieldAlphanum s21_G00_40_005
                                        = s21_G00_40_005Stream.findFirst().orElse(null);

        IRuleResult ruleResult          = null;

        Boolean result                  = false;

        // Passes only when both membership tests agree. For example, .004 = 352a with .005 = P352
        // passes. .004 = 352a with .005 = C643 gives true == false and fails. .004 = 389a with
        // .005 = NP352 gives false == true and also fails. The lists spell out the case variants
        // to accept, including mixed ones such as nP352.
        result = ( ( Operators.in(s21_G00_40_004, Arrays.asList("352a","352A")) ) == ( Operators.in(s21_G00_40_005, Arrays.asList("P352","NP352","p352","np352","nP352","Np352")) ) );

        if (result)
            ruleResult = IRule.SUCCESS;

        else if (getSubject(context) == null)
        {
            // Field .005 cannot be pointed at, so one is built from its full id with a null value
            // at the block's first line. The failure still names the complement field.
            IMessageField<?> subject
                                        = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult                  = new RuleFailure(this, subject, context, MESSAGE);
        }
        else
        {
            // The failure points at the existing .005 field even when the value at fault is the
            // code in .004.
            ruleResult                  = new RuleFailure(this, getSubject(context), context, MESSAGE);
        }

        return ruleResult;
    }

    public RuleCriticity getCriticity()
    {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // Joins the subject field id and the check tag into one text code.
        return "S21.G00.40.005/CCH-12";
    }

    public List<FieldDescription> getUsedData()
    {
        // Every call throws UnsupportedOperationException, so callers cannot get this rule's input
        // fields from it.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
