/*
 * Checks one S89.G00.92 block and fails it when the field at index 6 is present or absent contrary
 * to what fields 1 and 17 require. run reads the three fields from the block, compares them in one
 * boolean expression, and returns either IRule.SUCCESS or a RuleFailure. The failure is attached
 * to the index-6 field, or to a placeholder for it when the block has none. Descriptions and
 * criticity are fixed in the constructor, so one instance can check many blocks.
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

public class RuleS89_G00_92_007_CCH_11 implements IRuleWithId, StructureConstants {

	
	private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identity exposed through getUniqueId; getCode gives the textual code of the same
     * rule.
     */
    public static final int ID = 668;
    /**
     * Text carried by every RuleFailure this rule returns, whichever of the three failing cases
     * occurred.
     */
    public static final String MESSAGE = "Vous avez déclaré la rubrique « Taux de prélèvement à la source - S89.G00.92.007 » alors que la rubrique « Code de base spécifique - S89.G00.92.002 » est renseignée avec une valeur différente de « 50 - Assiette brute déplafonnée » ou alors vous n'avez pas déclaré la rubrique « Taux de prélèvement à la source - S89.G00.92.007 » alors que vous avez renseigné la rubrique « Code de base spécifique - S89.G00.92.002 » avec la valeur « 50 - Assiette brute déplafonnée » et que la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » est absente, ou alors vous avez déclaré la rubrique « Taux de prélèvement à la source - S89.G00.92.007 » alors que vous avez renseigné la rubrique « Code de base spécifique - S89.G00.92.002 » avec la valeur « 50 - Assiette brute déplafonnée » et que la rubrique « Montant de la retenue à la source sur les revenus versés aux non-résidents fiscaux - S89.G00.92.018 » est présente. Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * Looks up the block and field descriptions once by their qualified ids; criticity is always
     * BLOCKING for this rule.
     */
    public RuleS89_G00_92_007_CCH_11(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.92");
        this.subject = modelAccessor.getFieldDescription("S89.G00.92.007");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.92");
        this.ruleCriticity = RuleCriticity.BLOCKING;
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
     * Returns the block's field at index 6 when it is numeric, otherwise null; run uses it only to
     * decide where a failure is reported.
     */
    private IMessageFieldNum getSubject(final IMessageBlock context) {

        IMessageBlock ctxt = context;
		IMessageFieldNum s89_G00_92_007 = null;
		// Wrapping the block in a zero-or-one stream makes a null block give a null field instead
		// of a NullPointerException; isInstance also discards a field of another type.
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldNum> s89_G00_92_007Stream = ctxtStream.map(block -> block.getField(6))
				.filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		s89_G00_92_007 = s89_G00_92_007Stream.findFirst().orElse(null);

        return s89_G00_92_007;
    }

    /**
     * Requires a non-null block; it is reached only after a failure, and a null block cannot fail
     * here because all three fields are null and both sides of the comparison are then false.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }

    @Override
    public IRuleResult run(final IMessageBlock context) {

        IMessageBlock ctxt = context;
		
        final IMessageBlock root = ctxt;
        
        //get all data needed to evaluate the rule
        
		
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		// Field at index 1 is read as alphanumeric, because the rule compares it with the text
		// "50".
		Stream<IMessageFieldAlphanum> s89_G00_92_002Stream = ctxtStream
				.map(block -> block.getField(1)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s89_G00_92_002 = s89_G00_92_002Stream.findFirst().orElse(null);
		
		
		
		
		Stream<IMessageBlock> ctxtStream1 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		// Field at index 17 is read as numeric but only tested for absence.
		Stream<IMessageFieldNum> s89_G00_92_018Stream = ctxtStream1
				.map(block -> block.getField(17)).filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		IMessageFieldNum s89_G00_92_018 = s89_G00_92_018Stream.findFirst().orElse(null);
		
		
		
	
		Stream<IMessageBlock> ctxtStream2 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		// The index-6 field is read again here instead of through getSubject; both produce the
		// same value.
		Stream<IMessageFieldNum> s89_G00_92_007Stream = ctxtStream2
				.map(block -> block.getField(6)).filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		IMessageFieldNum s89_G00_92_007 = s89_G00_92_007Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;
        Boolean result = false;
        

        // The index-6 field must be present exactly when field 1 equals "50" and field 17 is
        // absent. Example: "50", no field 17, no index-6 field gives true == false, a failure.
        // Code "30" with an index-6 field gives false == true, also a failure.
        result = (
        		(
        		 BuiltinFunctions.isPresent(s89_G00_92_002) &&
        		 Operators.eq(s89_G00_92_002, "50") && 
        		 BuiltinFunctions.isAbsent(s89_G00_92_018))
        		
        		)
        				==
        				BuiltinFunctions.isPresent(s89_G00_92_007);
        		

        
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // With no index-6 field in the block, a field is created from the subject description
            // with a null value so the failure still has something to point at.
            if (this.getSubject(context) == null) {
                // The placeholder is located at the block's first line, since a missing field has
                // no line of its own.
                final IMessageField subject = messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(this.getSubjectBestLineNumber(context)));
                ruleResult = new RuleFailure(this, subject, context, MESSAGE);
            } else {
                ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
            }
        }
        return ruleResult;
    }

    public RuleCriticity getCriticity() {
        return this.ruleCriticity;
    }

    @Override
    public String getCode() {
        // Code string built from the subject field id and the check name.
        return "S89.G00.92.007/CCH-11";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }

}
