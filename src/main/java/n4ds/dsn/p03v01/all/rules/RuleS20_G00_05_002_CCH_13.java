/*
 * Checks one block of a declaration message against a single blocking consistency rule: when the
 * block's field at position 1 holds "04", its field at position 0 must be "07", "08" or "09". The
 * constructor looks up the block and field descriptions once from the model accessor. run reads
 * both fields from the block it is given, evaluates the condition, and returns either the shared
 * success result or a failure carrying MESSAGE. On failure, the private getSubject and
 * getSubjectBestLineNumber helpers supply the field to blame, or a line at which to place an empty
 * field when that field is absent.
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

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS20_G00_05_002_CCH_13 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	
	public final static int ID = 24;
	private final MessageElementDescription deepestAncestor;
	
	public final static String MESSAGE = "Vous avez déclaré un type de déclaration avec la valeur « 04 - déclaration annule » alors que la nature de déclaration est renseignée avec une valeur différente de « 07 - Signalement Fin du contrat de travail Unique », « 08 - Signalement amorçage des données variables » et « 09 - DSN de substitution ». Ceci n'est pas admis.";
	
	/**
	 * Every description is looked up here once, so run needs the model only when it must build an
	 * empty subject field.
	 */
	public RuleS20_G00_05_002_CCH_13(final StandardAccessor modelAccessor) {
		super();
		context = modelAccessor.getBlockDescription("S20.G00.05");
		subject = modelAccessor.getFieldDescription("S20.G00.05.002");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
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
	 * Returns the block's field at position 1 when it is an alphanumeric field, otherwise null. A
	 * null block gives an empty stream and so also null.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum S20_G00_05_002 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty()
				: Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> S20_G00_05_002Stream = ctxtStream
				.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		S20_G00_05_002 = S20_G00_05_002Stream.findFirst().orElse(null);
		return S20_G00_05_002;
	}

	/**
	 * Line number that locates a failure whose subject field is absent from the block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}
	
	private final StandardAccessor modelAccessor;
	
	@Override
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		// The block is wrapped in a stream of zero or one element so that a null block yields a
		// null field instead of throwing. The pattern is repeated below because a stream can be
		// consumed only once.
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty()
				: Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> S20_G00_05_002Stream = ctxtStream
				.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum S20_G00_05_002 = S20_G00_05_002Stream
				.findFirst().orElse(null);
		Stream<IMessageBlock> ctxtStream1 = (ctxt == null ? Stream.empty()
				: Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> S20_G00_05_001Stream = ctxtStream1
				.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum S20_G00_05_001 = S20_G00_05_001Stream
				.findFirst().orElse(null);
		IRuleResult ruleResult;
		Boolean result = false;
		// An implication written as nested conditionals: when isPresent reports field 1 missing,
		// or field 1 differs from "04", the rule passes; otherwise it passes only if field 0 is in
		// the list. For example, "04" with "08" gives true, "04" with "01" gives false, and "03"
		// gives true whatever field 0 holds.
		result = (BuiltinFunctions.isPresent((IMessageField<?>) S20_G00_05_002)
				&& BuiltinFunctions.isPresent((IMessageField<?>) S20_G00_05_002) ? Operators.eq(
				(IMessageField<?>) S20_G00_05_002, "04") ? Operators.in(
				(IMessageField<?>) S20_G00_05_001, Arrays.asList(
						"07", "08", "09")) : true : true);
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else if (getSubject(context) == null) {
			// With no real field to point at, an empty field of the subject's description is
			// created at the block's first line, so the failure still has a location.
			IMessageField<?> subject = messageElementFactory
					.createMessageField(getSubject()
							.getFullQualifiedId(), null, new SequentialLocalizer(
							getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this,
					subject, context, MESSAGE);
		} else {
			// Otherwise the failure blames the field found in the block, which getSubject reads
			// again.
			ruleResult = new RuleFailure(
					this, (IMessageField<?>) getSubject(context),
					context, MESSAGE);
		}
		return ruleResult;

	}

	/**
	 * Always BLOCKING, as set in the constructor.
	 */
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	
	public String getCode() {
		return "S20.G00.05.002/CCH-13";
	}

	
	/**
	 * Throws UnsupportedOperationException on every call, so the fields this rule reads cannot be
	 * listed through it.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	@Override
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
