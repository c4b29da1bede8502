/*
 * Checks one S21.G00.85 block: when its field at index 9 equals "01", the result is whatever
 * BuiltinFunctions.isPresent reports for its field at index 1; any other value at index 9 passes.
 * The constructor resolves the block and field descriptions once from the StandardAccessor. run
 * then reads both fields from the block it is given and computes the condition. On failure it
 * returns a blocking RuleFailure carrying MESSAGE, pointing at the index-1 field, or at a field
 * built at the block's first line when that field is missing.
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

/**
 * Every field is final and set in the constructor, and run changes none of them, so one instance
 * can check successive blocks.
 */
public class RuleS21_G00_85_002_CCH_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 501;
	public static final String MESSAGE = "Vous avez déclaré un lieu de travail de nature juridique Etablissement sans en préciser l'activité principale (APE). Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Descriptions are looked up by qualified id; run uses the subject description to build a
	 * field when the block has nothing at index 1.
	 */
	public RuleS21_G00_85_002_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.85");
		this.subject = modelAccessor.getFieldDescription("S21.G00.85.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.85");
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public BlockDescription getContext() {
		return this.context;
	}

	@Override
	public FieldDescription getSubject() {
		return this.subject;
	}

	/**
	 * Returns index 1 only when it is an alphanumeric field; a null block or a null or
	 * non-alphanumeric field gives null, which run uses to choose the failure's subject.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		var block = context;
		IMessageFieldAlphanum s21_G00_85_002 = null;
		
		var blockStream = block == null ? Stream.<IMessageBlock>empty() : Stream.of(block);

		var s21_G00_85_002Stream = blockStream
			.map(it -> it.getField(1))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
			
		s21_G00_85_002 = s21_G00_85_002Stream.findFirst().orElse(null);
		return s21_G00_85_002;
	}

	/**
	 * Dereferences the block, so it must not be null here.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
		var current = context;
		var root = current;
		var currentStream = current == null ? Stream.<IMessageBlock>empty() : Stream.of(current);
		var s21_G00_85_010Stream = currentStream
			.map(it -> it.getField(9))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		var s21_G00_85_010 = s21_G00_85_010Stream.findFirst().orElse(null);
		var subjectBlockStream = current == null ? Stream.<IMessageBlock>empty() : Stream.of(current);
		var s21_G00_85_002Stream = subjectBlockStream
			.map(it -> it.getField(1))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		var s21_G00_85_002 = s21_G00_85_002Stream.findFirst().orElse(null);
		
		IRuleResult ruleResult = null;

		var result = false;
		// Example: index 9 holds "01" and isPresent reports index 1 missing, so result is false
		// and a failure follows; index 9 holding "02" makes result true without consulting index
		// 1.
		result = Operators.eq(s21_G00_85_010, "01") ? BuiltinFunctions.isPresent(s21_G00_85_002) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// No index-1 field exists, so one is built from the subject's qualified id with a null
			// value, localised at the block's first line, giving RuleFailure an element to report.
			IMessageField<?> subject = (IMessageField<?>) this.messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, this.getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.85.002/CCH-11";
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws, so callers must not use it to learn what this rule reads.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return this.deepestAncestor;
	}

}
