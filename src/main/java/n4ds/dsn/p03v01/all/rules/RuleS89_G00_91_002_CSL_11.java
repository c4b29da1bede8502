/*
 * Blocking rule on an S89.G00.91 block that validates the name in field index 1. It checks the
 * name alone and, when field index 3 has a value, also as a pair with that first name. Two helper
 * controllers perform the checks, and the pair result is merged into the name controller. The name
 * controller's messages become the failure text. A missing name, or one whose string value is
 * null, passes without any check.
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

public class RuleS89_G00_91_002_CSL_11 implements IRuleWithId, StructureConstants {

	private final RuleCriticity     ruleCriticity;
	private final BlockDescription  context;
	private final FieldDescription  subject;
	private final MessageElementFactory messageElementFactory;
	
	/**
	 * Identifier returned by getUniqueId, separate from the textual code returned by getCode.
	 */
	public final static int ID = 37;
	
	public final static String MESSAGE = "Error";
	
	private MessageElementDescription   deepestAncestor;

	private final StandardAccessor modelAccessor;

	public final static String[] USED_DATA = {"S89.G00.91.002","S89.G00.91.004"};

	public RuleS89_G00_91_002_CSL_11(StandardAccessor modelAccessor) {
		super();
		this.context  = modelAccessor.getBlockDescription("S89.G00.91");
		this.subject  = modelAccessor.getFieldDescription("S89.G00.91.002");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
		this.ruleCriticity = RuleCriticity.BLOCKING;
	}

	public 	int getUniqueId() {
		return ID;
	}

	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

	public MessageElementDescription getDeepestAncestor() {
		return deepestAncestor;
	}

	public BlockDescription getContext() {
		return context;
	}

	public RuleCriticity getCriticity() {
		return ruleCriticity;
	}

	@Override
	public String getCode() {
		return "S89.G00.91.002/CSL-11";
	}

	public FieldDescription getSubject() {
		return subject;
	}

	/**
	 * Returns field index 1 if it is alphanumeric, otherwise null; a null context returns null
	 * without building a stream.
	 */
	@SuppressWarnings("null")
	private IMessageFieldAlphanum getSubject(IMessageBlock context) {
		IMessageFieldAlphanum s89_G00_91_002 = null;
		
		Stream<IMessageFieldAlphanum> S89_G00_91_002Stream = null;
		if (context!=null) {
		    Stream<IMessageBlock> S89_G00_91Stream = Stream.of(context);
		    S89_G00_91_002Stream = S89_G00_91Stream.map(block->block.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
			s89_G00_91_002 = S89_G00_91_002Stream.findFirst().orElse(null);

		}
		return s89_G00_91_002;
	}

	/**
	 * Returns the block's first line; the block must be non-null.
	 */
	private int getSubjectBestLineNumber(IMessageBlock context) {
		// Fallback sur la ligne de contexte
		return context.getFirstLine();
	}
	
	/**
	 * The block must be non-null because its fields are read directly. Values are cast to String,
	 * so getValueAsString must yield a String here.
	 */
	@SuppressWarnings("null")
	@Override
	public IRuleResult run(IMessageBlock block) {
		IMessageField<?> nomFamilleTraite  = block.getField(1);
		IMessageField<?> prenomTraite = block.getField(3);
		
		// Fresh controllers on each call, so no result or message carries over between blocks.
		NomControleurUtil controleur = new NomControleurUtil();
		CoupleNomPrenomControleurUtil controleur2 = new CoupleNomPrenomControleurUtil();
		
		if (nomFamilleTraite != null && nomFamilleTraite.getValueAsString() != null) {
			String nom = (String)nomFamilleTraite.getValueAsString();
			// The name is checked first, whether or not a first name is present.
			controleur.controleNom(nom);
			
			if (prenomTraite != null && prenomTraite.getValueAsString() != null) {
				String prenom = (String)prenomTraite.getValueAsString();
				controleur2.controleCoupleNomPrenom(nom, prenom);
				// When the pair check fails, the name controller is marked failed and given the
				// pair check's messages, so a single message string covers both checks.
				if (!controleur2.getResultatRetourControle()) {
					controleur.setResultatRetourControle(false);
					for ( String msg : controleur2.getMessagesRetourControle()) {
						controleur.getMessagesRetourControle().add(msg);
					}
				}
						
			}
			// The non-short-circuit | evaluates both results. The failure carries field index 1
			// and the controller's joined messages.
			if (!controleur.getResultatRetourControle() | !controleur2.getResultatRetourControle()) {
				return new RuleFailure(this, (IMessageField<?>) nomFamilleTraite, block, controleur.messagesRetourControleToString());
			} else {
				return SUCCESS;
			}
		} else {
			// No usable name value means nothing to check, so the block passes.
			return SUCCESS;
		}	
	}

}
