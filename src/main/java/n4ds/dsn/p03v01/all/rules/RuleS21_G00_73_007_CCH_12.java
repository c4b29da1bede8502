/*
 * Rejects a 13-character NIR, taken from position 6 of an S21.G00.73 block, when its six
 * characters starting at offset 8 are all '9'. NIRs that are absent or of any other length pass.
 * The constructor resolves the descriptions once from the StandardAccessor, and run evaluates the
 * condition and returns IRule.SUCCESS or a blocking RuleFailure carrying MESSAGE. The failure is
 * anchored on the NIR field when present, otherwise on a null-valued field at the block's first
 * line.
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

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_73_007_CCH_12 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	
	public static final int ID = 477;
	/**
	 * Text given to the RuleFailure in both failure branches of run.
	 */
	public static final String MESSAGE = "Pour cet individu, vous avez renseigné un NIR avec plus de cinq caractères '9' à la suite en fin de chaîne. Ceci n'est pas admis.";

	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

  public RuleS21_G00_73_007_CCH_12(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.73");
    this.subject = modelAccessor.getFieldDescription("S21.G00.73.007");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    deepestAncestor = modelAccessor.getFieldDescription("S21.G00.73");
    ruleCriticity = RuleCriticity.BLOCKING;
  }

	/**
	* @return le champ qui est sous analyse.
	 */
  private IMessageFieldAlphanum getSubject(IMessageBlock context){
		// A null block yields an empty stream, so the lookup ends in null rather than an
		// exception.
		Stream<IMessageBlock> contextStream = context == null ? Stream.<IMessageBlock>empty() : Stream.of(context);
	   // Returns null unless position 6 holds an alphanumeric field; run uses that null to decide
	   // between the real field and a placeholder.
	   return
			contextStream
				.map(t -> t.getField(6))
				.filter(IMessageFieldAlphanum.class::isInstance)
				.map(IMessageFieldAlphanum.class::cast)
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
	}

	private int getSubjectBestLineNumber(IMessageBlock messageBlock) {
		int retour = -1;
		// The block must be non-null here because it is dereferenced without a check.
		retour = messageBlock.getFirstLine();
		return retour;
	}

	public int getUniqueId(){
	return ID;
	}

	@Override
	public String getCode() {
		return "S21.G00.73.007/CCH-12";
	}

	public List<FieldDescription> getUsedData() {
	throw new UnsupportedOperationException("shouldn't be used");
	}

	public BlockDescription getContext() {
		return context;
	}

	public FieldDescription getSubject() {
		return subject;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public IRuleResult run(final IMessageBlock messageBlock) {
		// Only an alphanumeric field at position 6 counts as the NIR; anything else leaves it
		// null.
		final IMessageFieldAlphanum nir = (messageBlock == null ? Stream.<IMessageBlock>empty() : Stream.of(messageBlock))
			.map(t -> t.getField(6))
			.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull).findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// The window check runs only for a present NIR of exactly 13 characters, and every other
		// case passes. For a 13-character NIR, substring(8, 6) takes the six characters that
		// MESSAGE describes as the end of the chain. For example, a value ending in "999999"
		// fails, while one ending in "099999" passes because the window is not exactly "999999".
		result = (BuiltinFunctions.isPresent(nir) && Operators.eq(BuiltinFunctions.stringLength(nir),BigDecimal.valueOf(13)) ? Operators.neq(BuiltinFunctions.substring(nir,BigDecimal.valueOf(8),BigDecimal.valueOf(6)),"999999") : true);
		if (result) {
      ruleResult = IRule.SUCCESS;
		} else if (getSubject(messageBlock) == null) {
			//il n'y a pas encore de ligne dans le message
			IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(messageBlock)));
			// The placeholder has a null value and sits at the block's first line, so the failure
			// can still be located.
			ruleResult = new RuleFailure(this, subject, messageBlock, MESSAGE);
    } else {
			// The failure references the NIR field actually found in the block.
			ruleResult = new RuleFailure(this, getSubject(messageBlock), messageBlock, MESSAGE);
    }
		return ruleResult;
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}


}
