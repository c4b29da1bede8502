/*
 * Checks that the contract-break reason in an S21.G00.62 block fits the contract data of its
 * parent block. `run` reads field index 1 of the block, and fields 6 and 7 of the parent block, as
 * alphanumeric fields. It then evaluates one conjunction of "if reason is X then parent value must
 * be in list Y" clauses. A true result returns the shared success constant. Otherwise it returns a
 * blocking failure tied to the reason field, or to a placeholder field when that field cannot be
 * read. The descriptions read in the constructor name the block, the checked field and the parent
 * block; `run` locates the actual values by index.
 */
package n4ds.dsn.p03v01.all.rules;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.api.model.access.StandardAccessor;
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * CCH-11 : Le contrat ne peut pas être rompu pour le motif déclaré.
 * La valeur de S21.G00.62.002 doit être compatible avec les valeurs des rubriques
 * S21.G00.40.007 et, pour certains motifs, S21.G00.40.008 du bloc parent.
 */
public class RuleS21_G00_62_002_CCH_11 implements IRuleWithId, StructureConstants {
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
  public static final int ID = 422;
  
  /**
   * Message d'échec associé à la règle
   */
  public static final String MESSAGE = "Le contrat ne peut pas être rompu pour le motif déclaré.";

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
  public RuleS21_G00_62_002_CCH_11(final StandardAccessor modelAccessor){
        // On lit le descriptif du bloc de données local
      context = modelAccessor.getBlockDescription("S21.G00.62");

      // On lit le descriptif de la donnée vérifiée
      subject = modelAccessor.getFieldDescription("S21.G00.62.002");

      // On prépare la factory des éléments de message
      this.messageElementFactory = new MessageElementFactory(modelAccessor);
      
      // Conserve l'accès aux métadonnées du modèle
      this.modelAccessor  = modelAccessor;

      // Ancêtre le plus profond
      this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
      
            // Fixed at construction and only exposed through getCriticity; a failure of this rule
            // is reported as blocking.
            ruleCriticity = RuleCriticity.BLOCKING;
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
   * Returns the block's field at index 1 if it is alphanumeric. It yields null when the block is
   * null, the field is absent, or the field has another type, because a null field fails the
   * isInstance filter.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
        IMessageFieldAlphanum result = null;
      {
        Stream<IMessageFieldAlphanum> stream = null;
        {
            // The zero-or-one element stream lets a null block fall through to null without a
            // separate branch.
            Stream<IMessageBlock> stream2 = context == null ? Stream.empty() : Stream.of(context);
            stream = stream2.map(e -> e.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast);
            stream = stream.filter(Objects::nonNull);
        }

        result = stream.findFirst().orElse(null);
        }
        return result;
  }

