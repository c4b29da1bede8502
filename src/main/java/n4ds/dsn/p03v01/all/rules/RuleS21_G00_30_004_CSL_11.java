/*
 * Checks the value at field index 3 of an S21.G00.30 block on its own, and together with the value
 * at index 1 when there is one. It is a blocking rule with id 63 and code S21.G00.30.004/CSL-11.
 * run hands the checks to a PrenomControleurUtil and a CoupleNomPrenomControleurUtil, both created
 * fresh on each call, then merges their verdicts and messages into one result. An absent or null
 * index-3 value passes without any check. The constructor resolves the block and field
 * descriptions once from the given StandardAccessor.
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
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS21_G00_30_004_CSL_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity ruleCriticity;
	private final BlockDescription context;
	private final FieldDescription subject;
	private final MessageElementFactory messageElementFactory;
	public static final int ID = 63;
	public static final String MESSAGE = "Error";
	private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;
	

/**
 * Ids of the two fields that run reads; getUsedData does not return this list.
 */
public static final String[] USED_DATA = {
		"S21.G00.30.002",
		"S21.G00.30.004"
		};

	public RuleS21_G00_30_004_CSL_11(final StandardAccessor modelAccessor) {
		this.context = modelAccessor.getBlockDescription("S21.G00.30");
		subject = modelAccessor.getFieldDescription("S21.G00.30.004");
		messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		ruleCriticity = RuleCriticity.BLOCKING;
	}

	@Override
	public int getUniqueId() {
		return ID;
	}

	@Override
	public List<FieldDescription> getUsedData() {
		// Always throws UnsupportedOperationException, so callers must not ask this rule for its
		// used data.
		throw new UnsupportedOperationException("shouldn't be used");
	}

	/**
	 * @return the deepestAncestor
	 */
	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

	@Override
	public BlockDescription getContext() {
		return context;
	}

	@Override
	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S21.G00.30.004/CSL-11";
	}
	@Override
	public FieldDescription getSubject() {
		return subject;
	}
	/**
	 * Yields the index-3 field only when it is an IMessageFieldAlphanum; a null block, a missing
	 * field or a field of another type all give null.
	 */
	private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
		IMessageFieldAlphanum subjectField = null;
		Stream<IMessageBlock> ctxtStream = (context==null) ? Stream.empty() : Stream.of(context);
		final Stream<IMessageFieldAlphanum> subjectFieldStream = ctxtStream.map((IMessageBlock b) -> b.getField(3)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
		subjectField = subjectFieldStream.findFirst().orElse(null);
		return subjectField;
	}
	/**
	 * The block must be non-null, because its first line is read directly.
	 */
	private int getSubjectBestLineNumber(final IMessageBlock context) {
		return context.getFirstLine();
	}
	@Override
	public IRuleResult run(final IMessageBlock block) {
		IRuleResult ruleResult;

		IMessageField<?> nomFamilleTraite = block.getField(1);
		// The failure points at this index-3 field; index 1 only matters in the pair check.
		IMessageField<?> prenomTraite = block.getField(3);

	    PrenomControleurUtil controleur= new PrenomControleurUtil();
	    CoupleNomPrenomControleurUtil controleurCouple=new CoupleNomPrenomControleurUtil();

		// Without a value at index 3 neither controller runs, so a missing value never fails this
		// rule.
		if (prenomTraite == null || prenomTraite.getValueAsString()==null) {
			ruleResult = IRule.SUCCESS;
		}
		else {
		String prenom=prenomTraite.getValueAsString();
		// controlePrenom records its verdict and messages inside controleur, and they are read
		// back below.
		controleur.controlePrenom(prenom);
		
		// The pair check runs only when index 1 also has a non-null value.
		if (nomFamilleTraite!= null && nomFamilleTraite.getValueAsString()!=null) {
		String nom=nomFamilleTraite.getValueAsString();
		controleurCouple.controleCoupleNomPrenom(nom,prenom);
		
		// A pair failure is folded into controleur: its result becomes false and the pair messages
		// are appended, so one message string carries both checks.
		if (!controleurCouple.getResultatRetourControle()) {
		controleur.setResultatRetourControle(false);
		for (String msg : controleurCouple.getMessagesRetourControle()) {
		controleur.getMessagesRetourControle().add(msg);
		}
		}
		}

		// The non-short-circuit | evaluates both operands; when index 1 had no value,
		// controleurCouple never ran, so its initial result also decides here.
		if (!controleur.getResultatRetourControle()| !controleurCouple.getResultatRetourControle()) {
		// The failure's text comes from controleur.messagesRetourControleToString(), which
		// includes any copied pair messages.
		ruleResult = new RuleFailure(this, prenomTraite,block,controleur.messagesRetourControleToString());
				}
		else {		
		ruleResult = IRule.SUCCESS;
		} 
		}
		return ruleResult;
	}

}
