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
 * Vous avez déclaré la valeur « 996 - absence d’affiliation pour un expatrié » pour un individu qui n'est pas expatrié (Travailleur au sens du code
 * de la Sécurité Sociale - S21.G00.40.024). Ceci n'est pas admis.
 */
public class RuleS21_G00_40_020_CCH_14 implements IRuleWithId, StructureConstants {
    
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
    public static final int ID = 226;

    /**
     * Message d'erreur de la règle
     */
    public static final String MESSAGE = "Vous avez déclaré la valeur « 996 - absence d’affiliation pour un expatrié » pour un "
    	+ "individu qui n'est pas expatrié (Travailleur au sens du code de la Sécurité Sociale - S21.G00.40.024). Ceci n'est pas admis."; 

    /**
     * Bloc le plus profond parent au champ d'utilisation
     */
    private final MessageElementDescription deepestAncestor;

    public RuleS21_G00_40_020_CCH_14 (StandardAccessor modelAccessor) {
        this.context = modelAccessor.getBlockDescription("S21.G00.40");
		this.subject = modelAccessor.getFieldDescription("S21.G00.40.020");
		this.messageElementFactory = new MessageElementFactory(modelAccessor);
		this.modelAccessor = modelAccessor;                              
        this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
        // All failures of this rule carry BLOCKING criticity.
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

		// A null block gives an empty stream and a null return, without calling getField. A field
		// at index 18 that is not alphanumeric is filtered out as well.
		Stream<IMessageBlock> sb0 = context == null ? Stream.empty() : Stream.of(context);
		// Index 18 has to match the s21_G00_40_020 lookup in run, so the failure names the field
		// that was tested.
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
		
		fieldStream = rootBlockStream.map(it -> { return it.<IMessageFieldAlphanum>getField(18); })
		.filter(IMessageFieldAlphanum.class::isInstance)
		.map(it -> { return (IMessageFieldAlphanum) it; })
		.filter(Objects::nonNull);
	
		IMessageFieldAlphanum s21_G00_40_020 = fieldStream.findFirst().orElse(null);

		rootBlockStream = _rootBlock == null ? Stream.empty() : Stream.of(_rootBlock);
		// A new stream is needed because the first was consumed by findFirst. Index 22 supplies
		// the worker category tested below.
		fieldStream = rootBlockStream.map(it -> { return it.<IMessageFieldAlphanum>getField(22); })
			.filter(IMessageFieldAlphanum.class::isInstance)
			.map(it -> { return (IMessageFieldAlphanum) it; })
			.filter(Objects::nonNull);
		
		IMessageFieldAlphanum s21_G00_40_024 = fieldStream.findFirst().orElse(null);
		IRuleResult ruleResult = null;
		Boolean result = false;
		// Only a present regime code equal to "996" is checked, and it fails when 024 is "01",
		// "03" or "99"; every other case passes. For example, 020 = "996" with 024 = "03" fails,
		// and with 024 = "02" it passes.
		result = BuiltinFunctions.isPresent(s21_G00_40_020) && Operators.eq(s21_G00_40_020, "996") ? !Operators.in(s21_G00_40_024, Arrays.asList("01", "03", "99")) : true;
        
		if (result) { ruleResult = IRule.SUCCESS; }
		else {
            // If the block has no subject field, a null-valued field built from the subject
            // description is placed at the block's first line, so the failure still has a
            // location.
            if (getSubject(context) == null) {
                IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
                // Identical to MESSAGE; keep both texts in step.
                ruleResult = new RuleFailure(this, subject, context, "Vous avez déclaré la valeur « 996 - absence d’affiliation pour un expatrié » pour un individu qui n'est pas expatrié (Travailleur au sens du code de la Sécurité Sociale - S21.G00.40.024). Ceci n'est pas admis.");
            }
            else {
                ruleResult = new RuleFailure(this, getSubject(context), context, "Vous avez déclaré la valeur « 996 - absence d’affiliation pour un expatrié » pour un individu qui n'est pas expatrié (Travailleur au sens du code de la Sécurité Sociale - S21.G00.40.024). Ceci n'est pas admis.");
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
        // Combines the subject field id and the check number, matching the class name.
        return "S21.G00.40.020/CCH-14";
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
