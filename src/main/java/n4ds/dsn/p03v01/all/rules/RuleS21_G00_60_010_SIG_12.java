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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_60_010_SIG_12 implements IRuleWithId,StructureConstants{
	
	/**
	 * The constructor fills each of these final fields once, from the given accessor.
	 */
	private final RuleCriticity _ruleCriticity;
	private final BlockDescription _context;
	private final FieldDescription _subject;
	private final MessageElementFactory _messageElementFactory;
	
	/**
	 * The identifier that getUniqueId returns.
	 */
	public static final int ID = 414;
	public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";
	/**
	 * getDeepestAncestor returns this as it is; it is resolved once in the constructor.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_60_010_SIG_12(final StandardAccessor modelAccessor){
		_context = modelAccessor.getBlockDescription("S21.G00.60");
		_subject = modelAccessor.getFieldDescription("S21.G00.60.010");
		_messageElementFactory =  new MessageElementFactory(modelAccessor);
		
		this.modelAccessor = modelAccessor;
		deepestAncestor =  modelAccessor.getFieldDescription("S20.G00.05");
		_ruleCriticity = RuleCriticity.NOT_BLOCKING;
	}
	
	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext() {
		return _context;
	}
	@Override
	public FieldDescription getSubject() {
		return _subject;
	}

	/**
	 * Finds the subject date again for failure reporting; it gives null for a null context or for
	 * a non-date field at index 8.
	 */
	private IMessageFieldDate getSubject(IMessageBlock context) {
		IMessageBlock block = context;
		Stream<IMessageBlock> blockStream;
		Stream<IMessageFieldDate>  s21_G00_60_010Stream;
		IMessageFieldDate s21_G00_60_010 = null;
		// A null context becomes an empty stream rather than a NullPointerException.
		blockStream = block == null ? Stream.empty() : Stream.of(block);

		s21_G00_60_010Stream = blockStream.map(b -> b.<IMessageFieldDate>getField(8))
																.filter(IMessageFieldDate.class::isInstance)
																.map(IMessageFieldDate.class::cast)
																.filter(Objects::nonNull);

		s21_G00_60_010 = s21_G00_60_010Stream.findFirst().orElse(null);
		return s21_G00_60_010;
	}

	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();
	}
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock block;
		IMessageBlock root;
		Stream<IMessageBlock> blockStream;
		Stream<IMessageBlock> _s21_G00_40Stream;
		Stream<IMessageBlock> _s21_G00_30Stream;
		Stream<IMessageBlock> _s21_G00_11Stream;
		Stream<IMessageBlock> _s21_G00_06Stream;
		Stream<IMessageBlock> _s20_G00_05Stream;
		Stream<IMessageFieldAlphanum>  s20_G00_05_001Stream;
		IMessageFieldAlphanum s20_G00_05_001;
		Stream<IMessageFieldDate>  s21_G00_60_010Stream;
		IMessageFieldDate s21_G00_60_010;
		Stream<IMessageFieldDate>  s20_G00_05_005Stream;
		IMessageFieldDate s20_G00_05_005;
		IRuleResult ruleResult;
		Boolean result;

		block = context;
		root=block;
		// initialiser les données utilisées dans la rule
		blockStream = block == null ? Stream.empty() : Stream.of(block);

		// This is the first of five getParent hops. Each hop drops a null parent, so if the chain
		// is shorter than five levels the final stream is empty.
		_s21_G00_40Stream = blockStream.map(b -> b.getParent())
																			.filter(Objects::nonNull);

		_s21_G00_30Stream = _s21_G00_40Stream.map(b -> b.getParent())
																			.filter(Objects::nonNull);

		_s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent())
																			.filter(Objects::nonNull);

		_s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent())
																			.filter(Objects::nonNull);

		_s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent())
																			.filter(Objects::nonNull);

		// Index 0 on the fifth ancestor is read as alphanumeric; any other field type is filtered
		// out and gives null.
		s20_G00_05_001Stream = _s20_G00_05Stream.map(b -> b.<IMessageFieldAlphanum>getField(0))
																			.filter(IMessageFieldAlphanum.class::isInstance)
																			.map(IMessageFieldAlphanum.class::cast)
																			.filter(Objects::nonNull);

		s20_G00_05_001 = s20_G00_05_001Stream.findFirst().orElse(null);
		
		// The earlier stream was consumed by findFirst, so a new single-element stream is needed
		// for the next lookup.
		blockStream = block == null ? Stream.empty() : Stream.of(block);

		s21_G00_60_010Stream = blockStream.map(b -> b.<IMessageFieldDate>getField(8))
																.filter(IMessageFieldDate.class::isInstance)
																.map(IMessageFieldDate.class::cast)
																.filter(Objects::nonNull);

		s21_G00_60_010 = s21_G00_60_010Stream.findFirst().orElse(null);
		
		// The five-level walk is rebuilt because the previous ancestor stream was already consumed
		// when index 0 was read.
		blockStream = block == null ? Stream.empty() : Stream.of(block);

		_s21_G00_40Stream = blockStream.map(b -> b.getParent())
																			.filter(Objects::nonNull);

		_s21_G00_30Stream = _s21_G00_40Stream.map(b -> b.getParent())
																			.filter(Objects::nonNull);

		_s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent())
																			.filter(Objects::nonNull);

		_s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent())
																			.filter(Objects::nonNull);

		_s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent())
																			.filter(Objects::nonNull);

		// Index 4 on the same ancestor is the reference date whose month end bounds the subject
		// date.
		s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.<IMessageFieldDate>getField(4))
																			.filter(IMessageFieldDate.class::isInstance)
																			.map(IMessageFieldDate.class::cast)
																			.filter(Objects::nonNull);

		s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
		

		// échappement sur données non saisie
		ruleResult = null;
		result = false;
		// The && chain before the ? is the whole condition, so the check runs only when the
		// index-0 value equals "01" and both dates are present. Any other value, such as "02",
		// gives true. If both dates are filled, le compares against lastDayOfMonth of the index-4
		// date. For example, if that date falls in a 30-day month, the limit is day 30, and a
		// subject date on day 1 of the next month makes result false.
		result  = (BuiltinFunctions.isPresent(s20_G00_05_001) && Operators.eq((IMessageField) s20_G00_05_001,"01")) && BuiltinFunctions.isPresent(s21_G00_60_010) && BuiltinFunctions.isPresent(s20_G00_05_005) ? ((ExternalFunctions.notEmptyDate(s21_G00_60_010 == null ? null : s21_G00_60_010) &&
																																																							ExternalFunctions.notEmptyDate(s20_G00_05_005 == null ? null : s20_G00_05_005))
																																																							? Operators.le((IMessageField) s21_G00_60_010,BuiltinFunctions.lastDayOfMonth(s20_G00_05_005 == null ? null : s20_G00_05_005)) : true) : true;
			// si la vérification est ok
		if (result){
			// Success carries no field reference.
			ruleResult = IRule.SUCCESS;
		}else if (getSubject(context)==null){
			// Lorsque le sujet de la règle n'est pas saisi on échoue sur le parent
			IMessageField<?> subject = _messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			// A null-valued field for the subject's id is created so that the failure has a
			// location when the subject is absent.
			ruleResult = new RuleFailure(this, subject, context,MESSAGE);
		} else {
			// sinon on échoue
			ruleResult = new RuleFailure(this, getSubject(context) , context,MESSAGE);
		}
		// Every branch above assigns a result, so this is never null.
		return ruleResult;
	}

	/**
	 * @return the criticity of the rule
	 */
	public RuleCriticity getCriticity() {
		// Set in the constructor, so this rule always reports itself as not blocking.
		return _ruleCriticity;
	}

	/**
	 * @return the rule's code
	 */
	@Override
	public String getCode() {
		// The rule code pairs the subject id with the check label.
		return "S21.G00.60.010/SIG-12";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws UnsupportedOperationException, so the fields this rule reads cannot be
		// listed through this method.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	@Override
	public MessageElementDescription getDeepestAncestor() {
		// Returned as it was resolved in the constructor.
		return deepestAncestor;		
	}
	
}
