/*
 * Checks a regularisation-origin identifier against the declared main month. run reads the
 * identifier from the context block and two dates from its parent block. It then climbs six
 * parents to reach the top-level block, whose date at field index 4 is the reference. When the
 * identifier and both parent dates are present, each of the two dates must be strictly before that
 * reference, or the rule fails as blocking. If any of the three is missing, the check passes.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Valuation du contexte de l'identifiant de CRM.
 *		SI S21.G00.79.005, S21.G00.78.002 ET S21.G00.78.003 existent ALORS
 *			S21.G00.78.002 <  S20.G00.05.005 ET  S21.G00.78.003 <  S20.G00.05.005
 *		FINSI
 */
public class RuleS21_G00_79_005_CCH_11
implements IRuleWithId, StructureConstants {
	/**
	 * Set to BLOCKING in the constructor and returned by getCriticity, so a failure of this rule
	 * is reported as blocking.
	 */
	private final RuleCriticity ruleCriticity;
	/**
	 * Descriptor of the S21.G00.79 block type the rule runs on, returned by getContext.
	 */
	private final BlockDescription context;
	/**
	 * Descriptor of S21.G00.79.005, used to build a field when the context block has none to point
	 * the failure at.
	 */
	private final FieldDescription subject;

	/**
	 * Creates the field attached to a failure when the context block has no subject field.
	 */
	private final MessageElementFactory messageElementFactory;

	/**
	 * Numeric identifier returned by getUniqueId; the textual code comes from getCode.
	 */
	public static final int ID = 505;
	/**
	 * Text shared by every RuleFailure that run builds.
	 */
	public static final String MESSAGE = "Vous avez renseigné un identifiant de CRM à l'origine d'une régularisation dans un bloc dont la période de rattachement n'est pas inférieure au mois principal déclaré. Ceci n'est pas admis.";
	/**
	 * Descriptor looked up for S20.G00.05, the top-level element holding the reference date;
	 * returned by getDeepestAncestor.
	 */
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * Resolves every descriptor once from the accessor, so run only has to walk message blocks.
	 */
	public RuleS21_G00_79_005_CCH_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.79");
		this.subject = modelAccessor.getFieldDescription("S21.G00.79.005");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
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
	 * Returns the field at index 2 of the block when it is alphanumeric, or null for a null block
	 * or a missing or non-alphanumeric field; run uses that null to choose how to locate a
	 * failure.
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageFieldAlphanum s21_G00_79_005 = null;
		{ final IMessageBlock ctxt = context; 	
		final Stream<IMessageBlock> ctxtStream = Stream.of(ctxt).filter(Objects::nonNull);
		final Stream<IMessageFieldAlphanum> s21_G00_79_005Stream = ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_79_005 = s21_G00_79_005Stream.findFirst().orElse(null);
		};
		return s21_G00_79_005;
	}

	/**
	 * Failures are placed at the first line of the context block.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		final IMessageBlock root = context;
		{
			{ final IMessageBlock ctxt = context; 	
			// Each value gets a fresh Stream.of(ctxt) because a Java stream can be consumed only
			// once; the nonNull filter turns a null context into an empty stream and so a null
			// value.
			final Stream<IMessageBlock> ctxtStream = Stream.of(ctxt).filter(Objects::nonNull);
			final Stream<IMessageFieldAlphanum> s21_G00_79_005Stream = ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			final IMessageFieldAlphanum s21_G00_79_005 = s21_G00_79_005Stream.findFirst().orElse(null);
			final Stream<IMessageBlock> ctxtStream1 = Stream.of(ctxt).filter(Objects::nonNull);
			// The parent block supplies fields 1 and 2 as dates; a field of another type yields
			// null, just as an absent one does.
			final Stream<IMessageBlock> _s21_G00_78Stream = ctxtStream1.map(b -> b.getParent()).filter(Objects::nonNull);
			final Stream<IMessageFieldDate> s21_G00_78_002Stream = _s21_G00_78Stream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
			final IMessageFieldDate s21_G00_78_002 = s21_G00_78_002Stream.findFirst().orElse(null);
			final Stream<IMessageBlock> ctxtStream2 = Stream.of(ctxt).filter(Objects::nonNull);
			final Stream<IMessageBlock> _s21_G00_78Stream1 = ctxtStream2.map(b -> b.getParent()).filter(Objects::nonNull);
			final Stream<IMessageFieldDate> s21_G00_78_003Stream = _s21_G00_78Stream1.map(b -> b.getField(2)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
			final IMessageFieldDate s21_G00_78_003 = s21_G00_78_003Stream.findFirst().orElse(null);
			final Stream<IMessageBlock> ctxtStream3 = Stream.of(ctxt).filter(Objects::nonNull);
			// Climbs six parents from the context block; if any step has no parent, the stream
			// empties and s20_G00_05_005 ends null.
			final Stream<IMessageBlock> _s21_G00_78Stream2 = ctxtStream3.map(b -> b.getParent()).filter(Objects::nonNull);
			final Stream<IMessageBlock> _s21_G00_50Stream = _s21_G00_78Stream2.map(b -> b.getParent()).filter(Objects::nonNull);
			final Stream<IMessageBlock> _s21_G00_30Stream = _s21_G00_50Stream.map(b -> b.getParent()).filter(Objects::nonNull);
			final Stream<IMessageBlock> _s21_G00_11Stream = _s21_G00_30Stream.map(b -> b.getParent()).filter(Objects::nonNull);
			final Stream<IMessageBlock> _s21_G00_06Stream = _s21_G00_11Stream.map(b -> b.getParent()).filter(Objects::nonNull);
			final Stream<IMessageBlock> _s20_G00_05Stream = _s21_G00_06Stream.map(b -> b.getParent()).filter(Objects::nonNull);
			final Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
			final IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
			IRuleResult ruleResult = null;
			Boolean result = false;
			// The presence checks guard the comparison. With 78.002 absent, the ternary yields
			// true and the rule passes whatever the reference holds. With all three present,
			// 78.002 before the reference and 78.003 equal to it, the second lt fails and result
			// is false.
			result = BuiltinFunctions.isPresent(s21_G00_79_005) && BuiltinFunctions.isPresent(s21_G00_78_002) && BuiltinFunctions.isPresent(s21_G00_78_003) ? Operators.lt(s21_G00_78_002, s20_G00_05_005) && Operators.lt(s21_G00_78_003, s20_G00_05_005) : true;
			if (result) {
				ruleResult = IRule.SUCCESS;
			} else if (getSubject(context) == null) {
				final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
			} else {
				ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
			}
			return ruleResult;
			}
		}
	}
	
	public RuleCriticity getCriticity(){
		return ruleCriticity;
	}

	@Override
	public String getCode(){
	 return "S21.G00.79.005/CCH-11";
	}

	/**
	 * Throws on every call instead of listing the fields read.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}


}
