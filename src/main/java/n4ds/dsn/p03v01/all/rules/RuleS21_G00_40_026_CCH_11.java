/*
 * Implements a blocking rule on the S21.G00.40 block that ties field S21.G00.40.026 to field
 * S21.G00.40.005. run reads the subject from slot 24 and the second field from slot 4. Only when
 * the subject equals '06' must the second field be present and found in at least one of two
 * external reference tables reached through the StandardAccessor; any other subject value, or an
 * absent subject, passes. A failure is reported against the subject field, or against a
 * placeholder at the block's first line when the subject cannot be read, although the value looked
 * up is the other field.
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

public class RuleS21_G00_40_026_CCH_11 implements IRuleWithId, StructureConstants {

    //==============================================================
    // COMPILED RULE ATTRIBUTES
    //==============================================================
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    
    public static final int ID = 235;
    /**
     * Text attached to every RuleFailure this rule returns.
     */
    public static final String MESSAGE = "Le code complément PCS-ESE du salarié du personnel médical hospitalier que vous avez renseigné n\'est pas présent dans la table NEH. Ceci n\'est pas permis si le statut d\'emploi du salarié est \"Personnel médical hospitalier\".";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    public RuleS21_G00_40_026_CCH_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
        this.subject = modelAccessor.getFieldDescription("S21.G00.40.026");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    @Override
    public int getUniqueId() {
        return RuleS21_G00_40_026_CCH_11.ID;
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
     * Returns the subject only. run reads the second field separately, and only the subject is
     * used to place a failure.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
        // Extract the subject field
        IMessageBlock root = context;
        IMessageFieldAlphanum s21_G00_40_026;
        Stream<IMessageBlock> root0 = Stream.ofNullable(root);
        Stream<IMessageFieldAlphanum> subject = root0.map(b -> b.getField(24)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        s21_G00_40_026 = subject.findFirst().orElse(null);
        return s21_G00_40_026;
    }
    
    // Gives the context block's first line number, used to locate a missing subject field.
    private int getSubjectBestLineNumber(IMessageBlock context) {
        Integer bestLineNumber = null;
        bestLineNumber = context.getFirstLine();
        return bestLineNumber;
    }
    
    @Override
    public IRuleResult run(IMessageBlock context) {
        
        // Extract the subject field
        IMessageBlock root = context;
        Stream<IMessageBlock> root0 = Stream.ofNullable(root);
        Stream<IMessageFieldAlphanum> subject = root0.map(b -> b.getField(24)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_026 = subject.findFirst().orElse(null);
        
        // Extract fields datas
        Stream<IMessageBlock> root1 = Stream.ofNullable(root);
        // The second field is extracted the same way as the subject: a null block, an empty slot 4
        // or a non-alphanumeric field all leave s21_G00_40_005 null.
        Stream<IMessageFieldAlphanum> s21_G00_40_005Stream = root1.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
        IMessageFieldAlphanum s21_G00_40_005 = s21_G00_40_005Stream.findFirst().orElse(null);
        
        IRuleResult ruleResult = null;

        // Main rule test
        Boolean result = Boolean.FALSE;
        // Traced cases: a subject of '01' gives true at once; a subject of '06' with the second
        // field absent gives false; a subject of '06' with a second field found in either table
        // gives true. The two lookups are joined with ||, so the second table is consulted only
        // when the first has no match.
        result = BuiltinFunctions.isPresent(s21_G00_40_026) && Operators.eq(s21_G00_40_026, "06")?(BuiltinFunctions.isPresent(s21_G00_40_005) && (BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP27-NEHMED-P27V01#1",s21_G00_40_005) || BuiltinFunctions.isInExternalRef(this.modelAccessor, "csv://NEODESP27-NEHNMED-P27V01#1",s21_G00_40_005))):true;
        if (result) { ruleResult = IRule.SUCCESS; }
        
        else if (getSubject(context) == null) {
            IMessageField<?> subjectField = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context))); 
            ruleResult = new RuleFailure(this, subjectField, context, MESSAGE);
        }
        else { ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE); }
            
        return ruleResult;
    }
    
    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    @Override
    public String getCode() {
        return "S21.G00.40.026/CCH-11";
    }

    /**
     * Always throws, so the rule's dependency on the second field is not reported through this
     * method.
     */
    @Override
    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    @Override
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
	}
}
