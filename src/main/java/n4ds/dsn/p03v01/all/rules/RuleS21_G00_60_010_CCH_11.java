/*
 * Checks that, within a block, the date read at field index 8 is not earlier than either of two
 * other dates: the date at index 0 of the parent block and the date at index 1 of the same block.
 * The run method reads each field through a stream holding at most one element, so a null context,
 * a missing parent or a field of the wrong type each give null. It then evaluates the condition
 * and returns IRule.SUCCESS or a RuleFailure carrying MESSAGE. The check passes whenever any of
 * the three dates is absent or empty. The rule is blocking.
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

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_60_010_CCH_11 implements IRuleWithId,StructureConstants{
	
	/**
	 * The constructor sets all six final fields once, from the accessor it is given, and they
	 * never change afterwards.
	 */
	private final RuleCriticity _ruleCriticity;
	private final BlockDescription _context;
	private final FieldDescription _subject;
	private final MessageElementFactory _messageElementFactory;
	
	/**
	 * The identifier that getUniqueId returns.
	 */
	public static final int ID = 413;
	public static final String MESSAGE = "La Date de la reprise (S21.G00.60.010) doit être supérieure ou égale à la Date de début du contrat (S21.G00.40.001) et à la Date du dernier jour travaillé (S21.G00.60.002).";
	/**
	 * getDeepestAncestor returns this as it is; it is resolved once in the constructor.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_60_010_CCH_11(final StandardAccessor modelAccessor){
		_context = modelAccessor.getBlockDescription("S21.G00.60");
		_subject = modelAccessor.getFieldDescription("S21.G00.60.010");
		_messageElementFactory =  new MessageElementFactory(modelAccessor);
		
		this.modelAccessor = modelAccessor;
		deepestAncestor =  modelAccessor.getFieldDescription("S21.G00.40");
		_ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Reads the subject date again so that run can attach a failure to it; it returns null when
	 * the context is null or when index 8 holds no date field.
	 */
	private IMessageFieldDate getSubject(IMessageBlock context) {
		IMessageBlock block = context;
		Stream<IMessageBlock> blockStream;
		Stream<IMessageFieldDate>  s21_G00_60_010Stream;
		IMessageFieldDate s21_G00_60_010 = null;
		// A null context becomes an empty stream, so the method returns null instead of throwing.
		blockStream = block == null ? Stream.empty() : Stream.of(block);

		// isInstance already rejects null and any field of another type, so only a date field at
		// index 8 gets through.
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
		Stream<IMessageFieldDate>  s21_G00_60_010Stream;
		IMessageFieldDate s21_G00_60_010;
		Stream<IMessageBlock> _s21_G00_40Stream;
		Stream<IMessageFieldDate>  s21_G00_40_001Stream;
		IMessageFieldDate s21_G00_40_001;
		Stream<IMessageFieldDate>  s21_G00_60_002Stream;
		IMessageFieldDate s21_G00_60_002;
		IRuleResult ruleResult;
		Boolean result;

		block = context;
		root=block;
		// initialiser les données utilisées dans la rule
		blockStream = block == null ? Stream.empty() : Stream.of(block);

		s21_G00_60_010Stream = blockStream.map(b -> b.<IMessageFieldDate>getField(8))
																.filter(IMessageFieldDate.class::isInstance)
																.map(IMessageFieldDate.class::cast)
																.filter(Objects::nonNull);

		s21_G00_60_010 = s21_G00_60_010Stream.findFirst().orElse(null);
		
		// A Java stream can be consumed only once, and findFirst has already used the previous
		// one, so each field lookup starts from a fresh stream.
		blockStream = block == null ? Stream.empty() : Stream.of(block);

		// The block's parent gives the index-0 date; when there is no parent, the stream is empty
		// and that date stays null.
		_s21_G00_40Stream = blockStream.map(b -> b.getParent())
																			.filter(Objects::nonNull);

		s21_G00_40_001Stream = _s21_G00_40Stream.map(b -> b.<IMessageFieldDate>getField(0))
																			.filter(IMessageFieldDate.class::isInstance)
																			.map(IMessageFieldDate.class::cast)
																			.filter(Objects::nonNull);

		s21_G00_40_001 = s21_G00_40_001Stream.findFirst().orElse(null);
		
		blockStream = block == null ? Stream.empty() : Stream.of(block);

		s21_G00_60_002Stream = blockStream.map(b -> b.<IMessageFieldDate>getField(1))
																.filter(IMessageFieldDate.class::isInstance)
																.map(IMessageFieldDate.class::cast)
																.filter(Objects::nonNull);

		s21_G00_60_002 = s21_G00_60_002Stream.findFirst().orElse(null);
		

		// échappement sur données non saisie
		ruleResult = null;
		result = false;
		// Both the presence test and the notEmptyDate test fall back to true, so missing or empty
		// data never fails the rule. Only when all three dates are filled do the two Operators.ge
		// comparisons decide. For example, if the index-8 date falls one day before the index-1
		// date, the second comparison is false and result is false, even when the first one holds.
		result  = (BuiltinFunctions.isPresent(s21_G00_60_010) && BuiltinFunctions.isPresent(s21_G00_40_001) && BuiltinFunctions.isPresent(s21_G00_60_002)) ? ((ExternalFunctions.notEmptyDate(s21_G00_60_010 == null ? null : s21_G00_60_010) &&
																																																							ExternalFunctions.notEmptyDate(s21_G00_40_001 == null ? null : s21_G00_40_001) &&
																																																							ExternalFunctions.notEmptyDate(s21_G00_60_002 == null ? null : s21_G00_60_002))
																																																							? (Operators.ge((IMessageField) s21_G00_60_010,(IMessageField) s21_G00_40_001) && Operators.ge((IMessageField) s21_G00_60_010,(IMessageField) s21_G00_60_002)) : true) : true;
			// si la vérification est ok
		if (result){
			// On success, no field is reported.
			ruleResult = IRule.SUCCESS;
		}else if (getSubject(context)==null){
			// Lorsque le sujet de la règle n'est pas saisi on échoue sur le parent
			IMessageField<?> subject = _messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			// A field with a null value is built for the subject's qualified id, at the context's
			// first line, so the failure still points to a location.
			ruleResult = new RuleFailure(this, subject, context,MESSAGE);
		} else {
			// sinon on échoue
			ruleResult = new RuleFailure(this, getSubject(context) , context,MESSAGE);
		}
		// The result is never null here, because every branch above assigns it.
		return ruleResult;
	}

	/**
	 * @return the criticity of the rule
	 */
	public RuleCriticity getCriticity() {
		return _ruleCriticity;
	}

	/**
	 * @return the rule's code
	 */
	@Override
	public String getCode() {
		// The rule code, made of the subject field id and the check label.
		return "S21.G00.60.010/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so callers must not rely on this method to list the fields the rule
		// reads.
		throw new UnsupportedOperationException("shouldn't be used");
	}
	@Override
	public MessageElementDescription getDeepestAncestor() {
		// Returned as it was resolved in the constructor.
		return deepestAncestor;		
	}
	
}
