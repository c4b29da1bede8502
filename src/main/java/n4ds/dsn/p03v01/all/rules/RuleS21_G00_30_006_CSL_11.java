/*
 * Validates the index-5 field of an S21.G00.30 block as a calendar date, except where its leading
 * character pairs hold a tolerated code. It is a blocking rule with id 140 and code
 * S21.G00.30.006/CSL-11. run reads the field through a null-tolerant single-element stream and
 * tests two extracts against a fixed list. It calls ExternalFunctions.isDate only when neither
 * extract matches. A missing field passes. A failure cites the field, or a placeholder located at
 * the block's first line.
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_30_006_CSL_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 140;
	/**
	 * The single text passed to every RuleFailure built by run.
	 */
	public static final String MESSAGE = "La date de naissance n'est ni une date du calendrier, ni une exception tolérée par la norme.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	

	public RuleS21_G00_30_006_CSL_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.30");
		subject = modelAccessor.getFieldDescription("S21.G00.30.006");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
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
	 * Yields the index-5 field only when it is an IMessageFieldAlphanum; a null block or another
	 * field type gives null.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageFieldAlphanum birthDateField = null;
		Stream<IMessageBlock> ctxtStream = (context==null) ? Stream.empty() : Stream.of(context);
		final Stream<IMessageFieldAlphanum> birthDateFieldStream = ctxtStream.map((IMessageBlock b) -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		birthDateField = birthDateFieldStream.findFirst().orElse(null);
		return birthDateField;
	}

	/**
	 * The block must be non-null; its first line locates a placeholder subject.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}
	@Override
	public IRuleResult run(final IMessageBlock context) {
		IRuleResult ruleResult;

		final IMessageBlock root = context;


		// A null block yields an empty stream, so birthDateField is null and the rule passes.
		Stream<IMessageBlock> ctxtStream = (context==null) ? Stream.empty() : Stream.of(context);
		final Stream<IMessageFieldAlphanum> birthDateFieldStream = ctxtStream.map((IMessageBlock b) -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final IMessageFieldAlphanum birthDateField = birthDateFieldStream.findFirst().orElse(null);


		// Replaced by the expression below. If the extract selected by substring (1, 2) is "00",
		// the inner condition is false and the result is true without calling isDate. If both
		// extracts are "15" and "06", neither is in the list, so the result is whatever isDate
		// returns for the whole field.
		Boolean result = false; 

		// day and month "99"/"00" are tolerated exceptions; otherwise the value must be a real date
		result = BuiltinFunctions.isPresent(birthDateField) ? (!Operators.in(BuiltinFunctions.substring(birthDateField,BigDecimal.valueOf(1L),BigDecimal.valueOf(2L)),Arrays.asList("99","00")) && !Operators.in(BuiltinFunctions.substring(birthDateField,BigDecimal.valueOf(3L),BigDecimal.valueOf(2L)),Arrays.asList("99","00")) ? ExternalFunctions.isDate(	birthDateField) : true) : true;


		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {

			// When getSubject finds no field, the failure cites a field with a null value, created
			// from the subject's full qualified id at the block's first line.
			if (getSubject(context) == null) {
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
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
		return "S21.G00.30.006/CSL-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so callers must not rely on used data from this rule.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * @return the deepestAncestor
	 */
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
