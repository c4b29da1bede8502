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

@SuppressWarnings({"serial","unchecked"})
/**
 *  conditions:  S21.G00.40.004 est dans (353b, 353c, 354b, 354c, 354e, 354f, 465b, 637c)
  expected: et S21.G00.40.005 est dans (50, 51,  EXTERNALREF(NEODESP26-ART-P26V01, 1))
 */

public class RuleS21_G00_40_005_CCH_18 implements IRuleWithId,
		StructureConstants {
	// Rule parameters according to the DSL
	private final fr.brisalor.saturne.RuleCriticity ruleCriticity;
	// Description of the "S21.G00.40" block this rule is run against; exposed through getContext.
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	// Numeric identifier of this rule, returned by getUniqueId.
	public final static int ID = 189;
	public static final String MESSAGE = "Il n'est pas admis en DSN de renseigner le code PCS-ESE de la valeur \"353b\", \"353c\", \"354b\", \"354c\", \"354e\", \"354f\", \"465b\" ou \"637c\" sans renseigner le complément PCS-ESE avec une valeur  présente dans la table de nomenclature des emplois du spectacle ou \"999SPT\" pour les emplois permanents du spectacle ou \"50\" pour les mannequins ou \"51\" pour les artistes de corrida.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	// Looks up the block and field descriptions by dotted id and keeps the accessor for the
	// external reference lookup in run.
	public RuleS21_G00_40_005_CCH_18(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.005");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
		this.ruleCriticity = fr.brisalor.saturne.RuleCriticity.BLOCKING;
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
	// Returns the alphanumeric field at index 4, or null when the block is null or that field is
	// absent or not alphanumeric; run calls it to decide which failure branch to take.
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum  S21_G00_40_005 = null;
		Stream <IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream <IMessageFieldAlphanum> S21_G00_40_005Stream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		S21_G00_40_005 = S21_G00_40_005Stream.findFirst().orElse(null);
		return S21_G00_40_005;
	}

	// Position reported when the complement field is missing: the block's first line.
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context .getFirstLine();
	}
	@Override
	public IRuleResult run(final IMessageBlock context ) {
		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
		Stream <IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Index 3 is read as the PCS-ESE code and index 4 as its complement; each comes from its
		// own stream, because a stream can be consumed only once.
		Stream <IMessageFieldAlphanum> S21_G00_40_004Stream = ctxtStream.map(b -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum S21_G00_40_004 = S21_G00_40_004Stream.findFirst().orElse(null);
		Stream <IMessageBlock> ctxtStreamB = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream <IMessageFieldAlphanum> S21_G00_40_005Stream = ctxtStreamB.map(b -> b.getField(4)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum S21_G00_40_005 = S21_G00_40_005Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result =false;
		// Each triggering code is written in lower and upper case, so "354c" and "354C" both start
		// the check. With 004 = "354C", 005 = "51" passes and 005 = "52" passes only if column 1
		// of the reference contains it. An absent 005 fails. With 004 = "354a" the result is true
		// whatever 005 holds.
		result = ( ( BuiltinFunctions.isPresent(S21_G00_40_004) && Operators.in((IMessageField) S21_G00_40_004, Arrays.asList("353b", "353c", "354b", "354c", "354e", "354f", "465b", "637c", "353B", "353C", "354B", "354C", "354E", "354F", "465B", "637C")) ) ?  ( BuiltinFunctions.isPresent(S21_G00_40_005) && ( Operators.in((IMessageField) S21_G00_40_005, Arrays.asList("50", "51") ) || (BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP26-ART-P26V01#1", S21_G00_40_005) ) ) )  :  true) ;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else
		if (getSubject(context) == null) {
			// With no complement field in the block, an empty field with the subject's full id at
			// the block's first line is created so the failure still has a field and a position.
			final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
			ruleResult = new RuleFailure((IRule) this, (IMessageField) subject, context, MESSAGE);
		}
		else {
			// The complement exists, so the failure points at the field read from the block.
			ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
		}
		return ruleResult;
	}
	public fr.brisalor.saturne.RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}


	@Override
	public String getCode() {
		// Identifier pairing the subject field with the rule label.
		return "S21.G00.40.005/CCH-18";
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}
	public MessageElementDescription getDeepestAncestor() {
			return this.deepestAncestor;
	}
}
