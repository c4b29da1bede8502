/*
 * Validates one message block. When the block's alphanumeric field at index 8 is present, every
 * index-0 field reached three block levels down must differ from it under Operators.neq; the
 * levels are child lists 3, then 1, then 6. The constructor looks up the context and subject
 * descriptions once through the StandardAccessor. run walks the given block with streams,
 * evaluates the condition and returns SUCCESS or a RuleFailure carrying MESSAGE. On failure the
 * private getSubject reads the field again so the failure can point at it, or at a field created
 * with a null value when it is missing.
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
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * All fields are final and set in the constructor, and run uses only locals, so one instance can
 * check many blocks without carrying anything from one call to the next.
 */
public class RuleS20_G00_05_009_CCH_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 33;
	/**
	 * Text attached to every RuleFailure this rule returns, whichever field the failure points at.
	 */
	public static final String MESSAGE = "Il n'est pas permis d'utiliser le NIR de l'individu comme identifiant métier.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	public RuleS20_G00_05_009_CCH_11(StandardAccessor modelAccessor) {
		{
			// Descriptions are resolved by code once here. The field code's last part is one above
			// the index run reads (009 here, getField(8) there), the same offset the sibling rules
			// show.
			this.context = modelAccessor.getBlockDescription("S20.G00.05");
			this.subject = modelAccessor.getFieldDescription("S20.G00.05.009");
			this.messageElementFactory = new MessageElementFactory(modelAccessor);
			this.modelAccessor = modelAccessor;
			this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
			// Reported by getCriticity; failures of this rule are blocking, unlike the SIG rule
			// beside it.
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
	 * Repeats run's index-8 lookup for the failure report: field 8 is kept only if it is
	 * alphanumeric, and null comes back when the block is null or the field is missing or of
	 * another type.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		final IMessageBlock ctxt = context; 
		

		
		
		
		IMessageFieldAlphanum s20_G00_05_009 = null;
		
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		Stream<IMessageFieldAlphanum> s20_G00_05_009Stream =
			(Stream<IMessageFieldAlphanum>) ctxtStream.
				map( b -> {return b.getField(8);}).
				filter(IMessageFieldAlphanum.class::isInstance).
				map(IMessageFieldAlphanum.class::cast).
				filter(Objects::nonNull);
		s20_G00_05_009 = s20_G00_05_009Stream.findFirst().orElse(null);
		return s20_G00_05_009;
	}
	
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();	
	}
	
	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock ctxt = context; 
		final IMessageBlock root = ctxt; 
		

		
		
		
		
		
		// A null context becomes an empty stream, so findFirst below yields null instead of
		// throwing.
		Stream<IMessageBlock> ctxtStream = ctxt == null? Stream.empty() : Stream.of(ctxt);
		
		Stream<IMessageFieldAlphanum> s20_G00_05_009Stream =
			(Stream<IMessageFieldAlphanum>) ctxtStream.
				map( b -> {return b.getField(8);}).
				filter(IMessageFieldAlphanum.class::isInstance).
				map(IMessageFieldAlphanum.class::cast).
				filter(Objects::nonNull);
		IMessageFieldAlphanum s20_G00_05_009 = s20_G00_05_009Stream.findFirst().orElse(null);
		// A second stream over the same block is needed because the first was consumed by
		// findFirst, and a Java stream can be traversed only once.
		Stream<IMessageBlock> ctxtStream1 = ctxt == null? Stream.empty() : Stream.of(ctxt);
			// Each level flattens a child-block list and drops null entries, so a block with no
			// children at some level adds nothing to the final list.
			Stream<IMessageBlock> _s21_G00_06Stream =
				/* block */ ctxtStream1.
					map( b ->  b.getBlock(3)).flatMap(Collection::stream).
					filter(Objects::nonNull);
				Stream<IMessageBlock> _s21_G00_11Stream =
					/* block */ _s21_G00_06Stream.
						map( b ->  b.getBlock(1)).flatMap(Collection::stream).
						filter(Objects::nonNull);
					Stream<IMessageBlock> _s21_G00_30Stream =
						/* block */ _s21_G00_11Stream == null ? Stream.empty() : _s21_G00_11Stream.
							map( b ->  b.getBlock(6)).flatMap(Collection::stream).
							filter(Objects::nonNull);
						Stream<IMessageFieldAlphanum> s21_G00_30_001Stream =
							/* repeated field */ _s21_G00_30Stream.
								map( b -> {return b.getField(0);}).
								filter(IMessageFieldAlphanum.class::isInstance).
								map(IMessageFieldAlphanum.class::cast).
								filter(Objects::nonNull);
						// Collected into a list so Operators.every can go over all the matches, in
						// block order.
						Iterable<IMessageFieldAlphanum> s21_G00_30_001 = s21_G00_30_001Stream.collect(Collectors.toList());
		
		IRuleResult ruleResult = null;
		
		Boolean result = false;
		
		// Worked case: field 8 holds "X" and the list holds fields "A" and "X"; the second test is
		// neq("X","X"), which is false, so every fails and result is false. When isPresent reports
		// field 8 absent, the ternary gives true without reading the list.
		result = (BuiltinFunctions.isPresent(s20_G00_05_009)?(Operators.every(s21_G00_30_001, new Predicate<IMessageFieldAlphanum>() {
			@Override
			public boolean test(IMessageFieldAlphanum element) {
				boolean result = Operators.neq(element, s20_G00_05_009);
				return result;
			}
		})):true);
	
		// Only a false result builds a failure; getSubject(context) walks the block again here to
		// choose which field the failure is attached to.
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
			// The factory builds a field with the subject's full qualified id and a null value,
			// located by a SequentialLocalizer at the context's first line, so the failure still
			// has a position.
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		}
		else {
			// The field actually read from the block is attached, so the failure refers to the
			// element that was compared.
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
		// Code string pairing the subject field code with the check name; the numeric id comes
		// separately from getUniqueId.
		return "S20.G00.05.009/CCH-11";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
