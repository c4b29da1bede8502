/*
 * Checks that a block's field at position 9 is filled in whenever any block two levels below it
 * holds one of two listed codes at position 27, and passes otherwise. Run builds each lookup from
 * a fresh single-element stream of the context block and collects the deep fields into a list. It
 * then evaluates the condition with Operators.some and BuiltinFunctions.isPresent. On failure it
 * builds a blocking RuleFailure that points at the real field, or at a placeholder located on the
 * block's first line.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 *  Rule S21_G00_11_017/CCH-11
 *  Message : Si votre déclaration concerne au moins un salarié couvert au titre du chômage dans le cadre d'une convention d'adhésion de l'employeur au régime d'Assurance chômage (S21.G00.40.029), vous avez omis de renseigner la nature juridique de l'employeur. Vous ne devez pas renseigner cette nature juridique de l'employeur si votre déclaration ne concerne aucun salarié couvert au titre du chômage dans le cadre d'une convention d'adhésion de l'employeur au régime d'Assurance chômage (S21.G00.40.029).
 *  Subject : S21.G00.11.017
 **/
public class RuleS21_G00_11_017_CCH_11 implements IRuleWithId, StructureConstants {
	
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public final static int ID = 62;
	
	/**
	 * Failure text used by both failure branches of run.
	 */
	public final static String MESSAGE = "Si votre déclaration concerne au moins un salarié couvert au titre du chômage dans le cadre d\'une convention d\'adhésion de l\'employeur au régime d\'Assurance chômage (S21.G00.40.029), vous avez omis de renseigner la nature juridique de l\'employeur. Vous ne devez pas renseigner cette nature juridique de l\'employeur si votre déclaration ne concerne aucun salarié couvert au titre du chômage dans le cadre d\'une convention d\'adhésion de l\'employeur au régime d\'Assurance chômage (S21.G00.40.029).";
	
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public RuleS21_G00_11_017_CCH_11(StandardAccessor modelAccessor) {
		super();
		this.context = modelAccessor.getBlockDescription("S21.G00.11");
		this.subject = modelAccessor.getFieldDescription("S21.G00.11.017");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.11");
		this.ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Looks up the context's position-9 field again for reporting; it returns null when the
	 * context is null or the field is missing or not alphanumeric, and run uses that null to
	 * decide whether a placeholder is needed.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_11_017 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		Stream<IMessageFieldAlphanum> s21_G00_11_017Stream = ctxtStream.map(b -> b.getField(9))
					.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);
		s21_G00_11_017 = s21_G00_11_017Stream.findFirst().orElse(null);

		return s21_G00_11_017;
	}
	
	/**
	 * Gives the line where a placeholder subject is anchored; the context must not be null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		// A stream can be consumed only once, so each lookup below starts from its own stream of
		// the context block; a null context gives empty streams and therefore no fields.
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Every child list from getBlock(6) is flattened, then each of those blocks' getBlock(2)
		// lists, so fields at position 27 are gathered from all grandchildren, with null entries
		// dropped.
		Stream<IMessageBlock> _s21_G00_30Stream = ctxtStream == null ? Stream.empty() : ctxtStream.map(b -> b.getBlock(6))
					.flatMap(Collection::stream).filter(Objects::nonNull);
		Stream<IMessageBlock> _s21_G00_40Stream = _s21_G00_30Stream.map(b -> b.getBlock(2))
					.flatMap(Collection::stream).filter(Objects::nonNull);

		Stream<IMessageFieldAlphanum> s21_G00_40_029Stream = _s21_G00_40Stream.map(b -> b.getField(27))
					.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);
		// Collected into a list so Operators.some can walk the values after the stream pipeline is
		// finished.
		Iterable<IMessageFieldAlphanum> s21_G00_40_029 = s21_G00_40_029Stream.collect(Collectors.toList());
		Stream<IMessageBlock> fieldBlockStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);

		
		Stream<IMessageFieldAlphanum> s21_G00_11_017Stream = fieldBlockStream.map(b -> b.getField(9))
					.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
					.filter(Objects::nonNull);
		
		// Only the first match matters, because a single context block yields at most one field
		// here.
		IMessageFieldAlphanum s21_G00_11_017 = s21_G00_11_017Stream.findFirst().orElse(null);

		IRuleResult ruleResult = null;
		Boolean result = false;
	// The condition binds only when some collected value is one of the two codes; otherwise the
	// rule passes outright. Example: grandchildren holding "01" and "04" make some true, so the
	// outcome becomes isPresent on position 9; with neither code present, result is true and the
	// field is not examined.
	result = Operators.some(
			s21_G00_40_029,
			new Predicate<IMessageFieldAlphanum>() {
				@Override 
				public boolean test(IMessageFieldAlphanum value) {
					boolean result = Operators.in((IMessageField<?>) value, Arrays.asList(
					"03","04"));
					return result;
				}
			})
			?
			BuiltinFunctions.isPresent(s21_G00_11_017)
			:
			true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			
		// There is no real field to point at, so a field with a null value is created for the
		// subject's description and placed at the context's first line, giving the failure a
		// location.
		IMessageField<?> subject = (IMessageField<?>) messageElementFactory
				.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this,
				subject, 
				context, RuleS21_G00_11_017_CCH_11.MESSAGE
			);
		} else {
		
		// The field exists but the condition still failed, so the failure points at the real field
		// found again through getSubject.
		ruleResult  = new RuleFailure(this,
				 (IMessageField<?>) this.getSubject(context), 
				 context, RuleS21_G00_11_017_CCH_11.MESSAGE);
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
	    return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.11.017/CCH-11";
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
