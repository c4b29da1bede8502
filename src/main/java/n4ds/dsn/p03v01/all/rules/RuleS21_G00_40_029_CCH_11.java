/*
 * Checks one S21.G00.40 block against a value-dependent constraint and returns either the shared
 * success result or a blocking RuleFailure carrying MESSAGE. run reads the alphanumeric field at
 * index 27 (named s21_G00_40_029) and the one at index 7 (named s21_G00_40_008). When index 27
 * equals "05", index 7 must equal "81"; any other value at index 27 passes. A failure is anchored
 * on the index-27 field when it can be read. Otherwise it is anchored on a synthetic empty field
 * placed at the block's first line.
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
 * Vous avez déclaré pour cette rubrique le code "05 - adhésion au régime particulier pour les apprentis du secteur public" alors que la rubrique "Dispositif de politique publique et conventionnel - S21.G00.40.008"  est renseignée avec une valeur différente de "81 - Contrat d'apprentissage secteur public (Loi de 1992)". Ceci n'est pas admis.
 */
public class RuleS21_G00_40_029_CCH_11 implements IRuleWithId, StructureConstants {
	/**
	 * Assigned BLOCKING in the constructor and exposed only by getCriticity.
	 */
	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	/**
	 * Numeric identity given by getUniqueId; getCode returns the textual identifier separately.
	 */
	public static final int ID = 238;
	/**
	 * The escaped quotes keep the code labels quoted inside the text handed to every RuleFailure
	 * this rule creates.
	 */
	public static final String MESSAGE = "Vous avez déclaré pour cette rubrique le code \"05 - adhésion au régime particulier pour les apprentis du secteur public\" alors que la rubrique \"Dispositif de politique publique et conventionnel - S21.G00.40.008\"  est renseignée avec une valeur différente de \"81 - Contrat d'apprentissage secteur public (Loi de 1992)\". Ceci n'est pas admis.";
	private final MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	/**
	 * All descriptions are fetched once from the accessor here, so run works only on the message
	 * block it receives.
	 */
	public RuleS21_G00_40_029_CCH_11(StandardAccessor modelAccessor) {
		//Block reference
		context = modelAccessor.getBlockDescription("S21.G00.40");
		subject = modelAccessor.getFieldDescription("S21.G00.40.029");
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
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_40_029 = null;
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = ctxt == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(ctxt);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_029Stream = ctxtStream.map(b -> b.getField(27)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance).map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
		s21_G00_40_029 = s21_G00_40_029Stream.findFirst().orElse(null);
		return s21_G00_40_029;
	}

	//Get the line number of the subject of the rule in the message block (best approximation)
	private int getSubjectBestLineNumber(fr.brisalor.saturne.validator.message.api.IMessageBlock context) {
		return context.getFirstLine();
	}

	@Override
	public IRuleResult run(IMessageBlock context) {
		fr.brisalor.saturne.validator.message.api.IMessageBlock ctxt = context;
		fr.brisalor.saturne.validator.message.api.IMessageBlock root = ctxt;
		// The block is wrapped in a stream of zero or one element so that a null block simply
		// leaves the index-27 value null.
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream = context == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(context);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_029Stream = ctxtStream.map(b -> b.getField(27)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance).map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_40_029 = s21_G00_40_029Stream.findFirst().orElse(null);
		// A fresh stream is needed for index 7 because the previous one was consumed by findFirst.
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageBlock> ctxtStream1 = context == null ? java.util.stream.Stream.empty() : java.util.stream.Stream.of(context);
		java.util.stream.Stream<fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum> s21_G00_40_008Stream = ctxtStream1.map(b -> b.getField(7)).filter(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::isInstance).map(fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum.class::cast).filter(java.util.Objects::nonNull);
		fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum s21_G00_40_008 = s21_G00_40_008Stream.findFirst().orElse(null);
		var result = false;
		// Example: index 27 is "05" and index 7 is "80", so the second eq is false and the block
		// fails; index 27 "05" with index 7 "81" passes, and index 27 "03" passes without index 7
		// being compared.
		result =
		(fr.brisalor.saturne.validator.message.Operators.eq(s21_G00_40_029, "05")
				? fr.brisalor.saturne.validator.message.Operators.eq(s21_G00_40_008, "81")
				: true);
		IRuleResult ruleResult = null;
		if (result)
			ruleResult = IRule.SUCCESS;
		else {
			// A failure here usually has index 27 present, since the constraint only fails after
			// it equals "05"; the synthetic branch keeps the failure anchored on a field when the
			// subject cannot be read.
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
		return "S21.G00.40.029/CCH-11";
	}

	/**
	 * Throws on every call, so no caller can obtain the list of used fields from this rule.
	 */
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

    /**
     * Returns what the constructor resolved with the block id "S21.G00.40" through
     * getFieldDescription.
     */
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }


}
