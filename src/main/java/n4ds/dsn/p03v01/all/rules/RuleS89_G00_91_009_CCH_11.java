/*
 * Checks within block S89.G00.91 that three alphanumeric fields, read at positions 8, 10 and 11,
 * are filled in an allowed combination. run reads each one into its own single-element stream,
 * keeping it only if it is alphanumeric, then evaluates one boolean built from
 * BuiltinFunctions.isPresent and isAbsent. A true result gives IRule.SUCCESS. A false one reports
 * MESSAGE against the field at position 8, or against a generated placeholder when that field
 * cannot be read. Fields set in the constructor do not change, and run stores nothing between
 * calls.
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

/**
 * 		#Contrôle complexe (croisement) - Pour une adresse donnée, le code postal, le code pays et le code de distribution à l'étranger ne peuvent pas être renseignés simultanément.
 *
 * S89.G00.91.009 est présente si et seulement si S89.G00.91.011 et S89.G00.91.012 sont absentes,
 * et S89.G00.91.011 et S89.G00.91.012 sont présentes ou absentes ensemble.
 */
public class RuleS89_G00_91_009_CCH_11 implements IRuleWithId, StructureConstants {
	// Attributes
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    /**
     * Identifier returned by getUniqueId.
     */
    public static final int ID = 633;
    /**
     * The same text is attached to every failure, whichever combination broke the check.
     */
    public static final String MESSAGE = "Pour une adresse donnée, le code postal, le code pays et le code de distribution à l'étranger ne peuvent pas être renseignés simultanément. Si vous avez renseigné un code postal, vous ne devez renseigner ni le code pays, ni le code de distribution à l'étranger. Si vous avez renseigné un code pays et un code de distribution à l'étranger, vous ne pouvez pas renseigner un code postal. Si le code postal est absent, le code pays et le code de distribution à l’étranger doivent être présents simultanément.";
    private final MessageElementDescription deepestAncestor;
    private final StandardAccessor modelAccessor;
	// Constructor
	public RuleS89_G00_91_009_CCH_11(StandardAccessor modelAccessor) 
	{
		
	 	context = modelAccessor.getBlockDescription("S89.G00.91");
	 	subject = modelAccessor.getFieldDescription("S89.G00.91.009");
	 	this.messageElementFactory = new MessageElementFactory(modelAccessor);
	 	this.modelAccessor = modelAccessor;
	 	// Fixed at construction by looking up the block code through getFieldDescription.
	 	// getDeepestAncestor returns it.
	 	this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.91");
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
     * Re-reads position 8 the same way run does. run calls it to decide where a failure is
     * reported and, in the last branch, to fetch the field itself.
     */
    private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    		
		IMessageBlock match1 = context;
		IMessageFieldAlphanum returned = null;
		
		/* no context: empty stream */
		Stream<IMessageBlock> match1Stream = 
			match1 == null 
			?  Stream.empty()
			: Stream.of(match1);
		
		/* keep only an alphanumeric field */
		Stream<IMessageFieldAlphanum> s89_G00_91_009Stream = 
				match1Stream.map(x -> x.getField(8))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
		
		if((returned = s89_G00_91_009Stream.findFirst().orElse(null)) == null)
		{ 
			return returned;
			} 
		else 
		{
			return returned;
		}
    }
    
    /**
     * Gives the line used to place the generated placeholder field.
     */
    private int getSubjectBestLineNumber(IMessageBlock context) {
    	return context.getFirstLine();
    }

