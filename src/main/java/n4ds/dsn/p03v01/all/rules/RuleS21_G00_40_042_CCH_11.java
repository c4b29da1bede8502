/*
 * Validates one S21.G00.40 block by checking that two of its fields agree. The alphanumeric field
 * at index 38 must be present exactly when the alphanumeric field at index 16 equals "300". run
 * reads both fields through the same zero-or-one stream pattern, compares the two booleans, and
 * returns IRule.SUCCESS or a blocking RuleFailure carrying MESSAGE. Any failure is reported on the
 * index-38 field, even when the index-16 value is what breaks the agreement. The constructor
 * resolves the descriptions from the StandardAccessor once.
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

public class RuleS21_G00_40_042_CCH_11 implements IRuleWithId, StructureConstants  {

    /**
     * Set to BLOCKING in the constructor and returned by getCriticity.
     */
    private final RuleCriticity ruleCriticity;

    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;

    /**
     * Numeric rule id returned by getUniqueId, distinct from the other rules' 251, 252 and 254.
     */
    public static final int ID = 253;
    public static final String MESSAGE = "Vous ne pouvez pas renseigner de code statut catégoriel APECITA pour un salarié non affilié à la MSA pour le risque maladie. De même, vous ne pouvez pas renseigner d'affiliation à la MSA pour le risque maladie sans renseigner de code statut catégoriel APECITA.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;


    /**
     * Only the index-38 field is registered as subject; the index-16 field is read by position in
     * run and has no description here.
     */
    public RuleS21_G00_40_042_CCH_11(StandardAccessor modelAccessor) {
        context = modelAccessor.getBlockDescription("S21.G00.40");
        subject = modelAccessor.getFieldDescription("S21.G00.40.042");
        messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;

        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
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
     * Returns the index-38 field if it is an IMessageFieldAlphanum, otherwise null; a null block
     * also gives null.
     */
    @SuppressWarnings("all")
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        final IMessageBlock block = context;
        IMessageFieldAlphanum s21_G00_40_042 = null;
        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> s21_G00_40_042Stream = blockStream.map(b -> b.getField(38)) // field number
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);

        s21_G00_40_042= s21_G00_40_042Stream.findFirst().orElse(null);
        return (IMessageFieldAlphanum)((Object) s21_G00_40_042);
    }
    
    /**
     * Line for a placeholder subject; requires a non-null block.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
        return context.getFirstLine();
    }
    
    /**
     * A separate stream is built for each field because a Java stream can be consumed only once.
     */
    @Override
    public IRuleResult run(IMessageBlock context) {
        final IMessageBlock block = context;
        final IMessageBlock rootBlock = block;

        Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> s21_G00_40_042Stream = blockStream.map(b -> b.getField(38)) // field number
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_042 = s21_G00_40_042Stream.findFirst().orElse(null);
        Stream<IMessageBlock> blockStream_1 = block == null ? Stream.empty() : Stream.of(block);
        Stream<IMessageFieldAlphanum> s21_G00_40_018Stream = blockStream_1.map(b -> b.getField(16)) // field number
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_018 = s21_G00_40_018Stream.findFirst().orElse(null);
        IRuleResult ruleResult=null;

        Boolean result = false;

        // Boolean equality acts as an if-and-only-if: present with "300" passes, absent with
        // another value passes, present with e.g. "200" gives true == false and fails, and absent
        // with "300" gives false == true and fails.
        result = BuiltinFunctions.isPresent(s21_G00_40_042) == Operators.eq((IMessageField) s21_G00_40_018, "300"); // S21.G00.40.042 S21.G00.40.018
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // When the index-38 field is absent, for example with "300" at index 16, a null-valued
            // placeholder is created so the failure still has a field located at the block's first
            // line.
            if (getSubject(context) == null) {
                IMessageField<?> subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure((IRule) this, (IMessageField)subject, context, MESSAGE);
            } else {
                // Reports the index-38 field itself; it is the rule's subject even when the
                // mismatch comes from the index-16 value.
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
        // Field id and control name joined by a slash, reported with ID.
        return "S21.G00.40.042/CCH-11";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor ;
    }

}
