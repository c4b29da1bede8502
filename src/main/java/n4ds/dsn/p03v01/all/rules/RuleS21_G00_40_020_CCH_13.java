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

/**
 * Vous avez déclaré une absence d'affiliation à un régime de base risque vieillesse pour un fonctionnaire en cumul d'activité accessoire pour une "Nature du contrat - S21.G00.40.007"
 * égale à "01", "02", "03, "07", "08", "09", "10", "20","21", "29","32", "50", "51", "53", "54", "60", "70", "80", "81", "82", "89", "90", 91", "92" ou "93". Ceci n'est pas admis.
 */
public class RuleS21_G00_40_020_CCH_13 implements IRuleWithId, StructureConstants {
    
    /**
     * Criticité
     */
    private final RuleCriticity ruleCriticity;

    /**
     * Bloc contexte
     */
    private final BlockDescription context;
    
    /**
     * Champ sujet
     */
    private final FieldDescription subject;
    
    /**
     * Accès à la description du modèle
     */
    private final StandardAccessor modelAccessor;

	/**
     * Fabrique d'éléments de message, qui permet de créer facilement les messages à partir de leur code
     */
    private final MessageElementFactory messageElementFactory;

    /**
     * id unique  de la règle
     */
    public static final int ID = 225;

    /**
     * Message d'erreur de la règle
     */
    public static final String MESSAGE = "Vous avez déclaré une absence d'affiliation à un régime de base risque vieillesse"
    	+ " pour un fonctionnaire en cumul d'activité accessoire pour une \"Nature du contrat - S21.G00.40.007\" égale à \"01\","
    	+ " \"02\", \"03, \"07\", \"08\", \"09\", \"10\", \"20\",\"21\", \"29\",\"32\", \"50\", \"51\", \"53\", \"54\", \"60\", "
    	+ "\"70\", \"80\", \"81\", \"82\", \"89\", \"90\", 91\", \"92\" ou \"93\". Ceci n'est pas admis.";

    /**
     * Bloc le plus profond parent au champ d'utilisation
     */
    private final MessageElementDescription deepestAncestor;

    public RuleS21_G00_40_020_CCH_13 (StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.020");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;                              
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        // Failures of this rule are always BLOCKING.
        this.ruleCriticity = RuleCriticity.BLOCKING;
    }
    
    /**
     * Accesseur : {@link fr.brisalor.saturne.validator.engine.IRuleWithId#getUniqueId()}
     */
    @Override
    public int getUniqueId() {
        return ID;
    }

    /**
     * Accesseur
     * @return {@link #context}
     */
    public BlockDescription getContext() {
        return this.context;
    }

    /**
     * Accesseur
     * @return {@link #subject}
     */
    public FieldDescription getSubject() {
        return this.subject;
    }

