/*
 * Validates one message block by tying its alphanumeric field at index 10 to child block list 10.
 * When the field equals "06" the list must be present, and when it holds another value the list
 * must be absent. If isPresent reports the field absent, the block passes. run builds both values
 * with single-use streams, evaluates two clauses and returns SUCCESS or a blocking RuleFailure
 * with MESSAGE. The private getSubject re-reads field 10 so the failure points at it.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.dsl.runtime.BuiltinFunctions;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.Operators;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Fields are fixed at construction and run keeps only locals, so nothing carries over between
 * blocks.
 */
public class RuleS20_G00_05_011_CCH_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 35;
	/**
	 * Text attached to every RuleFailure this rule returns, covering both directions of the check.
	 */
	public static final String MESSAGE = "Soit vous avez déclaré une nature de l'événement déclencheur du signalement avec la valeur \"06 - Appel de taux de PAS pour un individu non salarié\" sans déclarer un bloc \"Individu non salarié - S89.G00.91\" soit vous avez déclaré une nature de l'événement déclencheur du signalement avec une valeur différente de  \"06 - Appel de taux de PAS pour un individu non salarié\" et vous avez déclaré un bloc \"Individu non salarié - S89.G00.91\". Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	public RuleS20_G00_05_011_CCH_11(StandardAccessor modelAccessor) {
		{
			this.context = modelAccessor.getBlockDescription("S20.G00.05");
			// The subject code ends in 011 while run reads getField(10), the same one-below offset
			// as the sibling rules.
			this.subject = modelAccessor.getFieldDescription("S20.G00.05.011");
			this.messageElementFactory = new MessageElementFactory(modelAccessor);
			this.modelAccessor = modelAccessor;
			this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
			this.ruleCriticity = RuleCriticity.BLOCKING;
		}//constructor
	}
	/* Begin implement IRule */
	
	public int getUniqueId() {
		return ID;
	}
	
	public BlockDescription getContext() {
		return this.context;
	}
	
	public FieldDescription getSubject() {
		return this.subject;
	}
	
	/**
	 * Re-reads field 10 for the failure report; null when the block is null or the field is
	 * missing or not alphanumeric.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		final IMessageBlock ctxt = context; 
		

		
		
		
		IMessageFieldAlphanum s20_G00_05_011 = null;
		
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		Stream<IMessageFieldAlphanum> s20_G00_05_011Stream =
			(Stream<IMessageFieldAlphanum>) ctxtStream.
				map( b -> {return b.getField(10);}).
				filter(IMessageFieldAlphanum.class::isInstance).
				map(IMessageFieldAlphanum.class::cast).
				filter(Objects::nonNull);
		s20_G00_05_011 = s20_G00_05_011Stream.findFirst().orElse(null);
		return s20_G00_05_011;
	}
	
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();	
	}
	
	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock ctxt = context; 
		final IMessageBlock root = ctxt; 
		

		
		
		
		
		IMessageFieldAlphanum s20_G00_05_011 = null;
		
		// A null context becomes an empty stream, so findFirst gives null and the block list comes
		// out empty.
		Stream<IMessageBlock> ctxtStream = ctxt == null? Stream.empty() : Stream.of(ctxt);
		
		Stream<IMessageFieldAlphanum> s20_G00_05_011Stream =
			(Stream<IMessageFieldAlphanum>) ctxtStream.
				map( b -> {return b.getField(10);}).
				filter(IMessageFieldAlphanum.class::isInstance).
				map(IMessageFieldAlphanum.class::cast).
				filter(Objects::nonNull);
		s20_G00_05_011 = s20_G00_05_011Stream.findFirst().orElse(null);
		// A fresh stream is needed because the first was consumed by findFirst.
		Stream<IMessageBlock> ctxtStream1 = ctxt == null? Stream.empty() : Stream.of(ctxt);
			// List 10 is flattened and null entries are dropped, leaving only real child blocks.
			Stream<IMessageBlock> s89_G00_91Stream =
				/* alphanumAggregatedBlock */ ctxtStream1 == null ? Stream.empty() : ctxtStream1.
					map( b -> b.getBlock(10)).flatMap(Collection::stream).filter(Objects::nonNull);
			// Collected into a list because isPresent and isAbsent both read it below, and a
			// stream could be consumed only once.
			Iterable<IMessageBlock> s89_G00_91 = s89_G00_91Stream.collect(Collectors.toList());
		
		IRuleResult ruleResult = null;
		
		Boolean result = false;
		
		// The first clause fails only for a present field equal to "06" with blocks absent. The
		// second fails only for a present field not equal to "06" with blocks present. Worked
		// case: field "03" and one child block make the second clause false, so the result is
		// false.
		result = ((!BuiltinFunctions.isPresent(s20_G00_05_011)||!Operators.eq(s20_G00_05_011, "06")||BuiltinFunctions.isPresent(s89_G00_91))&&(!BuiltinFunctions.isPresent(s20_G00_05_011)||Operators.eq(s20_G00_05_011, "06")||BuiltinFunctions.isAbsent(s89_G00_91)));
	
		// Only a false result builds a failure, and getSubject(context) walks the block again to
		// choose what the failure is attached to.
		if (result) {
			ruleResult = SUCCESS;
		}
		else if (getSubject(context) == null) {
			// it is probably a missing field
			@SuppressWarnings("unchecked")
			/* the fullQualifiedId of the subject is obtainable by getSubject().getFullQualifiedId() */
			IMessageField<String> subject = (IMessageField<String>) messageElementFactory.
					createMessageField(getSubject().getFullQualifiedId(), null, 
							new SequentialLocalizer(getSubjectBestLineNumber(context)));
			// The failure is attached to a field built with the subject's full qualified id and a
			// null value, located at the context's first line.
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		}
		else {
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}
	
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}
	
	/* End implement IRule */
	
	@Override
	public String getCode() {
		// Code string pairing the subject field code with the check name; getUniqueId gives the
		// numeric id.
		return "S20.G00.05.011/CCH-11";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
