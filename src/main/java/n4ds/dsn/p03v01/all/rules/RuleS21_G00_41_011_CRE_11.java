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
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The constructor fixes the descriptions and keeps the accessor, which run needs for the external
 * reference lookup.
 */
public class RuleS21_G00_41_011_CRE_11 implements IRuleWithId, StructureConstants {
    
    /**
     * BLOCKING, set in the constructor and read by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    
    
    /**
     * Block type S21.G00.41, returned by getContext.
     */
    private final BlockDescription context;
    
    /**
     * Field S21.G00.41.011, whose full qualified id names the placeholder built when a failing
     * block has no such field.
     */
    private final FieldDescription subject;

    
    /**
     * Factory for the placeholder field, used only in the failure path.
     */
    private final MessageElementFactory messageElementFactory;
    
    
    /**
     * Returned by getUniqueId.
     */
    public static final int ID = 297;
    
    /**
     * Message placed on every failure this rule creates.
     */
    public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table de nomenclature IDCC des Conventions collectives nationales de la DGT. Ceci n'est pas admis.";
    
    /**
     * Here the description is fetched under S21.G00.41 itself, the same block the rule runs on.
     */
    private final MessageElementDescription deepestAncestor;
    
    /**
     * Unlike the other fields, this is read in run: it is the first argument of isInExternalRef.
     */
    private final StandardAccessor modelAccessor;
    
    
    /**
     * The accessor must define S21.G00.41 and S21.G00.41.011, and it also serves the external
     * reference lookups made later in run.
     */
    public RuleS21_G00_41_011_CRE_11(final StandardAccessor modelAccessor) {
        super();
        // création des modèles
        
        this.context = modelAccessor.getBlockDescription("S21.G00.41");
        
        this.subject = modelAccessor.getFieldDescription("S21.G00.41.011");
        
        
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // on calcule le terminal ancestor :
        deepestAncestor = modelAccessor.getFieldDescription("S21.G00.41");
        
        ruleCriticity = RuleCriticity.BLOCKING;
    }    
    
    public int getUniqueId() {
        return ID;
    }
    
    
    
    //***********************************************************************************************************
    // getContext
    //***********************************************************************************************************
    public BlockDescription getContext() {
        return context;
    }
    
    
    //***********************************************************************************************************
    // getSubject
    //***********************************************************************************************************
    public FieldDescription getSubject() {
        return subject;
    }
    
    
    //***********************************************************************************************************
    // récupère le sujet de la règle (le champ qui a été "contextualisé")
    // on cherche à n'avoir qu'un champ mais comme il peut y avoir ambiguité ...
    // * 0 champ -> return null;
    // * >= 1 champs -> recherche du premier
    private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        // récupération des objets messages nécessaires
        
        IMessageBlock _root = context;
        // Null unless position 9 of the block holds an IMessageFieldAlphanum.
        IMessageFieldAlphanum _s21_G00_41_011 = null;
        // Le premier élément
        {
            // recherche dans le fils 9
            final Stream<IMessageBlock> s_s21_G00_41_011_0 = (_root == null) ? Stream.empty() : Stream.of(_root);
            // Takes the field at position 9 and keeps it only if it is alphanumeric, so a field of
            // another type counts as absent.
            final Stream<IMessageFieldAlphanum> s_s21_G00_41_011_1 = s_s21_G00_41_011_0
                .map(b -> b.getField(9))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull );
            
            
            Stream<IMessageFieldAlphanum> s_s21_G00_41_011_2 = s_s21_G00_41_011_1;
            final Optional<IMessageFieldAlphanum> s_s21_G00_41_011_3 = s_s21_G00_41_011_2.findFirst();
            _s21_G00_41_011 = s_s21_G00_41_011_3.orElse(null);
        }
        return _s21_G00_41_011;
    }
    
    
    
    /**
     * Placeholder fields are located at the block's first line, so the block must be non-null
     * here.
     */
    private int getSubjectBestLineNumber(final IMessageBlock context) {
        return context.getFirstLine();
    }
    
    //***********************************************************************************************************
    // run
    //***********************************************************************************************************
    @Override
    public IRuleResult run(final IMessageBlock context) {
        // initialisation des "attributes"
        
        final IMessageBlock _root = context;
        // chargement de la ressource
        IMessageBlock _s21_G00_41 = context;
        // Extracted exactly as in getSubject(context), so run and the failure branch see the same
        // field.
        IMessageFieldAlphanum _s21_G00_41_011 = null;
        // Le premier élément
        {
            // recherche dans le fils 9
            final Stream<IMessageBlock> s_s21_G00_41_011_0 = (_s21_G00_41 == null) ? Stream.empty() : Stream.of(_s21_G00_41);
            final Stream<IMessageFieldAlphanum> s_s21_G00_41_011_1 = s_s21_G00_41_011_0
                .map(b -> b.getField(9))
                .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast)
                .filter(Objects::nonNull );
            
            
            Stream<IMessageFieldAlphanum> s_s21_G00_41_011_2 = s_s21_G00_41_011_1;
            final Optional<IMessageFieldAlphanum> s_s21_G00_41_011_3 = s_s21_G00_41_011_2.findFirst();
            _s21_G00_41_011 = s_s21_G00_41_011_3.orElse(null);
        }
        // exécution de la règle
        IRuleResult _ruleResult;
        // évaluation booléenne de la règle
        Boolean _result = false;
        {
            _result = (BuiltinFunctions.isPresent(_s21_G00_41_011) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-IDCC-P27V01#1", (_s21_G00_41_011 == null) ? null : _s21_G00_41_011) : true);
        }
        // Success first; on failure the report points at the field found by getSubject(context),
        // or at a placeholder built from the field description when none is found.
        if (_result)
            _ruleResult = IRule.SUCCESS;
        else if(getSubject(context) == null) {
            // The placeholder has the id of S21.G00.41.011, a null value and a SequentialLocalizer
            // at the block's first line.
            final IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            _ruleResult = new RuleFailure(this,subject ,context, MESSAGE);
        } else
            _ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        // retour du résultat
        return _ruleResult;
    }
    
    /**
     * Returns BLOCKING, as set in the constructor.
     */
    public RuleCriticity  getCriticity() {
        return ruleCriticity;
    }
    
    @Override
    public String getCode() {
        // Code combining the checked field id S21.G00.41.011 and the rule label.
        return "S21.G00.41.011/CRE-11";
    }
    
    /**
    * This method shouldn't be used.
    */
    public List<FieldDescription> getUsedData() {
        // Every call throws UnsupportedOperationException, so the data this rule reads cannot be
        // listed through this method.
        throw new UnsupportedOperationException("shouldn't be used");
    }        
    
    
    /**
     * Returns the S21.G00.41 description stored by the constructor.
     */
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
