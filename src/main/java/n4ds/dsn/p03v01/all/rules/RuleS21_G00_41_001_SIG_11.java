/*
 * Reports an S21.G00.41 block whose date S21.G00.41.001 lies after the date
 * BuiltinFunctions.lastDayOfMonth computes from S20.G00.05.005. That reference field is fetched by
 * walking five parent links up from the block. run extracts both dates, decides the outcome with
 * one boolean expression and wraps it as IRule.SUCCESS or a RuleFailure with MESSAGE. The
 * getSubject(context) overload re-reads the date only to attach it to a failure, and falls back to
 * a factory-built field located at the block's first line. Failures from this rule are marked
 * NOT_BLOCKING.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * The constructor fixes every description, and run reads nothing but its argument, so one instance
 * can be reused across blocks.
 */
public class RuleS21_G00_41_001_SIG_11 implements IRuleWithId, StructureConstants {
    
    /**
     * NOT_BLOCKING, assigned in the constructor and returned by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    
    
    /**
     * Block type S21.G00.41 the rule is attached to, exposed through getContext.
     */
    private final BlockDescription context;
    
    /**
     * Field S21.G00.41.001; only its full qualified id is used, to name the placeholder in a
     * failure with no subject field.
     */
    private final FieldDescription subject;

    
    /**
     * Created from the accessor and used when a failure needs a placeholder field.
     */
    private final MessageElementFactory messageElementFactory;
    
    
    /**
     * Value returned by getUniqueId.
     */
    public static final int ID = 296;
    
    /**
     * Message carried by every failure this rule returns.
     */
    public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";
    
    /**
     * Description fetched under the id S20.G00.05, the block the parent walk in run ends on.
     */
    private final MessageElementDescription deepestAncestor;
    
    private final StandardAccessor modelAccessor;
    
    
    /**
     * Every description is fetched here from the accessor, which must therefore define S21.G00.41,
     * S21.G00.41.001 and S20.G00.05.
     */
    public RuleS21_G00_41_001_SIG_11(final StandardAccessor modelAccessor) {
        super();
        // création des modèles
        
        this.context = modelAccessor.getBlockDescription("S21.G00.41");
        
        this.subject = modelAccessor.getFieldDescription("S21.G00.41.001");
        
        
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // on calcule le terminal ancestor :
        deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        
        ruleCriticity = RuleCriticity.NOT_BLOCKING;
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
    private IMessageFieldDate getSubject(final IMessageBlock context) {
        // récupération des objets messages nécessaires
        
        IMessageBlock _root = context;
        // Null is returned when the block is null, position 0 is empty or the field there is not a
        // date.
        IMessageFieldDate _s21_G00_41_001 = null;
        // Le premier élément
        {
            // recherche dans le fils 0
            final Stream<IMessageBlock> s_s21_G00_41_001_0 = (_root == null) ? Stream.empty() : Stream.of(_root);
            // Reads the field at position 0; the isInstance filter drops anything that is not an
            // IMessageFieldDate before the cast, so the cast cannot fail.
            final Stream<IMessageFieldDate> s_s21_G00_41_001_1 = s_s21_G00_41_001_0
                .map(b -> b.getField(0))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull );
            
            
            Stream<IMessageFieldDate> s_s21_G00_41_001_2 = s_s21_G00_41_001_1;
            final Optional<IMessageFieldDate> s_s21_G00_41_001_3 = s_s21_G00_41_001_2.findFirst();
            _s21_G00_41_001 = s_s21_G00_41_001_3.orElse(null);
        }
        return _s21_G00_41_001;
    }
    
    
    
