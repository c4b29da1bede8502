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
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal
 * déclaré (S20.G00.05.005). Ceci n'est pas admis.
 */
public class RuleS21_G00_62_001_SIG_13 implements IRuleWithId, StructureConstants {
  /**
  * Criticité de cette règle
  */
  private final RuleCriticity ruleCriticity;

    /**
   * Le bloc de vérification
   */
  private final BlockDescription context;
  
  /**
   * La donnée sujète à vérification
   */
  private final FieldDescription subject;

  /**
   * L'usine d'éléments de message
   */
  private final MessageElementFactory  messageElementFactory;
  
  /**
   * ID unique de la règle
   */
  public static final int ID = 421;
  
  /**
   * Message d'échec associé à la règle
   */
  public static final String MESSAGE = "La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.";

    /**
   * Ancêtre le plus profond utilisé par la règle
   */
  private final MessageElementDescription deepestAncestor;

  /**
   * La source du modèle
   */
  private final StandardAccessor modelAccessor;



  /**
   * Constructeur.
   * @param modelAccessor le fournisseur de description des donnees et blocs
   */
  public RuleS21_G00_62_001_SIG_13(final StandardAccessor modelAccessor){
        // On lit le descriptif du bloc de données local
      context = modelAccessor.getBlockDescription("S21.G00.62");

      // On lit le descriptif de la donnée vérifiée
      subject = modelAccessor.getFieldDescription("S21.G00.62.001");

      // On prépare la factory des éléments de message
      this.messageElementFactory = new MessageElementFactory(modelAccessor);
      
      // Conserve l'accès aux métadonnées du modèle
      this.modelAccessor  = modelAccessor;

      // Ancêtre le plus profond
      this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
      
            // Failures of this rule are reported as non-blocking.
            ruleCriticity = RuleCriticity.NOT_BLOCKING;
   }


  public int getUniqueId() {
    return ID;
  }


  public BlockDescription getContext() {
    return this.context;
  }


  public FieldDescription getSubject() {
    return this.subject;
  }

  /**
   * Returns null when the block is null, has no field at index 0, or that field is not a date. run
   * uses this to decide whether the failure can point at the real field or needs a placeholder.
   */
  private IMessageFieldDate getSubject(final IMessageBlock context) {
        IMessageFieldDate result = null;
      {
        Stream<IMessageFieldDate> stream = null;
        {
            Stream<IMessageBlock> stream2 = context == null ? Stream.empty() : Stream.of(context);
            stream = stream2.map(e -> e.getField(0))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast);
            stream = stream.filter(Objects::nonNull);
        }

        // The stream holds at most one element, so findFirst only turns it into a value or null.
        result = stream.findFirst().orElse(null);
        }
        return result;
  }

  /**
   * Dereferences the block without a null check.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }


  
  
  @Override
  @SuppressWarnings("unchecked")
  public IRuleResult run (final IMessageBlock context) {
    final IMessageBlock root = context;
     final IMessageFieldDate s21_G00_62_001;
      {
        Stream<IMessageFieldDate> stream = null;
        {
            Stream<IMessageBlock> stream2 = context == null ? Stream.empty() : Stream.of(context);
            stream = stream2.map(e -> e.getField(0))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast);
            stream = stream.filter(Objects::nonNull);
        }

        s21_G00_62_001 = stream.findFirst().orElse(null);
      }
     final IMessageFieldDate s20_G00_05_005;
      {
        Stream<IMessageFieldDate> stream = null;
        {
            Stream<IMessageBlock> stream2 = context == null ? Stream.empty() : Stream.of(context);
            // Remontée S21.G00.40 -> S21.G00.30 -> S21.G00.11 -> S21.G00.06 -> S20.G00.05
            stream2 = stream2.map(e -> e.getParent())
            .filter(Objects::nonNull);
            // Each hop drops the element when a parent is missing. A block nested fewer than five
            // levels down therefore leaves s20_G00_05_005 null.
            stream2 = stream2.map(e -> e.getParent())
            .filter(Objects::nonNull);
            stream2 = stream2.map(e -> e.getParent())
            .filter(Objects::nonNull);
            stream2 = stream2.map(e -> e.getParent())
            .filter(Objects::nonNull);
            stream2 = stream2.map(e -> e.getParent())
            .filter(Objects::nonNull);
            // Field indexes are zero-based, so index 4 is S20.G00.05.005, just as index 0 is
            // S21.G00.62.001.
            stream = stream2.map(e -> e.getField(4))
            .filter(IMessageFieldDate.class::isInstance)
            .map(IMessageFieldDate.class::cast);
            stream = stream.filter(Objects::nonNull);
        }

        s20_G00_05_005 = stream.findFirst().orElse(null);
      }
    /**
     * Résultat de la vérif proprement dite.
     * Ne doit être instancié qu'une fois dans toute la méthode
     */
    IRuleResult ruleResult = null; 
  
    /**
     * Variable de validation de la règle elle-même
     */
    Boolean result = false;

    // The rule fails only when both dates are present and non-empty and the declared date falls
    // after the last calendar day of the month of S20.G00.05.005. A missing or empty date on
    // either side counts as a pass. For a main-month date on the 10th of a 30-day month, the bound
    // is the 30th of that month: a declared date on the 30th passes, and one on the 1st of the
    // next month fails.
    result = BuiltinFunctions.isPresent(s21_G00_62_001) && BuiltinFunctions.isPresent(s20_G00_05_005) ?  (ExternalFunctions.notEmptyDate(s21_G00_62_001 == null ? null : s21_G00_62_001) && ExternalFunctions.notEmptyDate(s20_G00_05_005 == null ? null : s20_G00_05_005) ? Operators.le((IMessageField<?>)s21_G00_62_001 , BuiltinFunctions.lastDayOfMonth(s20_G00_05_005 == null ? null : s20_G00_05_005)) : true): true;
    





    if (result) {
      ruleResult = IRule.SUCCESS;
    }
    
    else if (getSubject(context) == null){
      
      // Without a usable subject field, a placeholder with a null value is built at the block's
      // first line, so the failure still carries a location.
      IMessageField<?> subject = (IMessageField<?>) 
      
      messageElementFactory
      .createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
      
        ruleResult = 
      new RuleFailure(this, subject, (IMessageBlock)context, MESSAGE);
    } 
    else{
      
        ruleResult = 
      new RuleFailure(this, (IMessageField<?>)getSubject(context), (IMessageBlock)context, MESSAGE);
    } 
    return ruleResult;
}

  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  /**
   * Retourne le code de la règle
   * @return le code de la règle
   */
  @Override
  public String getCode() {
    return "S21.G00.62.001/SIG-13";
  }

  public List<FieldDescription> getUsedData() {
      throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }


}