  /**
   * Gives the line where the block starts; it is used to place the placeholder field when the
   * checked field cannot be read, and it dereferences the block directly.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }


  
  
  @Override
  @SuppressWarnings("unchecked")
  public IRuleResult run (final IMessageBlock context) {
    final IMessageBlock root = context;
     // Same extraction as getSubject(IMessageBlock): field index 1 of the current block, which
     // getSubject() describes as S21.G00.62.002.
     final IMessageFieldAlphanum s21_G00_62_002;
      {
        Stream<IMessageFieldAlphanum> stream = null;
        {
            Stream<IMessageBlock> stream2 = context == null ? Stream.empty() : Stream.of(context);
            stream = stream2.map(e -> e.getField(1))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast);
            stream = stream.filter(Objects::nonNull);
        }

        s21_G00_62_002 = stream.findFirst().orElse(null);
      }
    // Field index 6 of the parent block; with the same zero-based offset that maps index 1 to
    // .002, this is S21.G00.40.007, the contract value compared in every clause below.
    final IMessageFieldAlphanum s21_G00_40_007;
        {
        Stream<IMessageFieldAlphanum> stream = null;
        {
            Stream<IMessageBlock> stream2 = context == null ? Stream.empty() : Stream.of(context);
            // One getParent step reaches the enclosing S21.G00.40 block, matching the deepest
            // ancestor declared in the constructor; a missing parent leaves the stream empty and
            // the value null.
            stream2 = stream2.map(e -> e.getParent())
            .filter(Objects::nonNull);
            stream = stream2.map(e -> e.getField(6))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast);
            stream = stream.filter(Objects::nonNull);
        }

        s21_G00_40_007 = stream.findFirst().orElse(null);
        }
    // Field index 7 of the parent block (S21.G00.40.007's neighbour, .008) is only consulted by
    // the clauses for reasons 081, 037, 036 and 084, which also constrain a second parent value.
    final IMessageFieldAlphanum s21_G00_40_008;
        {
        Stream<IMessageFieldAlphanum> stream = null;
        {
            Stream<IMessageBlock> stream2 = context == null ? Stream.empty() : Stream.of(context);
            stream2 = stream2.map(e -> e.getParent())
            .filter(Objects::nonNull);
            stream = stream2.map(e -> e.getField(7))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast);
            stream = stream.filter(Objects::nonNull);
        }

        s21_G00_40_008 = stream.findFirst().orElse(null);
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

    // Each clause is "condition ? check : true", so a reason that matches no listed value passes
    // every clause. For example, "500" gives true. A reason that matches one clause fails the
    // whole result as soon as its check fails. For instance, "031" with parent value "07" fails,
    // because only 02, 10, 53, 54, 60 and 92 are allowed. Inside the 081, 037 and 036/084 checks,
    // && binds tighter than ||, so the checks read as alternatives of paired tests. Thus "081"
    // with "02" and "81" passes through the second alternative, while "081" with "01" and "81"
    // fails.
    result = (Operators.in((IMessageField<?>)s21_G00_62_002 , java.util.Arrays.asList("115" , "117")) ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "09" , "91")) : true) && (Operators.eq((IMessageField<?>)s21_G00_62_002, "015") ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "07" , "08" , "09" , "82")) : true) && (Operators.in((IMessageField<?>)s21_G00_62_002 , java.util.Arrays.asList("011" , "012" , "058")) ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "07" , "08" , "09" , "82" , "91")) : true) && (Operators.in((IMessageField<?>)s21_G00_62_002 , java.util.Arrays.asList("020")) ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "07" , "08" , "09" , "10" , "50" , "53" , "54" , "82" , "91")) : true) && (Operators.eq((IMessageField<?>)s21_G00_62_002, "014") ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "07" , "08" , "09" , "50" , "53" , "54" , "91")) : true) && (Operators.in((IMessageField<?>)s21_G00_62_002 , java.util.Arrays.asList("025" , "113" , "114")) ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "07" , "08" , "09" , "91")) : true) && (Operators.eq((IMessageField<?>)s21_G00_62_002, "026") ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "09" , "91")) : true) && (Operators.eq((IMessageField<?>)s21_G00_62_002, "031") ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("02" , "10" , "53" , "54" , "60" , "92")) : true) && (Operators.eq((IMessageField<?>)s21_G00_62_002, "059") ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "03" , "07" , "08" , "09" , "50" , "53" , "54" , "82" , "91")) : true) && (Operators.eq((IMessageField<?>)s21_G00_62_002, "065") ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "02" , "08" , "09" , "10" , "82" , "91" , "92")) : true) && (Operators.eq((IMessageField<?>)s21_G00_62_002, "081") ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "03" , "08" , "91")) && Operators.in((IMessageField<?>)s21_G00_40_008 , java.util.Arrays.asList("64" , "65")) || Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("02" , "92")) && Operators.in((IMessageField<?>)s21_G00_40_008 , java.util.Arrays.asList("64" , "65" , "81")) || Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("53" , "54")) : true) && (Operators.eq((IMessageField<?>)s21_G00_62_002, "083") ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "02" , "03" , "09" , "10" , "91" , "92" , "53" , "54")) : true) && (Operators.eq((IMessageField<?>)s21_G00_62_002, "098") ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "02" , "09" , "10" , "91" , "92")) : true) && (Operators.in((IMessageField<?>)s21_G00_62_002 , java.util.Arrays.asList("086" , "111" , "112")) ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "07" , "08" , "09" , "82" , "91")) : true) && (Operators.in((IMessageField<?>)s21_G00_62_002 , java.util.Arrays.asList("089")) ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "07" , "08" , "09" , "53" , "54" , "82" , "91")) : true) && (Operators.in((IMessageField<?>)s21_G00_62_002 , java.util.Arrays.asList("038" , "087" , "088" , "110")) ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "07" , "08" , "09" , "50" , "82" , "91")) : true) && (Operators.in((IMessageField<?>)s21_G00_62_002 , java.util.Arrays.asList("039" , "043" , "091" , "092")) ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "07" , "08" , "09" , "50" , "53" , "54" , "82" , "91")) : true) && (Operators.eq((IMessageField<?>)s21_G00_62_002, "999") ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("20" , "21" , "29" , "32" , "50" , "51" , "52" , "70" , "80" , "81" , "89" , "90")) : true) && (Operators.in((IMessageField<?>)s21_G00_62_002 , java.util.Arrays.asList("034" , "035")) ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "02" , "03" , "07" , "08" , "09" , "10" , "50" , "53" , "54" , "82" , "91" , "92")) : true) && (Operators.eq((IMessageField<?>)s21_G00_62_002, "998") ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "02" , "03" , "07" , "08" , "09" , "10" , "91" , "92")) : true) && (Operators.in((IMessageField<?>)s21_G00_62_002 , java.util.Arrays.asList("095" , "096" , "097")) ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("02" , "03" , "10" , "92")) : true) && (Operators.in((IMessageField<?>)s21_G00_62_002 , java.util.Arrays.asList("033")) ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("02" , "03" , "10" , "92" , "53" , "54")) : true) && (Operators.in((IMessageField<?>)s21_G00_62_002 , java.util.Arrays.asList("037")) ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "91")) && Operators.in((IMessageField<?>)s21_G00_40_008 , java.util.Arrays.asList("61" , "64" , "65")) || Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("02" , "03" , "10" , "53" , "54" , "60" , "92")) || Operators.eq((IMessageField<?>)s21_G00_40_007, "08") && Operators.in((IMessageField<?>)s21_G00_40_008 , java.util.Arrays.asList("64" , "65")) : true) && (Operators.in((IMessageField<?>)s21_G00_62_002 , java.util.Arrays.asList("036" , "084")) ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("01" , "91")) && Operators.in((IMessageField<?>)s21_G00_40_008 , java.util.Arrays.asList("61" , "64" , "65")) || Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("02" , "03" , "10" , "53" , "54" , "60" , "92")) || Operators.eq((IMessageField<?>)s21_G00_40_007, "08") && Operators.in((IMessageField<?>)s21_G00_40_008 , java.util.Arrays.asList("64" , "65")) : true) && (Operators.in((IMessageField<?>)s21_G00_62_002 , java.util.Arrays.asList("118")) ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("32")) : true) && (Operators.in((IMessageField<?>)s21_G00_62_002 , java.util.Arrays.asList("119")) ? Operators.in((IMessageField<?>)s21_G00_40_007 , java.util.Arrays.asList("53" , "54")) : true);
    





    // Success uses the single shared IRule.SUCCESS instance rather than building a new result.
    if (result) {
      ruleResult = IRule.SUCCESS;
    }
    
    else if (getSubject(context) == null){
      
      // When the reason field cannot be read as alphanumeric, a field is created from the subject
      // description's qualified id with a null value. It is located at the block's first line, so
      // the failure still points to a position in the message.
      IMessageField<?> subject = (IMessageField<?>) 
      
      messageElementFactory
      .createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
      
        ruleResult = 
      new RuleFailure(this, subject, (IMessageBlock)context, MESSAGE);
    } 
    else{
      
        // The normal failure case attaches the message to the actual reason field and the block
        // being checked; getSubject re-runs the same extraction used at the start of run.
        ruleResult = 
      new RuleFailure(this, (IMessageField<?>)getSubject(context), (IMessageBlock)context, MESSAGE);
    } 
    return ruleResult;
}

  /**
   * Returns the blocking criticity set in the constructor.
   */
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  /**
   * Retourne le code de la règle
   * @return le code de la règle
   */
  @Override
  public String getCode() {
    // The code joins the checked field's identifier with the rule's short name, the same pair that
    // names the class.
    return "S21.G00.62.002/CCH-11";
  }

  /**
   * Always throws UnsupportedOperationException, so callers cannot use this method to learn which
   * fields the rule reads; run is the only place where they appear.
   */
  public List<FieldDescription> getUsedData() {
      throw new UnsupportedOperationException("shouldn't be used");
  }

  /**
   * Returns the S21.G00.40 description, which matches the one-level getParent walk in run.
   */
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }


}