    @Override
    public IRuleResult run (IMessageBlock context) {
		// Each field below gets a fresh stream because a Java stream can be consumed only once. A
		// null block makes all three fields null.
		IMessageBlock match1 = context;
		/* no context: empty stream */
		Stream<IMessageBlock> messageSubContextMatch1Stream = 
			match1 == null 
			?  Stream.empty()
			: Stream.of(match1);
		/* keep only an alphanumeric field */
		Stream<IMessageFieldAlphanum> s89_G00_91_009_Stream = 
			messageSubContextMatch1Stream.map(x -> x.getField(8)).
			filter(IMessageFieldAlphanum.class::isInstance).
			map(IMessageFieldAlphanum.class::cast).
			filter(Objects::nonNull);
		// A missing or non-alphanumeric field at position 8 becomes null here. The same happens
		// for positions 10 and 11 below.
		IMessageFieldAlphanum s89_G00_91_009 = s89_G00_91_009_Stream.findFirst().orElse(null);
		/* no context: empty stream */
		Stream<IMessageBlock> messageSubContextMatch1Stream1 = 
			match1 == null 
			?  Stream.empty()
			: Stream.of(match1);
		/* keep only an alphanumeric field */
		Stream<IMessageFieldAlphanum> s89_G00_91_011_Stream = 
			messageSubContextMatch1Stream1.map(x -> x.getField(10)).
			filter(IMessageFieldAlphanum.class::isInstance).
			map(IMessageFieldAlphanum.class::cast).
			filter(Objects::nonNull);
		IMessageFieldAlphanum s89_G00_91_011 = s89_G00_91_011_Stream.findFirst().orElse(null);
		/* no context: empty stream */
		Stream<IMessageBlock> messageSubContextMatch1Stream2 = 
			match1 == null 
			?  Stream.empty()
			: Stream.of(match1);
		/* keep only an alphanumeric field */
		Stream<IMessageFieldAlphanum> s89_G00_91_012_Stream = 
			messageSubContextMatch1Stream2.map(x -> x.getField(11)).
			filter(IMessageFieldAlphanum.class::isInstance).
			map(IMessageFieldAlphanum.class::cast).
			filter(Objects::nonNull);
		IMessageFieldAlphanum s89_G00_91_012 = s89_G00_91_012_Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Both comparisons must hold. Example: if isPresent gives true for position 8, isAbsent
		// gives true for 10 and 11, and isPresent gives false for both, this is true == true &&
		// false == false, so success. If isPresent gives true for 10 but false for 11, the second
		// comparison is true == false and fails whatever the first gives.
		result = 
		(
			BuiltinFunctions.isPresent(s89_G00_91_009)
			==
			(
				BuiltinFunctions.isAbsent(s89_G00_91_011)
	     	&&
	    	 BuiltinFunctions.isAbsent(s89_G00_91_012)
			)
		&&
			BuiltinFunctions.isPresent(s89_G00_91_011)
			==
			BuiltinFunctions.isPresent(s89_G00_91_012)

		)
		;
		// A passing combination returns the shared success result without looking at the subject
		// again.
		if (result) 
		{
			ruleResult = IRule.SUCCESS;
		} else if (this.getSubject(context)==null) {
			// When position 8 cannot be read, a placeholder with a null value is built from the
			// subject's fully qualified id and located at the block's first line. This lets the
			// failure still name a field and a line.
			IMessageField<?> subject = (IMessageField<?>)
				messageElementFactory	.createMessageField
					(
						this.getSubject().getFullQualifiedId(), 
						null, 
						new SequentialLocalizer(this.getSubjectBestLineNumber(context))
					);

			ruleResult = new RuleFailure
					(
							this, 
							subject, 
							context, 
							MESSAGE
					);
		} else {
			// Otherwise the failure points at the real field read from position 8.
			ruleResult = new 
					RuleFailure
					(
							this, 
							this.getSubject(context), 
							context, 
							MESSAGE
					);
		}
		return ruleResult;
	}
    public RuleCriticity getCriticity() { return this.ruleCriticity; }
    @Override
    public String getCode() { return "S89.G00.91.009/CCH-11"; }
    public List<FieldDescription> getUsedData() {
        // Throws on every call, so used data cannot be obtained from this rule.
        throw new UnsupportedOperationException("shouldn't be used");
    }
    public MessageElementDescription getDeepestAncestor() {
        return this.deepestAncestor;
    }
}
