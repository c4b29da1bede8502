/*
 * Blocking rule that checks the date in field index 5 of an S89.G00.91 block is a calendar date,
 * unless it is one of the tolerated exceptions. run extracts the field as an alphanumeric. An
 * absent field passes. A date whose first or second two-digit group reads 99 or 00 also passes
 * without a calendar check. Every other date is judged by ExternalFunctions.isDate. On failure the
 * rule reports MESSAGE on the field, or on a null-valued field created at the block's first line
 * when the field is missing.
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

public class RuleS89_G00_91_006_CSL_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 632;
	public static final String MESSAGE = "La date de naissance n'est ni une date du calendrier, ni une exception tolérée par la norme.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	public RuleS89_G00_91_006_CSL_11(StandardAccessor modelAccessor) {
	this.context = modelAccessor.getBlockDescription("S89.G00.91");
	this.subject = modelAccessor.getFieldDescription("S89.G00.91.006");
	this.messageElementFactory = new MessageElementFactory(modelAccessor);
	this.modelAccessor=modelAccessor;
	this.deepestAncestor= modelAccessor.getFieldDescription("S89.G00.91");
	this.ruleCriticity= RuleCriticity.BLOCKING;
	}
	public int getUniqueId(){
	return ID;
	}
	public BlockDescription getContext(){
	return context;
	}
	public FieldDescription getSubject() {
		return subject;
	}
	/**
	 * Returns field index 5 when it is present and alphanumeric, otherwise null, including for a
	 * null block.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock current;
		current = context;
		IMessageFieldAlphanum s89_G00_91_006 = null;
		Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of(current);
		Stream<IMessageFieldAlphanum> s89_G00_91_006Stream = currentStream.map(b -> b.getField(5))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		s89_G00_91_006 = s89_G00_91_006Stream.findFirst().orElse(null);
	return s89_G00_91_006;
	}
	/**
	 * Line used to place a synthetic subject field; context must not be null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
	return context.getFirstLine();
	}
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock current;
		current = context;
		IMessageBlock root = current;
		// A null block gives an empty stream, so the field resolves to null and the presence check
		// below accepts the block.
		Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of(current);
		Stream<IMessageFieldAlphanum> s89_G00_91_006Stream = currentStream.map(b -> b.getField(5))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum s89_G00_91_006 = s89_G00_91_006Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Dates whose first or second two-digit group is 99 or 00 are tolerated; any other date must be a calendar date
		result = BuiltinFunctions.isPresent(s89_G00_91_006) ? (!Operators.in(BuiltinFunctions.digitStr(s89_G00_91_006 == null ? null : s89_G00_91_006, BigDecimal.valueOf(1L), BigDecimal.valueOf(2L)), Arrays.asList(BigDecimal.valueOf(99L), BigDecimal.valueOf(0L))) && !Operators.in(BuiltinFunctions.digitStr(s89_G00_91_006 == null ? null : s89_G00_91_006, BigDecimal.valueOf(3L), BigDecimal.valueOf(2L)), Arrays.asList(BigDecimal.valueOf(99L), BigDecimal.valueOf(0L)))) ? ExternalFunctions.isDate(s89_G00_91_006 == null ? null : s89_G00_91_006) : true : true;
		if(result) {
			ruleResult = IRule.SUCCESS;
		}
			else {
				// When field index 5 is missing, a null-valued field is created under the
				// subject's qualified id so that the failure still points at a line.
				if (getSubject(context) == null) {
					IMessageField<?> subject = (IMessageField<?>)this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
					ruleResult = new RuleFailure(this, subject, context, this.MESSAGE);
				}
				else
					{ruleResult =new RuleFailure(this, getSubject(context), context, this.MESSAGE);}
			}
		return ruleResult;
	}
	public RuleCriticity getCriticity(){
	return ruleCriticity;
	}
	public String getCode() {
		return "S89.G00.91.006/CSL-11";
	}
	/**
	 * Always throws UnsupportedOperationException; the rule does not expose its used data through
	 * this method.
	 */
	public List<FieldDescription> getUsedData(){
		throw new UnsupportedOperationException("shouldn't be used");
	}
	public MessageElementDescription getDeepestAncestor(){
	return deepestAncestor;
	}
}
