/*
 * Blocking rule on an S89.G00.91 block that compares two digits of the date in field index 5 with
 * two digits of field index 0, and accepts the block outright when field index 0 is absent. run
 * pulls both fields as alphanumerics and evaluates the comparison with BuiltinFunctions.digitStr
 * and Operators.eq. On a mismatch it returns a RuleFailure carrying MESSAGE. The failure is
 * attached to field index 5, or, when that field is missing, to an empty field built by the
 * MessageElementFactory and placed at the block's first line.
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
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_91_006_CCH_11 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 630;
	public static final String MESSAGE = "L'année de naissance portée dans le NIR diffère de l'année de naissance portée dans la date de naissance. Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	public RuleS89_G00_91_006_CCH_11(StandardAccessor modelAccessor) {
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
		// Each field gets its own stream because a Java stream can be consumed only once. A null
		// block gives an empty stream and so a null field.
		Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of(current);
		Stream<IMessageFieldAlphanum> s89_G00_91_001Stream = currentStream.map(b -> b.getField(0))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum s89_G00_91_001 = s89_G00_91_001Stream.findFirst().orElse(null);
		Stream<IMessageBlock> currentStream1 = current == null ? Stream.empty() : Stream.of(current);
		Stream<IMessageFieldAlphanum> s89_G00_91_006Stream = currentStream1.map(b -> b.getField(5))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum s89_G00_91_006 = s89_G00_91_006Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// When the NIR is present, its year digits must match the year digits of the birth date
		result = BuiltinFunctions.isPresent(s89_G00_91_001) ? Operators.eq(BuiltinFunctions.digitStr(s89_G00_91_006 == null ? null : s89_G00_91_006, BigDecimal.valueOf(7L), BigDecimal.valueOf(2L)), BuiltinFunctions.digitStr(s89_G00_91_001 == null ? null : s89_G00_91_001, BigDecimal.valueOf(2L), BigDecimal.valueOf(2L))) : true;
		if(result) {
			ruleResult = IRule.SUCCESS;
		}
			else {
				// A RuleFailure needs a field to point at. When field index 5 is missing, a field
				// with a null value is created under the subject's qualified id so that the report
				// still has a location.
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
		return "S89.G00.91.006/CCH-11";
	}
	/**
	 * Always throws, so callers must not ask this rule for its used data.
	 */
	public List<FieldDescription> getUsedData(){
		throw new UnsupportedOperationException("shouldn't be used");
	}
	public MessageElementDescription getDeepestAncestor(){
	return deepestAncestor;
	}
}
