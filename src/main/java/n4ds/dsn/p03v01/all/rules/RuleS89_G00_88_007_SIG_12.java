/*
 * Checks that the date in a block's field at index 6 is no later than the last day of the month of
 * the date in field 4 of the block's parent. run reads both fields and compares them through
 * BuiltinFunctions and Operators. It returns IRule.SUCCESS or a RuleFailure carrying MESSAGE. The
 * other methods expose fixed values the engine reads: ID, code, context and subject descriptions,
 * criticity and deepest ancestor.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

// cible : S89.G00.88.007/SIG-12
public class RuleS89_G00_88_007_SIG_12 implements IRuleWithId, StructureConstants {
	
	// common properties for all rules 
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	
	
	/**
	 * Rule number 605, returned by getUniqueId and cited in the comments inside run.
	 */
	public final static int ID = 605;
	/**
	 * French text attached to every RuleFailure this rule builds: the date is not on or before the
	 * last calendar day of the main declared month (S20.G00.05.005).
	 */
	public final static String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";
	/**
	 * Resolved once in the constructor and returned unchanged by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;
	
	
	
	// constructor 
	public RuleS89_G00_88_007_SIG_12(final StandardAccessor modelAccessor) {
		// Descriptions are resolved once here, so every run call reuses the same context and
		// subject descriptions.
		context = modelAccessor.getBlockDescription("S89.G00.88");
		subject = modelAccessor.getFieldDescription("S89.G00.88.007");
		
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		
		this.modelAccessor = modelAccessor;
		deepestAncestor =  modelAccessor.getFieldDescription("S20.G00.05");
		// Failures of this rule are reported as not blocking, unlike rule 606 in the other file,
		// which uses BLOCKING.
		ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}	
	
	
	// unique ID for the rule
	@Override
	public int getUniqueId() {		
		return ID;
	}
	

	
	// context of the rule
	@Override
	public BlockDescription getContext() {
		return context;
	}

	
	// Subject field for the rule
	@Override
	public FieldDescription getSubject() {
		return subject;
	}
	

	// primary field, which is the subject of this rule, read from the context
	 

	private IMessageFieldDate getSubject(final IMessageBlock context) {
		final IMessageBlock ctxt = context;
		 IMessageFieldDate s89_G00_88_007 = null;
		Stream<IMessageBlock> ctxtStream;
		ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		// Reads the same field index 6 as run; the null-safe stream yields null when the context
		// is null, the field is missing or the field is not a date field.
		final Stream<IMessageFieldDate> s89_G00_88_007Stream = ctxtStream.map(b -> b.getField(6)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		s89_G00_88_007 = s89_G00_88_007Stream.findFirst().orElse(null);
		

        return s89_G00_88_007;
	}
	
	
	
    // identification of the best field line number to use
	private int getSubjectBestLineNumber(final IMessageBlock context){
		// Gives the location for a synthetic subject; the context must be non-null when this is
		// called.
		return context.getFirstLine();
	}
		
	
	// run the rule on the passed-in context to get the result
	@Override
	public IRuleResult run(final IMessageBlock context) {
		
		IMessageBlock ctxt = context;
		final IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream;
		ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		// The subject is field 6 of the context, kept only if it is a date field, so any other
		// kind of field counts as absent.
		final Stream<IMessageFieldDate> s89_G00_88_007Stream = ctxtStream.map(b -> b.getField(6)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		 final IMessageFieldDate s89_G00_88_007 = s89_G00_88_007Stream.findFirst().orElse(null);
		ctxt = root;
		Stream<IMessageBlock> ctxtStream1;
		ctxtStream1 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		final Stream<IMessageBlock> _s20_G00_05Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
		// The reference date is field 4 of the context's parent; a context without a parent leaves
		// it null.
		final Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		final IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;
		{
			Boolean result = false;
			//rule #605
					
			result = BuiltinFunctions.isPresent(s89_G00_88_007) && BuiltinFunctions.isPresent(s20_G00_05_005) ? Operators.le(s89_G00_88_007, BuiltinFunctions.lastDayOfMonth(s20_G00_05_005)) : true;
			// result is true whenever either date is absent. Otherwise the subject must be on or
			// before the last day of the reference month: with a reference date in a 30-day month,
			// day 30 passes and day 1 of the following month fails.
			if(result){
				ruleResult = IRule.SUCCESS;
			} else {
				// rule #605 failed
				if (getSubject(context)==null){
					 // When the subject cannot be read from the context, a field with the
					 // subject's qualified id and a null value is built and placed at the
					 // context's first line, so the failure still has a location.
					 final IMessageField subject = messageElementFactory.createMessageField(
							getSubject().getFullQualifiedId(), // qualified id of the subject
							null, // value
							new SequentialLocalizer(getSubjectBestLineNumber(context)) // localizer
							);
					ruleResult = new RuleFailure(
							this, // rule to use
							subject, // failing message element(s)
							context, // context
							MESSAGE);
				}else {
					// Otherwise the failure reports the actual field, read again through
					// getSubject(context).
					ruleResult = new RuleFailure(
							this,
							getSubject(context),
							context,
							MESSAGE);
				}
			}
		} 
		return ruleResult;
	}	
	
	
	
	
	// get the criticity for the rule
	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}		
		
	
	// code of the rule
	@Override
	public String getCode() {
		return "S89.G00.88.007/SIG-12";
	}
	
	// not supported by this rule: always throws
	@Override
	public List<FieldDescription> getUsedData(){
		throw new UnsupportedOperationException("shouldn't be used");		
	}


	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

	private final StandardAccessor modelAccessor;
}
