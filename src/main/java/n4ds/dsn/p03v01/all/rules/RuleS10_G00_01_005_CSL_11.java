/*
 * Checks the field at index 4 of an address block (the subject, S10.G00.01.005) by handing its
 * text to CodePostalUtil, whose verdict and messages decide the outcome. run builds a fresh
 * CodePostalUtil per call and calls controleCodePostal before reading getResultatRetourControle,
 * so no check state is shared between blocks. A missing field, or one with no string value,
 * passes. A failing value yields a RuleFailure whose text comes from the utility's messages rather
 * than MESSAGE.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
import fr.brisalor.saturne.validator.engine.IRule;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.IRuleWithId;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.MessageElementFactory;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.List;
import java.util.stream.Stream;

public class RuleS10_G00_01_005_CSL_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;

	/**
	 * Unique ID of rule
	 */
	public final static int ID = 30;

	/**
	 * 	Rule's message constant
	 */
	public final static String MESSAGE = "Error";

	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

	public static final String[] USED_DATA = {"S10.G00.01.005"};

	public RuleS10_G00_01_005_CSL_11(StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S10.G00.01");
		this.subject = modelAccessor.getFieldDescription("S10.G00.01.005");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		ruleCriticity = RuleCriticity.BLOCKING;

	}

	public int getUniqueId() {
		return ID;
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {

		return deepestAncestor;
	}

	/**
	 * Returns the context of the rule
	 */
	public BlockDescription getContext() {
		return context;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S10.G00.01.005/CSL-11";
	}

	/**
	 * Returns the subject field's description of the rule
	 */
	@Override
	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Returns the subject field as a message element
	 */
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {

		IMessageBlock ctxt = context;

		IMessageFieldAlphanum s10_G00_01_005 = null;

		// A null block, an absent field or a non-alphanumeric field all give null.
		Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
		Stream<IMessageFieldAlphanum> s10_G00_01_005Stream = ctxtStream.map(b -> b.getField(4))
		.filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(e -> e != null);
		s10_G00_01_005 = s10_G00_01_005Stream.findFirst().orElse(null);

		return s10_G00_01_005;
	}

	/**
	 * Returns the first line number of the context block
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {

		return context.getFirstLine();
	}


	@Override
	public IRuleResult run(IMessageBlock block) {

		// Unlike the other lookups, this reads field 4 with a direct cast to IMessageField instead
		// of filtering by type.
		IMessageField<?> rubriqueTraitee = (IMessageField<?>) block.getField(4);

		// Created per call, so the result and messages read below are exactly those left by the
		// controleCodePostal call that precedes them.
		CodePostalUtil controleur = new CodePostalUtil() ;

		// Both a missing field and a null string value skip the check and fall through to success.
		if ( rubriqueTraitee != null && rubriqueTraitee.getValueAsString()!=null)
		{

			controleur.controleCodePostal(rubriqueTraitee.getValueAsString()) ;

			if ( ! controleur.getResultatRetourControle() ) {

				// The failure carries the field itself and the block, with its reason text built
				// from the utility's messages.
				return new RuleFailure(this, (IMessageField<?>) rubriqueTraitee, block,controleur.messagesRetourControleToString());

			}
			return IRule.SUCCESS;
		}
		return IRule.SUCCESS;

	}

}
