/*
 * Checks one S21.G00.40 block against a conditional presence constraint and returns either the
 * shared success result or a blocking RuleFailure. run reads the alphanumeric field at index 31
 * (named s21_G00_40_033) and the one at index 25 (named s21_G00_40_027). Index 25 must be present
 * whenever index 31 is present and does not start with "C". On failure the report is anchored on
 * the index-25 field, which by construction of the rule is usually absent, so the synthetic-field
 * branch is the common failure path here.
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

import java.util.List;

/**
 * Vous devez renseigner un code affectation Assurance chômage si la convention de gestion conclue avec France Travail a été signée après le 1er janvier 2010.
 */
public class RuleS21_G00_40_027_CCH_12 implements IRuleWithId, StructureConstants {
	/**
	 * Set once to BLOCKING and reported unchanged by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Returned by getUniqueId; getCode supplies the separate textual identifier.
	 */
	public static final int ID = 237;
	public static final String MESSAGE = "Vous devez renseigner un code affectation Assurance chômage si la convention de gestion conclue avec France Travail a été signée après le 1er janvier 2010.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Looks up the block and subject descriptions once; the subject description is what run later
	 * needs to create a synthetic field when index 25 is missing.
	 */
	public RuleS21_G00_40_027_CCH_12(StandardAccessor modelAccessor) {
		//Block reference
		context = modelAccessor.getBlockDescription("S21.G00.40");
		subject = modelAccessor.getFieldDescription("S21.G00.40.027");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = RuleCriticity.BLOCKING;

	}

	public int getUniqueId() { return ID; }

	public fr.brisalor.saturne.api.model.access.BlockDescription getContext(){ return context; }

	public fr.brisalor.saturne.api.model.access.FieldDescription getSubject(){ return subject; }

	//Get the subject of the rule as an IMessageField.
	private fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum getSubject(fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
		fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_40_027 = null;
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_027Stream = ctxtStream.map(b -> b.getField(25)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance).map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
		s21_G00_40_027 = s21_G00_40_027Stream.findFirst().orElse(null);
		return s21_G00_40_027;
	}

	//Get the line number of the subject of the rule in the message block (best approximation)
	private int getSubjectBestLineNumber(fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;
		fr.brisalor.saturne.validator.message.api.IMessageBlock root = ctxt;
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = context == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(context);
		// Index 31 is the condition field; the isInstance filter turns both a missing and a
		// non-alphanumeric field into null.
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_033Stream = ctxtStream.map(b -> b.getField(31)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance).map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_40_033 = s21_G00_40_033Stream.findFirst().orElse(null);
		// A second stream over the same block is required because the first was consumed by
		// findFirst.
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream1 = context == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(context);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_027Stream = ctxtStream1.map(b -> b.getField(25)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance).map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_40_027 = s21_G00_40_027Stream.findFirst().orElse(null);
		var result = false;
		// Example: index 31 is "A1" and index 25 is absent, so the condition holds and
		// isPresent(index 25) returns false, giving a failure; index 31 "C5" or an absent index 31
		// makes the ternary return true, so index 25 is not checked.
		result =
		(fr.brisalor.saturne.dsl.runtime.BuiltinFunctions.isPresent(s21_G00_40_033)
				&& !fr.brisalor.saturne.dsl.runtime.BuiltinFunctions.startsWith(s21_G00_40_033, "C")
				? fr.brisalor.saturne.dsl.runtime.BuiltinFunctions.isPresent(s21_G00_40_027)
				: true);
		IRuleResult ruleResult = null;
		if (result)
			ruleResult = IRule.SUCCESS;
		else {
			// When index 25 is missing, a field with the subject's qualified id and a null value
			// is built and placed at the block's first line, because RuleFailure takes a message
			// field as its target.
			if (getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.40.027/CCH-12";
	}

	/**
	 * Unconditionally throws UnsupportedOperationException, so callers must not ask this rule
	 * which fields it uses.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

    /**
     * Returns the description the constructor fetched with the block id "S21.G00.40" via
     * getFieldDescription.
     */
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }


}
