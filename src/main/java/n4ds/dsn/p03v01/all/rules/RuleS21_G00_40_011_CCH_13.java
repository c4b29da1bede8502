/*
 * Checks one block described as "S21.G00.40" for the 250 limit. When the block's field at index 10
 * holds "10" or "21", the numeric fields at indexes 11 and 12 must both be present and at most
 * 250; otherwise run returns a blocking RuleFailure with MESSAGE. The three fields are read
 * through one-element streams over the same block, and the condition is a single ternary
 * expression. A failure is attached to the index-10 field, or to a placeholder field at the
 * block's first line when that field cannot be read as alphanumeric. Only the code strings, limit,
 * ID and message differ from the 31-limit rule above.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_40_011_CCH_13 implements IRuleWithId
, StructureConstants {
	
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	
	/**
	 * getUniqueId returns this number. It differs from the 213 used by the 31-limit rule.
	 */
	public static final int ID = 214;

	/**
	 * Every failure from this rule carries this text, whether it is attached to the real field or
	 * to the placeholder.
	 */
	public static final String MESSAGE =
"Vous avez renseigné une quotité de travail de référence de l'entreprise pour la catégorie de salarié et/ou quotité de travail du contrat en heures ou en forfait heure supérieure à « 250.00 ». Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	
	/**
	 * Resolves the descriptions once, so later calls to run reuse them. The BLOCKING criticity is
	 * set here and never changes.
	 */
	public RuleS21_G00_40_011_CCH_13(StandardAccessor modelAccessor) {
		// Element used as context of the rule
		context = modelAccessor.getBlockDescription("S21.G00.40");
		// Element used as subject of the rule
		subject = modelAccessor.getFieldDescription("S21.G00.40.011");
		
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	public int getUniqueId() {
		return ID;
	}

	public BlockDescription getContext() {
		return context;
	}

	public FieldDescription getSubject() {
		return subject;
	}
	
	/**
	 * Used only after a failed check, to find the index-10 field to blame. Returns null for a null
	 * block or for a field that is not an IMessageFieldAlphanum.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		final IMessageBlock ctxt = context;
		// initialisation value for stream construction
		IMessageFieldAlphanum s_21_g_00_40_011 = null;
		final Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		final Stream<IMessageFieldAlphanum> s_21_g_00_40_011Stream = ctxtStream
			.map(block -> block.getField(10))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		s_21_g_00_40_011 = s_21_g_00_40_011Stream.findFirst().orElse(null);
		
		return s_21_g_00_40_011;
	}
	
	/**
	 * The first line of the block becomes the location of the placeholder field built in run.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {	
		final int bestLine = context.getFirstLine();
		return bestLine;
	}

	@Override
	public IRuleResult run(final IMessageBlock context) {
		final IMessageBlock ctxt = context;
		final IMessageBlock var_root = ctxt;
		// Each field needs its own stream because a stream cannot be reused after findFirst. When
		// the block is null, every stream is empty and all three fields end up null.
		final Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		final Stream<IMessageFieldAlphanum> s_21_g_00_40_011Stream = ctxtStream
			.map(block -> block.getField(10))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		final IMessageFieldAlphanum s_21_g_00_40_011 = s_21_g_00_40_011Stream.findFirst().orElse(null);
		final Stream<IMessageBlock> ctxtStream1 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		final Stream<IMessageFieldNum> s_21_g_00_40_012Stream = ctxtStream1
			.map(block -> block.getField(11))
			.filter(IMessageFieldNum.class::isInstance)
			.map(IMessageFieldNum.class::cast)
			.filter(Objects::nonNull);
		final IMessageFieldNum s_21_g_00_40_012 = s_21_g_00_40_012Stream.findFirst().orElse(null);
		final Stream<IMessageBlock> ctxtStream2 = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		final Stream<IMessageFieldNum> s_21_g_00_40_013Stream = ctxtStream2
			.map(block -> block.getField(12))
			.filter(IMessageFieldNum.class::isInstance)
			.map(IMessageFieldNum.class::cast)
			.filter(Objects::nonNull);
		final IMessageFieldNum s_21_g_00_40_013 = s_21_g_00_40_013Stream.findFirst().orElse(null);
		
		IRuleResult ruleResult = null;
		// Trace: index 10 = "10", index 11 = 250 and index 12 = 250.01 gives false, while 250 and
		// 250 gives true. Any code other than "10" or "21" at index 10 yields true without looking
		// at the limits.
		Boolean result = false;
		// when the precondition holds, both quotities must be present and not above 250
		result = BuiltinFunctions.isPresent(s_21_g_00_40_011)
				&& Operators.in((IMessageField) s_21_g_00_40_011, Arrays.asList(new String[]{"10", "21"}))
				? BuiltinFunctions.isPresent(s_21_g_00_40_012)
				&& Operators.le((IMessageField) s_21_g_00_40_012, BigDecimal.valueOf(250L))
				&& BuiltinFunctions.isPresent(s_21_g_00_40_013)
				&& Operators.le((IMessageField) s_21_g_00_40_013, BigDecimal.valueOf(250L)) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// Without a readable subject field, a value-less field is created from the subject
			// description and located at the block's first line, so the failure still has a
			// position.
			final IMessageField<?> subjectField = (IMessageField) messageElementFactory.createMessageField(getSubject()
					.getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure((IRule) this, (IMessageField) subjectField, context, MESSAGE);
		} else {
			// The index-10 field is blamed even when the out-of-range value is at index 11 or 12.
			ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}
	
	@Override
	public String getCode() {
		// Text code of the check, kept separate from the numeric ID 214.
		return "S21.G00.40.011/CCH-13";
	}
	
	/**
	 * Callers get an UnsupportedOperationException instead of a list of fields.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		// This method should not be used
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
