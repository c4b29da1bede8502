/*
 * Checks the text of the name field at index 12 of an S21.G00.85 block and, when the field at
 * index 14 is also filled, checks the two values as a pair. run passes the name to
 * NomControleurUtil and the pair to CoupleNomPrenomControleurUtil. It then folds the pair's
 * outcome and messages into the name controller and reports one BLOCKING RuleFailure carrying the
 * joined messages. A block whose index-12 field is missing, or whose value string is null, passes
 * without any check.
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

public class RuleS21_G00_85_013_CSL_11 implements IRuleWithId, StructureConstants  {
    private final RuleCriticity ruleCriticity;
    private final BlockDescription context;
    private final FieldDescription subject;
    private final MessageElementFactory messageElementFactory;
    public static final int ID = 11;
    public static final String MESSAGE = "Error";
    /**
     * Not final and never assigned in this class, so getDeepestAncestor returns null.
     */
    private MessageElementDescription deepestAncestor;
	private final StandardAccessor modelAccessor;

    /**
     * Ids of the two fields and their enclosing block, matching indexes 12 and 14 read in run;
     * getUsedData does not expose this array.
     */
    public static final String[] USED_DATA = {
        "S21.G00.85.013",
        "S21.G00.85.015",
        "S21.G00.85",
    };



    public RuleS21_G00_85_013_CSL_11(StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.85");
        this.subject = modelAccessor.getFieldDescription("S21.G00.85.013");
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }

    public int getUniqueId() {
        return ID;
    }

	public List<FieldDescription> getUsedData() {
    	// Throws on every call, whatever USED_DATA holds.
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
        return "S21.G00.85.013/CSL-11";
    }

    public FieldDescription getSubject() {
        return subject;
    }

    private IMessageFieldAlphanum getSubject(IMessageBlock context_) {
			// A null block, or a non-alphanumeric field at index 12, makes this return null.
			final IMessageBlock ctxt = context_;
		IMessageFieldAlphanum s21_G00_85_013 = null;
		Stream<IMessageBlock> ctxtStream = (ctxt == null ? Stream.empty() : Stream.of(ctxt));
		Stream<IMessageFieldAlphanum> s21_G00_85_013Stream = ctxtStream
    		.map(b -> b.getField(12))
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(IMessageFieldAlphanum.class::cast)
			.filter(Objects::nonNull);
		s21_G00_85_013 = s21_G00_85_013Stream.findFirst().orElse(null);
		return s21_G00_85_013;
    }

    private int getSubjectBestLineNumber(IMessageBlock context_) {
    	return context_.getFirstLine();
    }

    @Override
    public IRuleResult run(IMessageBlock block) {
    	
    	// Read as a generic field, so any field type at index 12 is checked as long as its value
    	// string is non-null.
    	IMessageField<?> nomFamilleTraite = block.getField(12);

    	IMessageField<?> prenomTraite = block.getField(14);

    	// Both controllers are created on each call, so their results and message lists start
    	// fresh for every block.
    	NomControleurUtil controleur = new NomControleurUtil();
    	CoupleNomPrenomControleurUtil controleur2 = new CoupleNomPrenomControleurUtil();
    	
    	if (nomFamilleTraite != null && nomFamilleTraite.getValueAsString() != null) {
    		String nom = nomFamilleTraite.getValueAsString();
        	controleur.controleNom(nom);
        	// The pair check runs only when the index-14 value is present; otherwise controleur2
        	// keeps the state its constructor gave it.
        	if (prenomTraite != null && prenomTraite.getValueAsString() != null) {
        		String prenom = prenomTraite.getValueAsString();
        		controleur2.controleCoupleNomPrenom(nom, prenom);
        		// Copying the pair's failure into the name controller lets one message string
        		// describe both checks. A name that passes alone but fails as a pair still yields
        		// a failure whose text holds the pair's messages.
        		if (!controleur2.getResultatRetourControle()) {
        			controleur.setResultatRetourControle(false);
        			for (final String msg : controleur2.getMessagesRetourControle()) {
        				controleur.getMessagesRetourControle().add(msg);
        			}
        		}
        	}
			
			// The non-short-circuit | calls both getters. A false result from either fails the
			// block, and the failure is always anchored on the index-12 field with text from
			// controleur only.
			if (!controleur.getResultatRetourControle() | !controleur2.getResultatRetourControle()) {
	            return new RuleFailure((IRule) this, (IMessageField) nomFamilleTraite, block, controleur.messagesRetourControleToString());
	        }
			
			return IRule.SUCCESS;
    	}
    	// Reached when the index-12 field is missing or its value string is null; such a block is
    	// accepted without any check.
    	return IRule.SUCCESS;
    	
    }
}
