/*
 * Checks one S21.G00.40 block for agreement between the alphanumeric field at index 36 and the
 * numeric field at index 39. The index-36 value equals "999ZZ" exactly when the numeric field is
 * absent. run reads both fields, compares the two booleans, and returns IRule.SUCCESS or a
 * RuleFailure carrying MESSAGE. Unlike the other rules here, its criticity is NOT_BLOCKING. The
 * failure always names the numeric field, found through the private getSubject(IMessageBlock), or
 * a placeholder for it when it cannot be read.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_043_SIG_11 implements IRuleWithId, StructureConstants  {

    /**
     * Set to NOT_BLOCKING in the constructor and returned by getCriticity.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric rule id returned by getUniqueId, distinct from the other rules' 251 to 253.
     */
    public static final int ID = 254;
    public static final String MESSAGE = "Le taux de cotisation accident du travail doit obligatoirement être renseigné si le code risque accident du travail est différent du type \"999ZZ\". \nDe même, vous ne pouvez pas renseigner de code risque accident du travail \"999ZZ\" si vous avez renseigné un taux de cotisation accident du travail.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    /**
     * Registers S21.G00.40.043 as subject; the index-36 field used by run has no description in
     * this class.
     */
    public RuleS21_G00_40_043_SIG_11(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.40");
        subject = modelAccessor.getFieldDescription("S21.G00.40.043");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
     * Unlike the sibling rules, this filters for IMessageFieldNum, so a field at index 39 of any
     * other type reads as missing and null is returned.
     */
    @SuppressWarnings("all")
    private IMessageFieldNum getSubject(IMessageBlock context) {
        final IMessageBlock block = context;
        IMessageFieldNum s21_G00_40_043 = null;
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldNum> s21_G00_40_043Stream = blockStream.map(b -> b.getField(39)) // field number
            .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);

        s21_G00_40_043= s21_G00_40_043Stream.findFirst().orElse(null);
        return (IMessageFieldNum)((Object) s21_G00_40_043);
    }
    
    /**
     * Line for a placeholder subject; needs a non-null block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }
    
    /**
     * Two independent streams are needed because each stream can be consumed only once; a null
     * block makes both fields null.
     */
    @Override
    public IRuleResult run(IMessageBlock context) {
        final IMessageBlock block = context;
        final IMessageBlock rootBlock = block;

        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> s21_G00_40_040Stream = blockStream.map(b -> b.getField(36)) // field number
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_040 = s21_G00_40_040Stream.findFirst().orElse(null);
        Stream<IMessageBlock> blockStream_1 = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldNum> s21_G00_40_043Stream = blockStream_1.map(b -> b.getField(39)) // field number
            .filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldNum s21_G00_40_043 = s21_G00_40_043Stream.findFirst().orElse(null);
        IRuleResult ruleResult=null;

        Boolean result = false;

        // Equality of booleans acts as if-and-only-if: "999ZZ" with no numeric field gives true ==
        // true and passes, "999ZZ" with a numeric field gives true == false and fails, and another
        // code without a numeric field gives false == true and fails.
        result = Operators.eq((IMessageField) s21_G00_40_040, "999ZZ") == BuiltinFunctions.isAbsent(s21_G00_40_043); // S21.G00.40.040 S21.G00.40.043
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // When the numeric field is the absent one, a null-valued placeholder built from the
            // subject description is placed at the block's first line so the failure has a target.
            if (getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure((IRule) this, (IMessageField)subject, context, MESSAGE);
            } else {
                // Reports the numeric field even when the index-36 code caused the mismatch, since
                // it is the rule's subject.
                ruleResult = new RuleFailure((IRule) this, (IMessageField) getSubject(context), context, MESSAGE);
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        // Field id and control name joined by a slash, reported alongside ID.
        return "S21.G00.40.043/SIG-11";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor ;
    }

}
