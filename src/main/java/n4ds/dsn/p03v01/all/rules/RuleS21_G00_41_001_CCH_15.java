/*
 * Checks one S21.G00.41 block: its date field S21.G00.41.001 must not be later than the value
 * BuiltinFunctions.lastDayOfMonth derives from S20.G00.05.005. That field is read from the
 * ancestor block five parent levels up. The engine hands the block to run, which reads the subject
 * date, climbs getParent five times to reach the reference block, evaluates the comparison and
 * returns either IRule.SUCCESS or a RuleFailure carrying MESSAGE. On failure the private
 * getSubject overload reads the subject again, so the failure can point at it, or at a field built
 * by the factory when the subject is absent.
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
 * Every description is resolved once in the constructor and no state is kept per message, so the
 * outcome of run depends only on the block it receives.
 */
public class RuleS21_G00_41_001_CCH_15 implements IRuleWithId, StructureConstants {
    
    /**
     * Set to BLOCKING in the constructor and handed out by getCriticity.
     */
    private final RuleCriticity ruleCriticity;
    
    
    /**
     * Description of S21.G00.41, the block type this rule is applied to; returned by getContext.
     */
    private final BlockDescription context;
    
    /**
     * Description of S21.G00.41.001; its full qualified id names the placeholder field built when
     * a failing block has no subject field.
     */
    private final FieldDescription subject;

    
    /**
     * Built from the accessor; only the failure branch of run uses it.
     */
    private final MessageElementFactory messageElementFactory;
    
    
    /**
     * Identifier handed out by getUniqueId.
     */
    public static final int ID = 294;
    
    /**
     * Text attached to every RuleFailure this rule produces.
     */
    public static final String MESSAGE = "La \"Date de la modification - S21.G00.41.001\" doit obligatoirement être inférieure ou égale au dernier jour du mois principal déclaré.";
    
    /**
     * Holds the description looked up for S20.G00.05, the ancestor whose field supplies the
     * reference date.
     */
    private final MessageElementDescription deepestAncestor;
    
    private final StandardAccessor modelAccessor;
    
    
    /**
     * The accessor's model must know the ids S21.G00.41, S21.G00.41.001 and S20.G00.05, since each
     * description is looked up here once and reused for every run.
     */
    public RuleS21_G00_41_001_CCH_15(final StandardAccessor modelAccessor) {
        super();
        // création des modèles
        
        this.context = modelAccessor.getBlockDescription("S21.G00.41");
        
        this.subject = modelAccessor.getFieldDescription("S21.G00.41.001");
        
        
        this.messageElementFactory = new MessageElementFactory(modelAccessor);
        this.modelAccessor = modelAccessor;
        // on calcule le terminal ancestor :
        deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
        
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
    private IMessageFieldDate getSubject(final IMessageBlock context) {
        // récupération des objets messages nécessaires
        
        IMessageBlock _root = context;
        // Stays null unless position 0 of the block holds a date field.
        IMessageFieldDate _s21_G00_41_001 = null;
        // Le premier élément
        {
            // recherche dans le fils 0
            final Stream<IMessageBlock> s_s21_G00_41_001_0 = (_root == null) ? Stream.empty() : Stream.of(_root);
            // At most one element flows here: the field at position 0, kept only if it is an
            // IMessageFieldDate, so a field of another type yields the same null as a missing one.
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
     * A failure with no subject field is located at the first line of the context block, so the
     * block must not be null when this is called.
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
        // Same extraction as getSubject(context): null when position 0 is missing or is not a
        // date.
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
        // Each step replaces the block by its parent and drops a null parent. Five steps lead from
        // S21.G00.41 through S21.G00.40, S21.G00.30, S21.G00.11 and S21.G00.06 to S20.G00.05, and
        // a break anywhere in that chain leaves the stream empty. The streams are lazy, so nothing
        // is walked until findFirst below consumes them.
        final Stream<IMessageBlock> s_s21_G00_40 = s_s21_G00_41.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> s_s21_G00_30 = s_s21_G00_40.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> s_s21_G00_11 = s_s21_G00_30.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> s_s21_G00_06 = s_s21_G00_11.map(b -> b.getParent()).filter(Objects::nonNull);
        final Stream<IMessageBlock> s_s20_G00_05 = s_s21_G00_06.map(b -> b.getParent()).filter(Objects::nonNull);
        // Remains null when the parent chain is broken or position 4 of the reached block is not a
        // date field.
        IMessageFieldDate _s20_G00_05_005 = null;
        // Le premier élément
        {
            // recherche dans le fils 4
            final Stream<IMessageFieldDate> s_s20_G00_05_005_1 = s_s20_G00_05
                .map(b -> b.getField(4))
                .filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast)
                .filter(Objects::nonNull );
            
            
            Stream<IMessageFieldDate> s_s20_G00_05_005_2 = s_s20_G00_05_005_1;
            // This terminal call runs the whole parent climb built above; the chain is single-use
            // and cannot be consumed again.
            final Optional<IMessageFieldDate> s_s20_G00_05_005_3 = s_s20_G00_05_005_2.findFirst();
            _s20_G00_05_005 = s_s20_G00_05_005_3.orElse(null);
        }
        // exécution de la règle
        IRuleResult _ruleResult;
        // évaluation booléenne de la règle
        Boolean _result = false;
        {
            // The comparison is made only when both dates pass isPresent and
            // ExternalFunctions.notEmptyDate: the subject must be less than or equal
            // (Operators.le) to lastDayOfMonth of the reference date. Every other case yields
            // true. For example, a filled subject date with no reachable S20.G00.05.005 passes, so
            // this rule never fails on a missing or empty date.
            _result = (BuiltinFunctions.isPresent(_s21_G00_41_001) && BuiltinFunctions.isPresent(_s20_G00_05_005) ? (ExternalFunctions.notEmptyDate((_s21_G00_41_001 == null) ? null : _s21_G00_41_001) && ExternalFunctions.notEmptyDate((_s20_G00_05_005 == null) ? null : _s20_G00_05_005) ? Operators.le((IMessageField) _s21_G00_41_001, BuiltinFunctions.lastDayOfMonth((_s20_G00_05_005 == null) ? null : _s20_G00_05_005)) : true) : true);
        }
        // The result is picked in this order: success, then a failure on a built placeholder when
        // the subject field is absent, otherwise a failure on the subject field itself.
        if (_result)
            _ruleResult = IRule.SUCCESS;
        else if(getSubject(context) == null) {
            // Builds a field with the subject's full qualified id and a null value, located by
            // SequentialLocalizer at the block's first line, so the failure still has a field to
            // report.
            final IMessageField subject = (IMessageField) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(),null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
            _ruleResult = new RuleFailure(this,subject ,context, MESSAGE);
        } else
            _ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
        // retour du résultat
        return _ruleResult;
    }
    
    public RuleCriticity  getCriticity() {
        return ruleCriticity;
    }
    
    @Override
    public String getCode() {
        // Code reported with results, made of the subject field id followed by the rule label.
        return "S21.G00.41.001/CCH-15";
    }
    
    /**
    * This method shouldn't be used.
    */
    public List<FieldDescription> getUsedData() {
        // Always throws UnsupportedOperationException, so no caller can obtain the list of fields
        // this rule reads from here.
        throw new UnsupportedOperationException("shouldn't be used");
    }        
    
    
    /**
     * Returns the S20.G00.05 description stored by the constructor.
     */
    public MessageElementDescription getDeepestAncestor() {
        return deepestAncestor;
    }
}