    /**
     * Line used for the placeholder field's localizer; it calls getFirstLine on the block, which
     * therefore must exist.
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
        // Read the same way as in getSubject(context), so both calls agree on whether the subject
        // exists.
        IMessageFieldDate _s21_G00_41_001 = null;
        // Le premier élément
        {
            // recherche dans le fils 0
            final Stream<IMessageBlock> s_s21_G00_41_001_0 = (_s21_G00_41 == null) ? Stream.empty() : Stream.of(_s21_G00_41);
            final Stream<IMessageFieldDate> s_s21_G00_41_001_1 = s_s21_G00_41_001_0
                .map(b -> b.getField(0))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull );
            
            
            Stream<IMessageFieldDate> s_s21_G00_41_001_2 = s_s21_G00_41_001_1;
            final Optional<IMessageFieldDate> s_s21_G00_41_001_3 = s_s21_G00_41_001_2.findFirst();
            _s21_G00_41_001 = s_s21_G00_41_001_3.orElse(null);
        }
        // récupération des objets messages nécessaires
        // remontée des blocs parents jusqu'au bloc S20.G00.05
        final Stream<IMessageBlock> s_s21_G00_41 = (_s21_G00_41 == null) ? Stream.empty() : Stream.of(_s21_G00_41);
        final Stream<IMessageBlock> s_s21_G00_40 = s_s21_G00_41.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> s_s21_G00_30 = s_s21_G00_40.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> s_s21_G00_11 = s_s21_G00_30.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> s_s21_G00_06 = s_s21_G00_11.map(b -> b.getParent()).filter(Objects::nonNull);
        // After five parent steps the stream holds the S20.G00.05 block, or nothing if any level
        // has no parent.
        final Stream<IMessageBlock> s_s20_G00_05 = s_s21_G00_06.map(b -> b.getParent()).filter(Objects::nonNull);
        // Null whenever the parent walk came up empty or position 4 of the reached block is not a
        // date.
        IMessageFieldDate _s20_G00_05_005 = null;
        // Le premier élément
        {
            // recherche dans le fils 4
            final Stream<IMessageFieldDate> s_s20_G00_05_005_1 = s_s20_G00_05
                .map(b -> b.getField(4))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull );
            
            
            Stream<IMessageFieldDate> s_s20_G00_05_005_2 = s_s20_G00_05_005_1;
            // Only this call actually pulls the block through the parent maps; the streams above
            // cannot be reused afterwards.
            final Optional<IMessageFieldDate> s_s20_G00_05_005_3 = s_s20_G00_05_005_2.findFirst();
            _s20_G00_05_005 = s_s20_G00_05_005_3.orElse(null);
        }
        // exécution de la règle
        IRuleResult _ruleResult;
        // évaluation booléenne de la règle
        Boolean _result = false;
        {
            // If either date fails isPresent, or either fails ExternalFunctions.notEmptyDate, the
            // expression is true and the block passes. Otherwise the outcome is Operators.le of
            // the subject against lastDayOfMonth of S20.G00.05.005. Traced: a present subject date
            // with the reference date unfilled gives true, so a failure can only come from an
            // actual comparison.
            _result = (BuiltinFunctions.isPresent(_s21_G00_41_001) && BuiltinFunctions.isPresent(_s20_G00_05_005) ? (ExternalFunctions.notEmptyDate((_s21_G00_41_001 == null) ? null : _s21_G00_41_001) && ExternalFunctions.notEmptyDate((_s20_G00_05_005 == null) ? null : _s20_G00_05_005) ? Operators.le((IMessageField) _s21_G00_41_001, BuiltinFunctions.lastDayOfMonth((_s20_G00_05_005 == null) ? null : _s20_G00_05_005)) : true) : true);
        }
        if (_result)
            _ruleResult = IRule.SUCCESS;
        else if(getSubject(context) == null) {
            final IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            _ruleResult = new RuleFailure(this,subject ,context, MESSAGE);
        } else
            _ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        // retour du résultat
        return _ruleResult;
    }
    
    /**
     * Returns the level set in the constructor, NOT_BLOCKING.
     */
    public RuleCriticity  getCriticity() {
        return ruleCriticity;
    }
    
    @Override
    public String getCode() {
        // Identifier pairing the checked field S21.G00.41.001 with the rule label.
        return "S21.G00.41.001/SIG-11";
    }
    
    /**
    * This method shouldn't be used.
    */
    public List<FieldDescription> getUsedData() {
        // Throws UnsupportedOperationException on every call; the fields this rule reads are not
        // available through it.
        throw new UnsupportedOperationException("shouldn't be used");
    }        
    
    
    /**
     * The S20.G00.05 description assigned in the constructor.
     */
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
