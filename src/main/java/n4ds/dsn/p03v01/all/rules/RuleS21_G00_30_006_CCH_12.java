/*
 * Checks the index-5 field of an S21.G00.30 block with ExternalFunctions.isDsnBirthday and fails
 * with MESSAGE when the check disagrees with the field's presence. It is a blocking rule with id
 * 139 and code S21.G00.30.006/CCH-12. run takes the field through a null-tolerant single-element
 * stream and compares two booleans with Operators.eq. A present field passes only when
 * isDsnBirthday accepts it. An absent field passes only when isDsnBirthday returns false for it. A
 * failure cites the field, or a placeholder located at the block's first line.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS21_G00_30_006_CCH_12 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 139;
	/**
	 * The single text passed to every RuleFailure built by run.
	 */
	public static final String MESSAGE = "Le salarié déclaré est âgé de moins d'un an ou de plus de 120 ans. Ceci n'est pas permis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	

	public RuleS21_G00_30_006_CCH_12(final StandardAccessor modelAccessor) {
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
	 * Yields the index-5 field only when it is an IMessageFieldAlphanum; a null block or a field
	 * of another type gives null.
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


		// A null block gives an empty stream, so birthDateField becomes null rather than throwing.
		Stream<IMessageBlock> ctxtStream = (context==null) ? Stream.empty() : Stream.of(context);
		final Stream<IMessageFieldAlphanum> birthDateFieldStream = ctxtStream.map((IMessageBlock b) -> b.getField(5)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final IMessageFieldAlphanum birthDateField = birthDateFieldStream.findFirst().orElse(null);


		// Overwritten immediately by the equality below.
		Boolean result = false; 

		// Equality of two booleans acts as an agreement test. Present and accepted gives true ==
		// true, a pass. Present and rejected gives true != false, a failure. Absent with
		// isDsnBirthday false gives false == false, a pass.
		result = Operators.eq(
				Boolean.valueOf(BuiltinFunctions.isPresent(birthDateField)), 
				Boolean.valueOf(ExternalFunctions.isDsnBirthday(
						birthDateField
				))
		);


		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {

			// When getSubject finds no field, the failure cites a new field with a null value,
			// built from the subject's full qualified id at the block's first line.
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
		return "S21.G00.30.006/CCH-12";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws UnsupportedOperationException.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * @return the deepestAncestor
	 */
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
