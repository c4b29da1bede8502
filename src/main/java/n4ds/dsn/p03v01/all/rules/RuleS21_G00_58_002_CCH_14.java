/*
 * Checks, on one S21.G00.58 block, that the start and end date fields at positions 0 and 1 are
 * either both present or both absent, and raises a blocking failure when only one of them is
 * given. The constructor resolves the block and field descriptions once. run reads both fields and
 * compares their presence. On failure it reports against the end-date field, or against a
 * placeholder located at the block's first line when that field cannot be read as a date.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_58_002_CCH_14 implements IRuleWithId,StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Numeric identifier exposed through getUniqueId.
	 */
	public static final int ID=391;
	/**
	 * Text attached to every RuleFailure this rule returns.
	 */
	public static final String MESSAGE="Vous n'avez renseigné qu'une seule des rubriques « Date de début de période de rattachement - S21.G00.58.001 » et « Date de fin de période de rattachement - S21.G00.58.002 », ceci n'est pas admis. Lorsqu'une période est renseignée, ces deux rubriques sont obligatoires.";
	
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;
	
	
	/**
	 * Context is block S21.G00.58 and the reported subject is field S21.G00.58.002, resolved once
	 * so run does not look them up again.
	 */
	public RuleS21_G00_58_002_CCH_14(StandardAccessor modelAccessor) {
	 this.context = modelAccessor.getBlockDescription("S21.G00.58");
	 this.subject = modelAccessor.getFieldDescription("S21.G00.58.002");
	 messageElementFactory = new MessageElementFactory(modelAccessor);
	 this.modelAccessor = modelAccessor;
	 this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.58");
	 this.ruleCriticity = RuleCriticity.BLOCKING;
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
	 * Returns the field at index 1 only if it is a date field; null for a null block, an absent
	 * field or another field type.
	 */
	private IMessageFieldDate  getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldDate s21_G00_58_002 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_58_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		s21_G00_58_002=s21_G00_58_002Stream.findFirst().orElse(null);
		return s21_G00_58_002;
	}
	
	/**
	 * Dereferences the block, so it expects a non-null context.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context){



		IMessageBlock ctxt = context;
		IMessageBlock root = ctxt;
				Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		// Index 0 is read as the start date; a non-date field is filtered out and counts as
		// absent.
		Stream<IMessageFieldDate> s21_G00_58_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate s21_G00_58_001=s21_G00_58_001Stream.findFirst().orElse(null);
		// A second stream is needed because a stream cannot be reused after findFirst.
		Stream<IMessageBlock> secondCtxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldDate> s21_G00_58_002Stream = secondCtxtStream.map(b -> b.getField(1)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
		IMessageFieldDate s21_G00_58_002=s21_G00_58_002Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Compares presence only, not values: both absent gives true, and both present gives true
		// even if the dates are out of order. Example: start 2023-01-01 with no end date gives
		// true == false, so result is false and a failure follows.
		result = BuiltinFunctions.isPresent(s21_G00_58_001) == BuiltinFunctions.isPresent(s21_G00_58_002);
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// When the end date is the missing one, a null-valued field built from the subject
			// description stands in so the failure points at the block's first line.
			if (getSubject(context) == null) {
				IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
				ruleResult = new RuleFailure(this, subject, context, MESSAGE);
				} else {
				ruleResult = new RuleFailure(this, getSubject(context) , context, MESSAGE);
			}
		}

		return ruleResult;

	
	}

	public RuleCriticity getCriticity() {
		return this.ruleCriticity;
	}

	@Override
	public String getCode() {
		// Rule code made of the subject field identifier and the check name.
		return "S21.G00.58.002/CCH-14";
	}

	/**
	 * Unsupported here; any call throws UnsupportedOperationException.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
