/*
 * Blocking rule on an S89.G00.91 block whose verdict on the date in field index 5 comes entirely
 * from ExternalFunctions.isDsnBirthday. run extracts that field as an alphanumeric and passes it
 * to the external check, or passes null when the field is missing or of another type. It returns
 * IRule.SUCCESS on true. On false it returns a RuleFailure with MESSAGE, attached to the field or,
 * if the field is absent, to a null-valued field created at the block's first line.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS89_G00_91_006_CCH_12 implements IRuleWithId, StructureConstants {
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 631;
	public static final String MESSAGE = "Le salarié déclaré est âgé de moins d'un an ou de plus de 120 ans. Ceci n'est pas permis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	public RuleS89_G00_91_006_CCH_12(StandardAccessor modelAccessor) {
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
		// A null block gives an empty stream, so the field resolves to null rather than throwing.
		Stream<IMessageBlock> currentStream = current == null ? Stream.empty() : Stream.of(current);
		Stream<IMessageFieldAlphanum> s89_G00_91_006Stream = currentStream.map(b -> b.getField(5))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		IMessageFieldAlphanum s89_G00_91_006 = s89_G00_91_006Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// There is no isPresent guard here, so how an absent date is judged depends wholly on
		// isDsnBirthday.
		result = ExternalFunctions.isDsnBirthday(s89_G00_91_006 == null ? null : s89_G00_91_006);
		if(result) {
			ruleResult = IRule.SUCCESS;
		}
			else {
				// When field index 5 is missing, a null-valued field is created under the
				// subject's qualified id at the block's first line so that the failure still has a
				// location.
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
		return "S89.G00.91.006/CCH-12";
	}
	/**
	 * Always throws UnsupportedOperationException, so callers must not ask this rule for its used
	 * data.
	 */
	public List<FieldDescription> getUsedData(){
		throw new UnsupportedOperationException("shouldn't be used");
	}
	public MessageElementDescription getDeepestAncestor(){
	return deepestAncestor;
	}
}
