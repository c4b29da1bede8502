/*
 * Checks one S21.G00.40 block and reports a blocking failure when the field read as S21.G00.40.060
 * holds "ZZ9", "zZ9" or "Zz9". An absent field or any other value succeeds. run reads that field
 * through a one-element stream, tests it with Operators.in, and on failure builds a RuleFailure
 * that carries MESSAGE. The failure is attached to the block's field when
 * getSubject(IMessageBlock) finds it. Otherwise it goes to a null-valued field from the
 * MessageElementFactory, placed at the block's first line.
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

public class RuleS21_G00_40_060_CCH_12 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	/**
	 * Creates the field attached to a failure when the block has none to report.
	 */
	private final MessageElementFactory messageElementFactory;

	/**
	 * S21.G00.40.060 MUST NOT be "ZZ9" (nor "zZ9" or "Zz9").
	 */
	public static final int ID = 268;
	/**
	 * Message reported when the rule fails.
	 */
	public static final String MESSAGE = "Vous avez renseigné la rubrique \"[FP] Indice brut d'origine - S21.G00.40.060\" avec la valeur 'ZZ9'. Ceci n'est pas admis.";


	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Looks up the block and field descriptions once, so run does no model lookups.
	 */
	public RuleS21_G00_40_060_CCH_12(StandardAccessor modelAccessor) {
		context = modelAccessor.getBlockDescription("S21.G00.40");
		subject = modelAccessor.getFieldDescription("S21.G00.40.060");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		ruleCriticity = RuleCriticity.BLOCKING;
	}


	/**
	 * Returns the same value as ID.
	 */
	@Override
	public int getUniqueId() {
		return 268;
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
	 * Yields field 55 only when it is an IMessageFieldAlphanum; a null block or a field of another
	 * type gives null.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_40_060 = null;

		Stream<IMessageBlock> ctxtStream = ctxt==null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_060Stream = ctxtStream
				.map(b->b.getField(55))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		s21_G00_40_060 = s21_G00_40_060Stream
				.findFirst()
				.orElse(null);

		return s21_G00_40_060;

	}

	/**
	 * The block must be non-null, because getFirstLine is called on it without a check.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	/**
	 * Worked cases: "ZZ9" makes in true, so result is false and a failure is built; "AB1" gives
	 * SUCCESS; an absent field makes isPresent false, so SUCCESS is returned without calling in.
	 */
	public IRuleResult run(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;

		// An empty stream for a null block keeps the lookup from throwing and leaves the field
		// null.
		Stream<IMessageBlock> ctxtStream = ctxt==null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_40_060Stream = ctxtStream
				.map(b->b.getField(55))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull);

		IMessageFieldAlphanum s21_G00_40_060 = s21_G00_40_060Stream
				.findFirst()
				.orElse(null);

		IRuleResult ruleResult = null;
		
		Boolean result = false;

		// The list holds exactly three spellings; another variant must be added here to be
		// rejected.
		result = BuiltinFunctions.isPresent(s21_G00_40_060) ? !Operators.in(s21_G00_40_060, Arrays.asList("ZZ9","zZ9","Zz9")) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		}
		else if (getSubject(context)== null) {
			// Without a field in the block, a null-valued one is made from the subject's full
			// qualified id so the report still points at the block's first line.
			IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure(this, subject, context, MESSAGE);
		} else {
			ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	/**
	 * Yields "S21.G00.40.060/CCH-12".
	 */
	@Override
	public String getCode() {
		return  "S21.G00.40.060" + '/' + "CCH-12";
	}

	/**
	 * Throws on every call, so the engine must not request used data from this rule.
	 */
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	@Override
	public MessageElementDescription getDeepestAncestor(){
		return deepestAncestor;
	}

}
