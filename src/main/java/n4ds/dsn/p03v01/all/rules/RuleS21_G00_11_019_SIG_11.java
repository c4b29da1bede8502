/*
 * Checks a top-level block for one case: its field at position 1 equals "TESE" or "CEA", and the
 * first alphanumeric value at position 0 among its position-3 child blocks equals "01". In that
 * case at least one date field at position 10 must be found three levels down, through
 * getBlock(3), getBlock(3) and getBlock(1). Run gathers these three inputs in separate stream
 * pipelines and combines them in one conditional expression. On failure it raises a non-blocking
 * RuleFailure on the first such date field, or on a placeholder anchored at the block's first
 * line.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 *  Rule S21_G00_11_019/SIG-11
 *  Message : Vous avez déclaré "TESE" ou "CEA" à la rubrique "Nom de l'éditeur - S10.G00.00.002", sans déclarer de date d'effet de l'adhésion de l'établissement au dispositif TESE/CEA: ceci n'est pas admis. Pour toute DSN mensuelle établie par l'URSSAF CN dans le cadre du dispositif TESE/CEA, cette rubrique doit être renseignée.
 *  Subject : S21.G00.11.019
 **/
public class RuleS21_G00_11_019_SIG_11 implements IRuleWithId, StructureConstants {
	
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public final static int ID = 63;
	
	/**
	 * Failure text shared by every failure branch of run.
	 */
	public final static String MESSAGE = "Vous avez déclaré \"TESE\" ou \"CEA\" à la rubrique \"Nom de l\'éditeur - S10.G00.00.002\", sans déclarer de date d\'effet de l\'adhésion de l\'établissement au dispositif TESE/CEA: ceci n\'est pas admis. Pour toute DSN mensuelle établie par l\'URSSAF CN dans le cadre du dispositif TESE/CEA, cette rubrique doit être renseignée.";
	
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_11_019_SIG_11(StandardAccessor modelAccessor) {
		super();
		this.context = modelAccessor.getBlockDescription("S10.G00.00");
		this.subject = modelAccessor.getFieldDescription("S21.G00.11.019");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S10.G00.00");
		this.ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}

	public int getUniqueId() {
		return ID;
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
	 * Returns a lazy Iterable backed by one stream, whose iterator can be requested only once, so
	 * a caller needs a new call to this method for each traversal, as run does. A null context
	 * gives an empty iterable rather than null.
	 */
	private Iterable<IMessageFieldDate> getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		Iterable<IMessageFieldDate> s21_G00_11_019 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		// Each getBlock call returns a list of children, flattened and stripped of null entries,
		// so the path fans out to every block at each level.
		Stream<IMessageBlock> _s20_G00_05Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(3))
					.flatMap(Collection::stream).filter(Objects::nonNull);	
		Stream<IMessageBlock> _s21_G00_06Stream = _s20_G00_05Stream.map(b -> b.getBlock(3))
					.flatMap(Collection::stream).filter(Objects::nonNull);

		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b -> b.getBlock(1))
					.flatMap(Collection::stream).filter(Objects::nonNull);

		Stream<IMessageFieldDate> s21_G00_11_019Stream = _s21_G00_11Stream.map(b -> b.getField(10))
					.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
					.filter(Objects::nonNull);
		s21_G00_11_019  =  s21_G00_11_019Stream::iterator;

		return s21_G00_11_019;
	}
	
	/**
	 * Returns the context's first line as the anchor for a placeholder subject; the context must
	 * not be null, since getFirstLine is called on it directly.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		IMessageBlock ctxt = context;
		int lineNumber = ctxt.getFirstLine();
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		
		return lineNumber;
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		
		// Position 1 of the context itself is taken only if it is alphanumeric; when it is absent,
		// null is passed on as is to Operators.eq.
		Stream<IMessageFieldAlphanum> s10_G00_00_002Stream = ctxtStream.map(b -> b.getField(1))
					.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);
		
		IMessageFieldAlphanum s10_G00_00_002 = s10_G00_00_002Stream.findFirst().orElse(null);

		// Streams are single-use, so this lookup and the date lookup each rebuild a stream from
		// the context block instead of reusing ctxtStream.
		Stream<IMessageBlock> namesBlockStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s20_G00_05Stream = namesBlockStream == null ? Stream.empty() : namesBlockStream.map(b -> b.getBlock(3))
					.flatMap(Collection::stream).filter(Objects::nonNull);

		Stream<IMessageFieldAlphanum> s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.getField(0))
					.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);
		// Holds the position-0 values of all direct position-3 children, in order; only the first
		// alphanumeric one is compared, through firstAlphaNum.
		Iterable<IMessageFieldAlphanum> s20_G00_05_001 = s20_G00_05_001Stream.collect(Collectors.toList());
		
		Stream<IMessageBlock> dateBlockStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageBlock> _s20_G00_05StreamForDate = dateBlockStream == null ? Stream.empty() : dateBlockStream.map(b -> b.getBlock(3))
					.flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_06Stream = _s20_G00_05StreamForDate.map(b -> b.getBlock(3))
					.flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_06Stream.map(b -> b.getBlock(1))
					.flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageFieldDate> s21_G00_11_019Stream = _s21_G00_11Stream.map(b -> b.getField(10))
					.filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
					.filter(Objects::nonNull);
		// Dates are collected eagerly into a list here, unlike in getSubject, so isPresent sees a
		// reusable collection.
		Iterable<IMessageFieldDate> s21_G00_11_019 = s21_G00_11_019Stream.collect(Collectors.toList());

		IRuleResult ruleResult = null;
		Boolean result = false;
	// The ternary binds more loosely than ||, so the guard is (not TESE/CEA) or (first value is
	// not "01"). When the guard holds the rule passes; otherwise the outcome rests on isPresent
	// over the dates. Example: "CEA" with first child value "01" reaches isPresent, while "TESE"
	// with first value "02" passes at once.
	result = !(
			Operators.eq((IMessageField<?>)
			s10_G00_00_002,
			"TESE")
			||
			Operators.eq((IMessageField<?>)
			s10_G00_00_002,
			"CEA")
			)
			||
			!Operators.eq(
			BuiltinFunctions.firstAlphaNum(
			s20_G00_05_001),
			"01")
			?
			true
			:
			BuiltinFunctions.isPresent(s21_G00_11_019);
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			
		IMessageField<?> subject = (IMessageField<?>) messageElementFactory
				.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this,
				subject, 
				context, MESSAGE);
		} else {
		
		// Two separate getSubject calls are needed: each builds a new stream, and asking for an
		// iterator a second time on the same Iterable would fail. The first date field found
		// becomes the failure subject.
		IMessageField<?> subject = getSubject(context).iterator().hasNext()
						?
						(IMessageField<?>) getSubject(context).iterator().next()
						:
						null;

		// When no date field exists, a field with a null value is created for the subject's
		// description and placed at the block's first line, so the failure has a location.
		if (subject == null) {
			subject = (IMessageField<?>) messageElementFactory
				.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this,
				subject, 
				context, MESSAGE
			);
		} else {
		
		// Points the failure at the first date field found.
		ruleResult  = new RuleFailure(this,
				 (IMessageField<?>) subject, 
				 context, RuleS21_G00_11_019_SIG_11.MESSAGE);
		}

		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
	    return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.11.019/SIG-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}


}