    /**
     * Recherche du champ sujet dans le bloc passé en paramètre
     * @param context bloc dans lequel on cherche le champ sujet
     * @return champ sujet
     */
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) { 
		IMessageFieldAlphanum subject = null;

		// A null block yields an empty stream and a null result, with no getField call. A
		// non-alphanumeric field at index 18 is also dropped, giving null.
		Stream<IMessageBlock> sb0 = context == null ? Stream.empty() : Stream.of(context);
		// Must use the same index as the s21_G00_40_020 lookup in run, so the failure is attached
		// to the field that was checked.
		Stream<IMessageFieldAlphanum> s0 = sb0.map(block -> { return block.<IMessageFieldAlphanum>getField(18); })
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(f -> { return (IMessageFieldAlphanum) f; })
		.filter(Objects::nonNull);	

		subject = s0.findFirst().orElse(null);
		return subject;
	}

    /**
     * recherche la première ligne du bloc contexte dans le message
     * @return numéro de la première ligne du bloc contexte
     * @param context bloc dans lequel on cherche le champ sujet
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
	    return context.getFirstLine();
    }

    /**
     * Application de la règle
     * @return instance de {@link IRuleResult} portant le résultat d'exécution
     * @param context Bloc à tester
     */
    @Override
    public IRuleResult run(IMessageBlock context){
        IMessageBlock _rootBlock = context;
		
		Stream<IMessageBlock> rootBlockStream = _rootBlock == null ? Stream.empty() : Stream.of(_rootBlock);
		Stream<IMessageFieldAlphanum> fieldStream;
		
		// Reads the regime code under test. Keep index 18 in step with getSubject(IMessageBlock).
		fieldStream = rootBlockStream.map(it -> { return it.<IMessageFieldAlphanum>getField(18); })
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(it -> { return (IMessageFieldAlphanum) it; })
		.filter(Objects::nonNull);
	
		IMessageFieldAlphanum s21_G00_40_020 = fieldStream.findFirst().orElse(null);

		// Streams are single-use, so the second lookup needs a new one; traversing the first again
		// throws IllegalStateException.
		rootBlockStream = _rootBlock == null ? Stream.empty() : Stream.of(_rootBlock);
		fieldStream = rootBlockStream.map(it -> { return it.<IMessageFieldAlphanum>getField(6); })
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(it -> { return (IMessageFieldAlphanum) it; })
			.filter(Objects::nonNull);
		
		IMessageFieldAlphanum s21_G00_40_007 = fieldStream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Applies only when the regime code is present and equals "995"; otherwise the block
		// passes. The list is the one of CCH-12 plus "20", "21", "50" and "51". For example, 020 =
		// "995" with 007 = "50" fails, and with 007 = "04" it passes.
		result = BuiltinFunctions.isPresent(s21_G00_40_020) && Operators.eq(s21_G00_40_020, "995") ? !Operators.in(s21_G00_40_007, Arrays.asList("01", "02", "03", "07", "08", "09", "10", "20","21", "29","32", "50", "51", "53", "54", "60", "70", "80", "81", "82", "89", "90", "91", "92", "93")) : true;
        
		if (result) { ruleResult = IRule.SUCCESS; }
		else {
            // Without a subject field in the block, a field holding null is built from the subject
            // description and located at the block's first line, so the failure keeps a position.
            if (getSubject(context) == null) {
                IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                // Same text as MESSAGE, character for character; change the two together.
                ruleResult = new RuleFailure(this, subject, context, "Vous avez déclaré une absence d'affiliation à un régime de base risque vieillesse pour un fonctionnaire en cumul d'activité accessoire pour une \"Nature du contrat - S21.G00.40.007\" égale à \"01\", \"02\", \"03, \"07\", \"08\", \"09\", \"10\", \"20\",\"21\", \"29\",\"32\", \"50\", \"51\", \"53\", \"54\", \"60\", \"70\", \"80\", \"81\", \"82\", \"89\", \"90\", 91\", \"92\" ou \"93\". Ceci n'est pas admis.");
            }
            else {
                ruleResult = new RuleFailure(this, getSubject(context), context, "Vous avez déclaré une absence d'affiliation à un régime de base risque vieillesse pour un fonctionnaire en cumul d'activité accessoire pour une \"Nature du contrat - S21.G00.40.007\" égale à \"01\", \"02\", \"03, \"07\", \"08\", \"09\", \"10\", \"20\",\"21\", \"29\",\"32\", \"50\", \"51\", \"53\", \"54\", \"60\", \"70\", \"80\", \"81\", \"82\", \"89\", \"90\", 91\", \"92\" ou \"93\". Ceci n'est pas admis.");
            }
		}
		return ruleResult;
    
	}

    /**
     * Accesseur : {@link #ruleCriticity}
     */
    @Override
    public RuleCriticity getCriticity() {
        return ruleCriticity;
    }

    /**
     * Accesseur
     * @return code de la règle
     */
    @Override
    public String getCode() {
        // Field id plus check number, as in the class name.
        return "S21.G00.40.020/CCH-13";
    }

    /**
	 * Champs 'utilisés' dans la règle ; non supporté.
	 */	
	@Override
	public List<FieldDescription> getUsedData() {
		throw new UnsupportedOperationException("shouldn't be used");
	}

    /**
     * Accesseur : {@link #deepestAncestor}
     */
    @Override
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
