/*
 * Validates that in a S21.G00.40 block the code field S21.G00.40.004 is 643a exactly when the
 * complement field S21.G00.40.005 is C643 or L643. run looks up both fields by index, tests each
 * against its accepted list and succeeds only if both tests give the same answer. A mismatch
 * yields a BLOCKING RuleFailure with MESSAGE, attached to the .005 field. If .005 is missing, the
 * failure goes to a field built for it at the block's first line. The constructor prepares every
 * description and the factory once; the other methods return them.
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
 * Every field is final and assigned only in the constructor. run keeps what it reads from a block
 * in locals.
 */
public class RuleS21_G00_40_005_CCH_14 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;

    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric identifier reported by getUniqueId, separate from the text code returned by getCode.
     */
    public final static int ID = 187;
    /**
     * One message serves both mismatch directions and is passed unchanged to each RuleFailure.
     */
    public final static String MESSAGE = "Il n'est pas admis en DSN de renseigner le code PCS-ESE de la valeur \"643a\" sans renseigner le complément PCS-ESE de la valeur \"C643 - coursier\" ou \"L643 - chauffeurs livreurs\".\nDe même, il n'est pas admis en DSN de renseigner le complément PCS-ESE de la valeur \"C643 - coursier\" ou \"L643 - chauffeurs livreurs\" sans renseigner le code PCS-ESE de la valeur \"643a\".";

    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    /**
     * Resolves the S21.G00.40 block and S21.G00.40.005 subject by id from modelAccessor, builds
     * the message factory and fixes criticity at BLOCKING.
     */
    public RuleS21_G00_40_005_CCH_14(StandardAccessor modelAccessor)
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
     * Fetches field index 4, the S21.G00.40.005 position used by run, as an alphanumeric field. It
     * yields null when the block is null, the field is absent or its type differs; run tests that
     * null to decide how to attach a failure.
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
     * Location given to a built .005 field: the first line of the block.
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
        // Index 3 supplies S21.G00.40.004. The single-element stream maps a null block or a
        // non-alphanumeric field to null.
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

        // Both lists include lower- and upper-case spellings. Examples: .004 = 643a with .005 =
        // L643 passes. .004 = 643A with .005 = c643 also passes. .004 = 643a with .005 = P352
        // gives true == false. .004 = 641b with .005 = C643 gives false == true. Both of the last
        // two fail.
        result = ( ( Operators.in(s21_G00_40_004, Arrays.asList("643a","643A")) ) == ( Operators.in(s21_G00_40_005, Arrays.asList("C643","L643","c643","l643")) ) );

        if (result)
            ruleResult = IRule.SUCCESS;

        else if (getSubject(context) == null)
        {
            // The block has no alphanumeric .005 to point at. The factory builds one from the
            // subject's full id with a null value at the block's first line, so the failure still
            // names the complement field.
            IMessageField<?> subject
                                        = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            ruleResult                  = new RuleFailure(this, subject, context, MESSAGE);
        }
        else
        {
            // Here the failure points at the existing .005 field, including when .004 is the field
            // at odds.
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
        // Text code joining the subject field id and the check tag.
        return "S21.G00.40.005/CCH-14";
    }

    public List<FieldDescription> getUsedData()
    {
        // Any call throws UnsupportedOperationException.
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
