/*
 * Checks one S21.G00.52 block: when its field at position 0 equals "902", its date field at
 * position 3 must be present and not later than the date that ExternalFunctions.stringToDate
 * builds from "31032022". Any other value of position 0, or a missing one, passes at once. run
 * reads both fields with the same null-tolerant stream pattern and evaluates the condition. On
 * failure it reports MESSAGE against the date field, or against a placeholder field when the date
 * is absent.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * Blocking rule with ID 349. Every field is fixed in the constructor, so one instance can be run
 * on many blocks.
 */
public class RuleS21_G00_52_004_CCH_14 implements IRuleWithId,StructureConstants{
	
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	
	public static final int ID = 349;
	
	public static final String MESSAGE = "Vous avez déclaré une prime de type « 902 - Potentiel nouveau type de prime exceptionnelle de pouvoir d'achat (PEPA) » sans déclarer la rubrique « Date de fin de la période de rattachement - S21.G00.52.004 » ou renseigné une date de fin de période de rattachement postérieure au 31 mars 2022. Ceci n'est pas permis.";
	
	private final MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;
	
	public RuleS21_G00_52_004_CCH_14(StandardAccessor modelAccessor){
		// The context and subject descriptions are looked up by identifier in the accessor.
		// getSubject().getFullQualifiedId() later names the placeholder field from the subject
		// description.
		context = modelAccessor.getBlockDescription("S21.G00.52");
		subject = modelAccessor.getFieldDescription("S21.G00.52.004");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.52");
		ruleCriticity = RuleCriticity.BLOCKING;
	}
	
	@Override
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
	 * Wrapping a possibly null block in a zero- or one-element stream makes a null context yield
	 * null instead of throwing. A field that exists but is not a date is filtered out, so it
	 * counts the same as a missing one.
	 */
	private IMessageFieldDate getSubject(IMessageBlock context){
		IMessageFieldDate s21_G00_52_004 = null;
		{
			IMessageBlock ctxt = context;
			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			Stream<IMessageFieldDate> s21_G00_52_004Stream = ctxtStream
				.map(b -> b.getField(3))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
			s21_G00_52_004 = s21_G00_52_004Stream.findFirst().orElse(null);
		}
		return s21_G00_52_004;
	}

	/**
	 * Gives the location for a placeholder subject when the real date field is missing, so the
	 * failure still points at the block's first line.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context){
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		//-- Extract context dependent parts froms facts (variables, constants and sets)
		IMessageFieldAlphanum s21_G00_52_001 = null;
		IMessageFieldDate s21_G00_52_004 = null;
		{
			IMessageBlock ctxt = context;
			IMessageBlock root = ctxt;
			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			// The type code is taken from position 0 only if it is alphanumeric; otherwise
			// s21_G00_52_001 stays null and the rule passes.
			Stream<IMessageFieldAlphanum> s21_G00_52_001Stream = ctxtStream
				.map(b -> b.getField(0))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);
			s21_G00_52_001 = s21_G00_52_001Stream.findFirst().orElse(null);
		}
		{
			IMessageBlock ctxt = context;
			Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
			Stream<IMessageFieldDate> s21_G00_52_004Stream = ctxtStream
				.map(b -> b.getField(3))
				.filter(IMessageFieldDate.class::isInstance)
				.map(IMessageFieldDate.class::cast)
				.filter(Objects::nonNull);
			s21_G00_52_004 = s21_G00_52_004Stream.findFirst().orElse(null);
		}
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Example: code "902" with no date fails, because isPresent is false. Code "902" with a
		// date after the cutoff fails on the le test. Code "901" passes whatever the date is.
		result = BuiltinFunctions.isPresent(s21_G00_52_001) && Operators.eq(s21_G00_52_001, "902") ? BuiltinFunctions.isPresent(s21_G00_52_004) && Operators.le(s21_G00_52_004, ExternalFunctions.stringToDate("31032022")) : true;
		if(result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// With no date field to blame, a field is created with a null value from the subject's
			// qualified id and placed at the block's first line.
			if(getSubject(context) == null){
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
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
		return "S21.G00.52.004/CCH-14";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Throws on every call, so the engine must not depend on this rule's used-data list.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
