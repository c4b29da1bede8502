/*
 * Checks one S89.G00.92 block: when its field at index 7 holds "99", the numeric fields at indexes
 * 6 and 9 must both equal zero, and any other value of that field passes. run reads the three
 * fields, evaluates the condition, and returns IRule.SUCCESS or a RuleFailure attached to the
 * index-7 field, or to a placeholder when that field is missing. Descriptions and the BLOCKING
 * criticity are resolved once in the constructor and reused for every block.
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

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_92_008_CCH_11 implements IRuleWithId, StructureConstants {

	
	private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Numeric identity returned by getUniqueId, alongside the textual code from getCode.
     */
    public static final int ID = 669;
    /**
     * Text carried by every RuleFailure this rule returns.
     */
    public static final String MESSAGE = "Vous avez déclaré une valeur non nulle au niveau de la rubrique « Taux de prélèvement à la source - S89.G00.92.007 » et/ou de la rubrique « Montant de prélèvement à la source - S89.G00.92.010 », alors que vous avez renseigné la rubrique « Type du taux de prélèvement à la source - S89.G00.92.008 » avec la valeur « 99 - Indu relatif à un exercice antérieur - pas de taux PAS ». Ceci n'est pas admis.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;

    /**
     * The subject here is the index-7 field (S89.G00.92.008), not one of the amounts being
     * checked.
     */
    public RuleS89_G00_92_008_CCH_11(final StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S89.G00.92");
        this.subject = modelAccessor.getFieldDescription("S89.G00.92.008");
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
     * Returns the block's field at index 7 when it is alphanumeric, otherwise null; only the
     * failure path uses it.
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {

        IMessageBlock ctxt = context;
		IMessageFieldAlphanum s89_G00_92_008 = null;
		// A null block becomes an empty stream, so the result is null rather than an exception;
		// fields of another type are dropped by isInstance.
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> s89_G00_92_008Stream = ctxtStream.map(block -> block.getField(7))
				.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s89_G00_92_008 = s89_G00_92_008Stream.findFirst().orElse(null);

        return s89_G00_92_008;
    }

    /**
     * Needs a non-null block; it is called only when building a placeholder after a failure.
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
		// Index 7 is read as alphanumeric because it is compared with the text "99".
		Stream<IMessageFieldAlphanum> s89_G00_92_008Stream = ctxtStream
				.map(block -> block.getField(7)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s89_G00_92_008 = s89_G00_92_008Stream.findFirst().orElse(null);
		
		
		
	
		Stream<IMessageBlock> ctxtStream1 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		// Indexes 6 and 9 are read as numeric so they can be compared with BigDecimal zero.
		Stream<IMessageFieldNum> s89_G00_92_007Stream = ctxtStream1
				.map(block -> block.getField(6)).filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		IMessageFieldNum s89_G00_92_007 = s89_G00_92_007Stream.findFirst().orElse(null);
		
		
		
		Stream<IMessageBlock> ctxtStream2 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldNum> s89_G00_92_010Stream = ctxtStream2
				.map(block -> block.getField(9)).filter(IMessageFieldNum.class::isInstance)
				.map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
		IMessageFieldNum s89_G00_92_010 = s89_G00_92_010Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;
        Boolean result = false;
        

        // Only the value "99" triggers the zero checks; the ternary returns true for every other
        // case. Example: "99" with index 6 = 0 and index 9 = 0 passes, while "99" with index 9 = 5
        // fails because the second equality is false.
        result = 
        		
        				BuiltinFunctions.isPresent(s89_G00_92_008) && Operators.eq(s89_G00_92_008, "99")  ? 
        				
        				 				
    				Operators.eq(s89_G00_92_007, BigDecimal.valueOf(0))
    				 &&
    				Operators.eq(s89_G00_92_010,BigDecimal.valueOf(0))
    				
    				
    				:
					true;
				
        
        
        if (result) {
            ruleResult = IRule.SUCCESS;
        } else {
            // If the index-7 field is missing, a field with a null value is created from the
            // subject description so the failure can still be reported.
            if (this.getSubject(context) == null) {
                // The placeholder is placed at the block's first line, since a missing field has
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
        // Code string formed from the subject field id and the check name.
        return "S89.G00.92.008/CCH-11";
    }

    public List<FieldDescription> getUsedData() {
        throw new UnsupportedOperationException("shouldn't be used");
    }

    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }

}
