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
 * Vous avez déclaré un code régime de base risque vieillesse "120 - retraite des agents des Collectivités locales (CNRACL)" pour une nature de contrat "01", 
 *	"02", "03", "07", "08", "09", "10", "29", "32", "53", "54", "60", "70", "80", "81", "82", "89", "90", "91", "92" ou "93". Ceci n'est pas admis.
 */
public class RuleS21_G00_40_020_CCH_12 implements IRuleWithId, StructureConstants {
    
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
    public static final int ID = 224;

    /**
     * Message d'erreur de la règle
     */
    public static final String MESSAGE = "Vous avez déclaré un code régime de base risque vieillesse \"120 - retraite des agents"
    	+ " des Collectivités locales (CNRACL)\" pour une nature de contrat \"01\", \"02\", \"03\", \"07\", \"08\", \"09\", "
    	+ "\"10\", \"29\", \"32\", \"53\", \"54\", \"60\", \"70\", \"80\", \"81\", \"82\", \"89\", \"90\", \"91\", "
    	+ "\"92\" ou \"93\". Ceci n'est pas admis.";

    /**
     * Bloc le plus profond parent au champ d'utilisation
     */
    private final MessageElementDescription deepestAncestor;

    /**
     * Resolves the block and field descriptions once per rule instance. The subject description is
     * used later to build a placeholder field when a failing block has no S21.G00.40.020 value.
     */
    public RuleS21_G00_40_020_CCH_12 (StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.020");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;                              
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        // Every failure of this rule is reported as BLOCKING; no other criticity is ever returned.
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

		// A null block gives an empty stream, so null is returned without calling getField. A
		// field that is not alphanumeric is filtered out and also yields null.
		Stream<IMessageBlock> sb0 = context == null ? Stream.empty() : Stream.of(context);
		// Index 18 must stay the same one run reads for s21_G00_40_020, so that the reported
		// subject is the very field that was tested.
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
	    // Requires a non-null block. The first line of the block locates the placeholder subject
	    // when the field itself is missing.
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
		
		// Reads the tested regime code. getSubject(IMessageBlock) uses the same index 18, so
		// change both together.
		fieldStream = rootBlockStream.map(it -> { return it.<IMessageFieldAlphanum>getField(18); })
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(it -> { return (IMessageFieldAlphanum) it; })
			.filter(Objects::nonNull);
	
		IMessageFieldAlphanum s21_G00_40_020 = fieldStream.findFirst().orElse(null);

		// A Stream can be traversed only once, so a fresh one is built for the second lookup.
		// Reusing the first would throw IllegalStateException.
		rootBlockStream = _rootBlock == null ? Stream.empty() : Stream.of(_rootBlock);
		fieldStream = rootBlockStream.map(it -> { return it.<IMessageFieldAlphanum>getField(6); })
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(it -> { return (IMessageFieldAlphanum) it; })
			.filter(Objects::nonNull);
		
		IMessageFieldAlphanum s21_G00_40_007 = fieldStream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Only a present regime code equal to "120" triggers the contract-nature check; any other
		// or absent code passes. For example, 020 = "120" with 007 = "08" fails, and with 007 =
		// "05" it passes. 020 = "200" passes whatever 007 holds.
		result = BuiltinFunctions.isPresent(s21_G00_40_020) && Operators.eq(s21_G00_40_020, "120") ? !Operators.in(s21_G00_40_007, Arrays.asList("01", "02", "03", "07", "08", "09", "10", "29", "32", "53", "54", "60", "70", "80", "81", "82", "89", "90", "91", "92", "93")) : true;
        
		if (result) { ruleResult = IRule.SUCCESS; }
		else {
            // When the block has no subject field, a field with a null value is created from the
            // subject description. It is placed at the block's first line so the failure still
            // points somewhere.
            if (getSubject(context) == null) {
                IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                // This text repeats MESSAGE word for word; edit both together.
                ruleResult = new RuleFailure(this, subject, context, "Vous avez déclaré un code régime de base risque vieillesse \"120 - retraite des agents des Collectivités locales (CNRACL)\" pour une nature de contrat \"01\", \"02\", \"03\", \"07\", \"08\", \"09\", \"10\", \"29\", \"32\", \"53\", \"54\", \"60\", \"70\", \"80\", \"81\", \"82\", \"89\", \"90\", \"91\", \"92\" ou \"93\". Ceci n'est pas admis.");
            }
            else {
                ruleResult = new RuleFailure(this, getSubject(context), context, "Vous avez déclaré un code régime de base risque vieillesse \"120 - retraite des agents des Collectivités locales (CNRACL)\" pour une nature de contrat \"01\", \"02\", \"03\", \"07\", \"08\", \"09\", \"10\", \"29\", \"32\", \"53\", \"54\", \"60\", \"70\", \"80\", \"81\", \"82\", \"89\", \"90\", \"91\", \"92\" ou \"93\". Ceci n'est pas admis.");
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
        // Joins the subject field id and the check number, matching the class name.
        return "S21.G00.40.020/CCH-12";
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
