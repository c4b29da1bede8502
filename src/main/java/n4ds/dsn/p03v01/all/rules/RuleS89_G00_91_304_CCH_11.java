/*
 * Checks that field S89.G00.91.304 is not filled in within a S89.G00.91 block, and reports a
 * blocking failure when it is. The constructor resolves the block and field descriptions once from
 * the model accessor. run then takes one block instance and looks up the alphanumeric field at
 * position 25. It returns IRule.SUCCESS when that field is absent, and a RuleFailure carrying
 * MESSAGE otherwise. getSubject(IMessageBlock) repeats the same lookup so the failure can point at
 * the offending field, and getSubjectBestLineNumber gives a line when a field object has to be
 * built for the report.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

public class RuleS89_G00_91_304_CCH_11 implements IRuleWithId, StructureConstants {

	/**
	 * Set to BLOCKING in the constructor and exposed through getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;

	/**
	 * Built on the same accessor; run uses it to create a field object when a failure has no field
	 * instance to point at.
	 */
	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identity returned by getUniqueId; the neighbouring 303 and 305 rules use 649 and
	 * 651.
	 */
	public final static int ID = 650;

	
	public final static String MESSAGE = "Rubrique interdite";

	@Override
	public int getUniqueId() {
		return ID;
	}


	private final MessageElementDescription deepestAncestor;
	
	private final StandardAccessor modelAccessor;	

	public RuleS89_G00_91_304_CCH_11(
		final StandardAccessor modelAccessor
	) {
		
		// Descriptions are resolved by qualified id once here, so run works only on block
		// instances and never looks up the model by name.
		context = modelAccessor.getBlockDescription("S89.G00.91");
		
		subject = modelAccessor.getFieldDescription("S89.G00.91.304");
		
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S89.G00.91");

		ruleCriticity = RuleCriticity.BLOCKING;
	}

	public BlockDescription getContext() {
		return context;
	}

	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Returns the field at position 25 if it is alphanumeric, or null when the block is null, the
	 * slot is empty or the field has another type. The stream over at most one block folds all of
	 * these cases into an empty Optional.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		
		IMessageBlock root = context;
		Stream<IMessageBlock> streamRoot = (root == null ? Stream.empty() : Stream.of(root));
		Stream<IMessageFieldAlphanum> stream = streamRoot.map(b -> b.getField(25)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final Optional<IMessageFieldAlphanum> findFirst = stream.findFirst();
		IMessageFieldAlphanum subjectElement = null;
		subjectElement = findFirst.orElse(null);
		
		return subjectElement;
	}

	/**
	 * Line used to locate a field created by run; context must not be null here.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	/**
	 * Pure presence test: the field's value is never read, only whether the lookup finds it.
	 */
	public IRuleResult run(IMessageBlock context) {
		
		
		// retrieve context
		IMessageBlock root = context;
		
		Stream<IMessageBlock> streamRoot = (root == null ? Stream.empty() : Stream.of(root));
		Stream<IMessageFieldAlphanum> stream = streamRoot.map(b -> b.getField(25)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		final Optional<IMessageFieldAlphanum> findFirst = stream.findFirst();
		final IMessageFieldAlphanum element304 = findFirst.orElse(null);
		
		IRuleResult ruleResult = null;
		
		// run rule
		Boolean result = false;
		// Success only when isAbsent reports the looked-up element, which may be null, as absent;
		// any other outcome fails the block.
		result = BuiltinFunctions.isAbsent(element304);
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// If the lookup gives no field object, one is created from the subject description
			// with a null value, placed at the block's first line, so the failure still has a
			// field and a position.
			if (getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				// Otherwise the failure points at the field instance found in the block.
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
			}
		}
		
		
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	public String getCode() {
		// Field id followed by the check name CCH-11.
		return "S89.G00.91.304/CCH-11";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}
}
