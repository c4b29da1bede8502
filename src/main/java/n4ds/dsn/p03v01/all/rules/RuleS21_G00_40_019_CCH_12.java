/*
 * Checks a block described as S21.G00.40 when its field at index 6 equals "03". In that case its
 * field at index 17 must be present and must differ from the concatenation of field 0 of its third
 * ancestor and field 0 of its second ancestor. Any other value at index 6, or none, passes. run
 * gathers these values through zero-or-one element streams over parent chains, so a null context
 * or a missing parent gives null instead of throwing. A failure is blocking, carries MESSAGE and
 * is attached to the field at index 17, or to a null-valued placeholder located at the context's
 * first line when that field is absent.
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
 * Rule 223 with code S21.G00.40.019/CCH-12. It shares its context and subject with rule 222 but
 * tests a separate condition, and all its fields are final, so runs share no state.
 */
public class RuleS21_G00_40_019_CCH_12 implements IRuleWithId, StructureConstants {

    private final RuleCriticity ruleCriticity;



    /**
     * Description of the block kind that run receives, returned by getContext.
     */
    private final BlockDescription context;



    /**
     * Description of the checked field. Its fully qualified id also names the placeholder built
     * for a missing field.
     */
    private final FieldDescription subject;





    /**
     * Builds the null-valued placeholder used when the field at index 17 is absent and the rule
     * fails.
     */
    private final MessageElementFactory messageElementFactory;


    public static final int ID = 223;

    public static final String MESSAGE="Vous avez déclaré un contrat de mission sans préciser le lieu de travail de cette mission ou avez renseigné le SIRET de l'établissement d'affectation. Ceci n'est pas admis.";


    /**
     * Description of the outermost element run reads, three parent steps above the context.
     */
    private final MessageElementDescription deepestAncestor;

    private final StandardAccessor modelAccessor;

    public RuleS21_G00_40_019_CCH_12(StandardAccessor modelAccessor){

        this.context = modelAccessor.getBlockDescription("S21.G00.40");

        this.subject = modelAccessor.getFieldDescription("S21.G00.40.019");



        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.06");
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

    @Override
    public BlockDescription getContext() {
        return this.context;
    }

    @Override
    public FieldDescription getSubject() {
        return subject;
    }



    /**
     * Same lookup as the subject step in run. It yields null for a null context, a missing field
     * or a non-alphanumeric field, which selects the placeholder branch in run.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context){

        IMessageBlock block = context;
        IMessageFieldAlphanum subjectField =  null;
        {
            Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
            Stream<IMessageFieldAlphanum> subjectFieldStream = 
                blockStream.map(b -> b.getField(17))
                    .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
            subjectField = subjectFieldStream.findFirst().orElse(null);
        }
        return subjectField;
    }

    /**
     * An absent field has no line, so the context block's first line stands in. The context must
     * be non-null here.
     */
    private int getSubjectBestLineNumber(IMessageBlock context){

        return context.getFirstLine();

    }

    @Override
    public IRuleResult run(IMessageBlock context) {

        IMessageFieldAlphanum s21G00_06_001;
        IMessageFieldAlphanum s21G00_11_001;
        // Each binding is assigned exactly once, in its own scoped block below, and then copied to
        // a plain local.
        final IMessageFieldAlphanum binding_member_contractTypeField;
        final IMessageFieldAlphanum binding_member_subjectField;
        /* Root block */
        {
            IMessageBlock block = context;
            IMessageBlock rootBlock = block;
            
            {
                Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
                // Field at index 6 holds the value compared with "03". It is null when missing or
                // not alphanumeric, and then the rule passes.
                Stream<IMessageFieldAlphanum> contractTypeFieldStream = 
                    blockStream.map(b -> b.getField(6))
                        .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
                binding_member_contractTypeField = contractTypeFieldStream.findFirst().orElse(null);
            }
            IMessageFieldAlphanum contractTypeField = binding_member_contractTypeField;
            {
                Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
                Stream<IMessageFieldAlphanum> subjectFieldStream = 
                    blockStream.map(b -> b.getField(17))
                        .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
                binding_member_subjectField = subjectFieldStream.findFirst().orElse(null);
            }
            IMessageFieldAlphanum subjectField = binding_member_subjectField;
            {
                Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
                // Three getParent steps reach the block supplying the first part of the compared
                // value. A null parent leaves s21G00_06_001 null.
                Stream<IMessageBlock> s21G00_30Stream = 
                blockStream.map(b -> b.getParent()).filter(Objects::nonNull);
                Stream<IMessageBlock> s21G00_11Stream = s21G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
                Stream<IMessageBlock> s21G00_06Stream = s21G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
                Stream<IMessageFieldAlphanum> s21G00_06_001Stream = 
                        s21G00_06Stream.map(b -> b.getField(0))
                            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
                s21G00_06_001 = s21G00_06_001Stream.findFirst().orElse(null);
            }
            {
                Stream<IMessageBlock> blockStream = (block == null ? Stream.empty() : Stream.of(block));
                // Two getParent steps reach the block supplying the second part.
                Stream<IMessageBlock> s21G00_30Stream = 
                blockStream.map(b -> b.getParent()).filter(Objects::nonNull);
                Stream<IMessageBlock> s21G00_11Stream = s21G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
                Stream<IMessageFieldAlphanum> s21G00_11_001Stream = 
                        s21G00_11Stream.map(b -> b.getField(0))
                            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
                s21G00_11_001 = s21G00_11_001Stream.findFirst().orElse(null);
            }
            IRuleResult ruleResult  = null;
            // Example: with index 6 set to "03" and ancestor values 123456789 and 00012, a subject
            // of 12345678900012 fails because it equals the concatenation. An absent subject also
            // fails, while 98765432100019 passes. With any other value at index 6, every case
            // passes.
            Boolean result  = false;
            // For contract type "03", the work place must be given and differ from the employer's SIRET
            result = (Operators.eq((IMessageField) contractTypeField, "03") ? 
                (BuiltinFunctions.isPresent(subjectField) && 
                Operators.neq((IMessageField) subjectField, BuiltinFunctions.concat(s21G00_06_001, s21G00_11_001))) : 
                true);
            // Success returns the shared IRule.SUCCESS value.
            if (result) {             
                ruleResult = IRule.SUCCESS;
            }
            else if ((getSubject(context) == null)) {            
                // Reached when index 6 is "03" and the field at index 17 is absent. The
                // null-valued placeholder gives the failure a subject under the right id and a
                // line to report.
                final IMessageField<?> subject  = (IMessageField) this.messageElementFactory.createMessageField(
                    this.getSubject().getFullQualifiedId(),               
                    null, new SequentialLocalizer(getSubjectBestLineNumber(context))
                );
                ruleResult = new RuleFailure(
                    this,
                    subject,
                    context,
                    MESSAGE
                );
            }
            else {            
                // The field exists but equals the concatenation, so the failure points at the
                // field itself.
                ruleResult = new RuleFailure(
                    this,
                    getSubject(context),
                    context,
                    MESSAGE
                );
            }
            return ruleResult;
        }
    }

    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.40.019/CCH-12";
    }

    public List<FieldDescription> getUsedData() {
        // Throws on every call, so callers cannot obtain a used-data list from this rule.
        throw new UnsupportedOperationException("shouldn't be used");
    }
    /**
     * Returns the deepest message element of the rule's context. This can be used to identify the context.
     */
    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
