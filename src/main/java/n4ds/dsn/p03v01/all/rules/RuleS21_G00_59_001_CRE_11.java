/*
 * Checks that the alphanumeric field at position 0 of an S21.G00.59 block, when present, appears
 * in an external reference table, and raises a blocking failure otherwise. The constructor
 * resolves the block and field descriptions once from the StandardAccessor. That accessor is also
 * kept for run, which passes it to the external-reference lookup. An absent value passes, so this
 * rule only judges values that were actually declared.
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
import java.util.stream.Stream;

public class RuleS21_G00_59_001_CRE_11 implements IRuleWithId,StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Numeric identifier exposed through getUniqueId.
	 */
	public static final int ID=392;
	/**
	 * Text attached to every RuleFailure this rule returns.
	 */
	public static final String MESSAGE="La valeur renseignée n'est pas présente dans la table ERADS. Ceci n'est pas admis.";
	
	private final MessageElementDescription deepestAncestor;

	private final StandardAccessor modelAccessor;
	
	
	/**
	 * The accessor is stored as well as used here because run needs it for the external-reference
	 * lookup; context is block S21.G00.59 and subject is field S21.G00.59.001.
	 */
	public RuleS21_G00_59_001_CRE_11(StandardAccessor modelAccessor) {
	 this.context = modelAccessor.getBlockDescription("S21.G00.59");
	 this.subject = modelAccessor.getFieldDescription("S21.G00.59.001");
	 messageElementFactory = new MessageElementFactory(modelAccessor);
	 this.modelAccessor = modelAccessor;
	 this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.59");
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
	 * Returns the field at index 0 only if it is alphanumeric; null for a null block, an absent
	 * field or another field type.
	 */
	private IMessageFieldAlphanum  getSubject(IMessageBlock context) {
		IMessageBlock ctxt = context;
		IMessageFieldAlphanum s21_G00_59_001 = null;
		Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s21_G00_59_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		s21_G00_59_001=s21_G00_59_001Stream.findFirst().orElse(null);
		return s21_G00_59_001;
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
		// Index 0 is the checked value; a field that is not alphanumeric is filtered out and so
		// treated as absent, which makes the rule pass.
		Stream<IMessageFieldAlphanum> s21_G00_59_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		IMessageFieldAlphanum s21_G00_59_001=s21_G00_59_001Stream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Present values are looked up in the external reference named by the csv URI, resolved
		// through the model accessor; an absent value short-circuits to true without any lookup.
		// Example: a value missing from that table gives false and produces the failure below.
		result = BuiltinFunctions.isPresent(s21_G00_59_001) ? BuiltinFunctions.isInExternalRef(modelAccessor,"csv://NEODESP27-ERADS-P27V01#1",s21_G00_59_001  == null ? null: s21_G00_59_001) : true;
		if (result) {
			ruleResult = IRule.SUCCESS;
		} else {
			// If the field cannot be read, a null-valued field built from the subject description
			// stands in so the failure is located at the block's first line.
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
		return "S21.G00.59.001/CRE-11";
	}

	/**
	 * Unsupported here; any call throws UnsupportedOperationException.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * Returns the description resolved in the constructor under the block identifier S21.G00.59.
	 */
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

}
