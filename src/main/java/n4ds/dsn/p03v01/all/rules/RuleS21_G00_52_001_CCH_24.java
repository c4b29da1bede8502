/*
 * Checks one S21.G00.52 block of a DSN declaration. If the block's field at index 0 holds 007,
 * 008, 009 or 010, the rule climbs two parent levels and collects the S21.G00.40 child blocks
 * there. It then asks Operators.some for one whose field at index 8 equals the context's field at
 * index 4 and whose S21.G00.62 child carries an end-of-contract code from a fixed list. The
 * constructor resolves the model descriptions once, and run derives every value through fresh
 * streams before building the predicate from the private lookup helpers. A pass returns
 * IRule.SUCCESS; otherwise a blocking RuleFailure is returned for the subject field, or for a
 * placeholder field at the block's first line when that field is absent.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The rule engine identifies the rule by getUniqueId (ID) and getCode, and runs it through run
 * with one context block.
 */
@SuppressWarnings("all")
public class RuleS21_G00_52_001_CCH_24 implements IRuleWithId, StructureConstants {
  /**
   * Erreur bloquante
   */
  private final RuleCriticity ruleCriticity ;
  
  /**
   * Bloc définissant cette règle sur le modèle de messages DSN
   */
  private final BlockDescription context ;

  /**
   * Objet d'étude de cette règle sur le modèle de messages DSN
   */
  private final FieldDescription subject ;
  
  /**
   * Fabrique de messages de la règle.
   * On l'instancie dans le constructeur.
   */
  private final MessageElementFactory messageElementFactory ;
  
  /**
   * Identifiant de la règle
   */
  public static final int ID = 319 ;

  /**
   * Description de l'erreur
   */
  public static final String MESSAGE = "Vous avez déclaré une prime, gratification ou indemnité de type \"007 - Indemnité légale de licenciement\", \"008 - Indemnité légale supplémentaire de licenciement\", \"009 - Indemnité légale spéciale de licenciement\" ou \"010 - Indemnité légale spécifique de licenciement\" et un bloc \"Fin du contrat - S21.G00.62\" avec un motif de fin de contrat différent de \"011 - licenciement suite à liquidation judiciaire ou à redressement judiciaire\", \"012 - licenciement suite à fermeture définitive de l'établissement\", \"014 - licenciement pour motif économique\", \"015 - licenciement pour fin de chantier\", \"020 - licenciement pour autre motif\", \"025 - autre fin de contrat pour motif économique\", \"026 - rupture pour motif économique dans le cadre d'un contrat de sécurisation professionnelle CSP\", \"082 - résiliation judiciaire du contrat de travail\", \"086 - licenciement convention CATS\", \"087 - licenciement pour faute grave\", \"089 - licenciement pour force majeure\", \"091 - licenciement pour inaptitude physique d'origine non professionnelle\", \"092 - licenciement pour inaptitude physique d'origine professionnelle\", \"093 - licenciement suite à décision d'une autorité administrative\", \"098 - retrait d'enfant\", \"099 - Annulation\", \"111 - Rupture amiable dans le cadre d’un congé de mobilité\", \"112 - Rupture dans le cadre d’un accord de performance collective\", \"113 - licenciement pour motif spécifique\", \"114 - rupture d’un commun accord pour entrée en PAP\" ou \"115 - Licenciement au titre des articles 18 et 19 de la loi n° 2017-1339 du 15 septembre 2017\". Ceci n'est pas admis.";
  
  /**
   * Défini la hiérarchie la plus profonde à respecter pour le déclenchement de la règle
   */
  private final MessageElementDescription deepestAncestor ;
  
  /**
   * Structure de la déclaration NODS
   */
  private final StandardAccessor modelAccessor ;

  /**
   * Construction de la règle à partir de la description NODS modelAccessor.
   * @param modelAccessor Structure de la déclaration NODS
   */
  public RuleS21_G00_52_001_CCH_24(final StandardAccessor modelAccessor) {
    super();
    // The block description is kept so getContext can report which block kind this rule runs on.
    this.context = modelAccessor.getBlockDescription("S21.G00.52");
    // getSubject() returns this description; in run, its full qualified id names the placeholder
    // field built when the context block lacks its own field.
    this.subject = modelAccessor.getFieldDescription("S21.G00.52.001");
    // The factory is only needed in run's failure path, to synthesize a field when the context has
    // none at index 0.
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor ;
    // getDeepestAncestor exposes this description; the description is looked up with
    // getFieldDescription, not getBlockDescription.
    deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30") ;
    // The criticity is fixed here rather than passed in, so every instance reports BLOCKING
    // through getCriticity.
    ruleCriticity = RuleCriticity.BLOCKING;
  }
  
  @Override
  public int getUniqueId() {
    // Returns the constant rather than a per-instance value, so all instances share the identifier
    // 319.
    return RuleS21_G00_52_001_CCH_24.ID;
  }
  
  @Override
  public BlockDescription getContext() {
    return context;
  }
  @Override
  public FieldDescription getSubject() {
    return subject;
  }
  /**
   * Récupère le sujet de l'assertion pour le contexte transmis.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    // Applies the same index-0 extraction as the first step of run; run uses it only to choose
    // between the real field and a placeholder when building a failure.
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s21_G00_52_001 = null;
    // A null context gives an empty stream, so the method returns null instead of throwing.
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_52_001Stream =
    ctxtStream
    .map(b -> b.getField(0))
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);
    s21_G00_52_001 = s21_G00_52_001Stream.findFirst().orElse(null);
    return s21_G00_52_001;
  }
  
  /**
   * Récupère le numéro de ligne du sujet de l'assertion pour le contexte transmis.
   * Renvoie le numéro de la première ligne du bloc de contexte.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context){
    // The context must be non-null here; run calls this only to place a synthesized field at the
    // block's first line.
    return context.getFirstLine();
  }
  /**
   * Récupère la rubrique S21.G00.40.009 du bloc transmis, ou null si absente.
   */
  private IMessageFieldAlphanum s21_G00_40_009From(IMessageBlock ctxt) {
    IMessageFieldAlphanum s21_G00_40_009 = null;
    // The predicate in run calls this for each candidate block, which is why null yields an empty
    // stream and a null result.
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_40_009Stream =
    ctxtStream
    .map(b -> b.getField(8))
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);
    s21_G00_40_009 = s21_G00_40_009Stream.findFirst().orElse(null);
    return s21_G00_40_009;
  }
  /**
   * Récupère le premier bloc S21.G00.62 du bloc transmis, ou null si absent.
   */
  private IMessageBlock s21_G00_62From(IMessageBlock ctxt) {
    IMessageBlock s21_G00_62 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> s21_G00_62Stream =
    ctxtStream
    .map(b -> b.getBlock(2))
    .flatMap(Collection::stream)
    .filter(Objects::nonNull);
    s21_G00_62 = s21_G00_62Stream.findFirst().orElse(null);
    return s21_G00_62;
  }
  /**
   * Récupère la rubrique S21.G00.62.002 du premier bloc S21.G00.62 du bloc transmis, ou null si absente.
   */
  private IMessageFieldAlphanum s21_G00_62_002From(IMessageBlock ctxt) {
    IMessageFieldAlphanum s21_G00_62_002 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    // Re-walks the children instead of reusing s21_G00_62From, because a stream can be consumed
    // only once.
    Stream<IMessageBlock> _s21_G00_62Stream =
    ctxtStream
    .map(b -> b.getBlock(2))
    .flatMap(Collection::stream)
    .filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_62_002Stream =
    _s21_G00_62Stream
    .map(b -> b.getField(1))
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);
    s21_G00_62_002 = s21_G00_62_002Stream.findFirst().orElse(null);
    return s21_G00_62_002;
  }
  
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock ctxt = context; // Ici on crée une instance locale pour java !!! 
    IMessageBlock root = ctxt;
    // Each value below starts from a new Stream.of(ctxt), because a Java stream can be traversed
    // only once.
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_52_001Stream =
    ctxtStream
    .map(b -> b.getField(0))
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);
    // Held as the subject value; its code decides whether the S21.G00.40 check runs at all.
    IMessageFieldAlphanum s21_G00_52_001 = s21_G00_52_001Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream1 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_50Stream =
    ctxtStream1
    .map(b -> b.getParent())
    .filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream =
    _s21_G00_50Stream
    .map(b -> b.getParent())
    .filter(Objects::nonNull);
    Stream<IMessageBlock> s21_G00_40Stream =
    _s21_G00_30Stream == null ? Stream.empty() :
    _s21_G00_30Stream
    .map(b -> b.getBlock(2))
    .flatMap(Collection::stream)
    .filter(Objects::nonNull);
    // Collected into a list because Operators.some takes an Iterable, and the predicate
    // re-examines each candidate with the helper methods.
    Iterable<IMessageBlock> s21_G00_40 = s21_G00_40Stream.collect(Collectors.toList());
    
    Stream<IMessageBlock> ctxtStream2 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_50Stream1 =
    ctxtStream2
    .map(b -> b.getParent())
    .filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream1 =
    _s21_G00_50Stream1
    .map(b -> b.getParent())
    .filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_40Stream =
    _s21_G00_30Stream1 == null ? Stream.empty() :
    _s21_G00_30Stream1
    .map(b -> b.getBlock(2))
    .flatMap(Collection::stream)
    .filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_40_009Stream =
    _s21_G00_40Stream
    .map(b -> b.getField(8))
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_40_009 = s21_G00_40_009Stream.collect(Collectors.toList());
    
    
    Stream<IMessageBlock> ctxtStream3 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s21_G00_52_006Stream =
    ctxtStream3
    .map(b -> b.getField(4))
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_52_006 = s21_G00_52_006Stream.findFirst().orElse(null);
    Stream<IMessageBlock> ctxtStream4 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_50Stream2 =
    ctxtStream4
    .map(b -> b.getParent())
    .filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream2 =
    _s21_G00_50Stream2
    .map(b -> b.getParent())
    .filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_40Stream1 =
    _s21_G00_30Stream2 == null ? Stream.empty() :
    _s21_G00_30Stream2
    .map(b -> b.getBlock(2))
    .flatMap(Collection::stream)
    .filter(Objects::nonNull);
    Stream<IMessageBlock> s21_G00_62Stream =
    _s21_G00_40Stream1
    .map(b -> b.getBlock(2))
    .flatMap(Collection::stream)
    .filter(Objects::nonNull);
    Iterable<IMessageBlock> s21_G00_62 = s21_G00_62Stream.collect(Collectors.toList());
    
    Stream<IMessageBlock> ctxtStream5 = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s21_G00_50Stream3 =
    ctxtStream5
    .map(b -> b.getParent())
    .filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_30Stream3 =
    _s21_G00_50Stream3
    .map(b -> b.getParent())
    .filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_40Stream2 =
    _s21_G00_30Stream3 == null ? Stream.empty() :
    _s21_G00_30Stream3
    .map(b -> b.getBlock(2))
    .flatMap(Collection::stream)
    .filter(Objects::nonNull);
    Stream<IMessageBlock> _s21_G00_62Stream =
    _s21_G00_40Stream2
    .map(b -> b.getBlock(2))
    .flatMap(Collection::stream)
    .filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_62_002Stream =
    _s21_G00_62Stream
    .map(b -> b.getField(1))
    .filter(IMessageFieldAlphanum.class::isInstance)
    .map(IMessageFieldAlphanum.class::cast)
    .filter(Objects::nonNull);
    Iterable<IMessageFieldAlphanum> s21_G00_62_002 = s21_G00_62_002Stream.collect(Collectors.toList());
    
    IRuleResult ruleResult = null;
    Boolean result = false;
    // For example, a field 0 of "001" skips the check and passes, whereas "008" makes the outcome
    // depend on Operators.some over the S21.G00.40 list.
    result = Operators.in(s21_G00_52_001, Arrays.asList("007","008","009","010"))? 
    Operators.some(s21_G00_40, new Predicate<IMessageBlock>() {
      public boolean test(final IMessageBlock candidate) {
        // The && chain short-circuits, so the field 8 comparison must hold before the S21.G00.62
        // lookups run. For example, field 8 "A" against field 4 "A", with a first S21.G00.62 whose
        // code is "014", satisfies the candidate, while "059" does not.
        boolean result =
         	Operators.eq(s21_G00_40_009From(candidate), s21_G00_52_006) && 
        	BuiltinFunctions.isPresent(s21_G00_62From(candidate)) && 
        	Operators.in(s21_G00_62_002From(candidate), Arrays.asList("011","012","014","015","020","025","026","082","086","087","089","091","092","093","098","099","111","112","113","114","115"));
        return result;
      }
    }
    )
     : true ;
    
    // A true result from either branch of the conditional maps to the shared IRule.SUCCESS
    // instance.
    if( result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // A RuleFailure needs a field to point to, so when the context has no alphanumeric field at
      // index 0, one is synthesized.
      if(getSubject(context) == null) {
        // Calls getSubject() without arguments for the description, unlike getSubject(context);
        // the field gets a null value and is located at the context block's first line.
        IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context))); 
        // The literal repeats the wording of MESSAGE, and so does the other branch, so changes to
        // the text must be made in all three places.
        ruleResult = new RuleFailure(this, subject, context, "Vous avez déclaré une prime, gratification ou indemnité de type \"007 - Indemnité légale de licenciement\", \"008 - Indemnité légale supplémentaire de licenciement\", \"009 - Indemnité légale spéciale de licenciement\" ou \"010 - Indemnité légale spécifique de licenciement\" et un bloc \"Fin du contrat - S21.G00.62\" avec un motif de fin de contrat différent de \"011 - licenciement suite à liquidation judiciaire ou à redressement judiciaire\", \"012 - licenciement suite à fermeture définitive de l'établissement\", \"014 - licenciement pour motif économique\", \"015 - licenciement pour fin de chantier\", \"020 - licenciement pour autre motif\", \"025 - autre fin de contrat pour motif économique\", \"026 - rupture pour motif économique dans le cadre d'un contrat de sécurisation professionnelle CSP\", \"082 - résiliation judiciaire du contrat de travail\", \"086 - licenciement convention CATS\", \"087 - licenciement pour faute grave\", \"089 - licenciement pour force majeure\", \"091 - licenciement pour inaptitude physique d'origine non professionnelle\", \"092 - licenciement pour inaptitude physique d'origine professionnelle\", \"093 - licenciement suite à décision d'une autorité administrative\", \"098 - retrait d'enfant\", \"099 - Annulation\", \"111 - Rupture amiable dans le cadre d’un congé de mobilité\", \"112 - Rupture dans le cadre d’un accord de performance collective\", \"113 - licenciement pour motif spécifique\", \"114 - rupture d’un commun accord pour entrée en PAP\" ou \"115 - Licenciement au titre des articles 18 et 19 de la loi n° 2017-1339 du 15 septembre 2017\". Ceci n'est pas admis.");
        
      } else {
        // The cast is needed because getSubject(context) is typed as IMessageFieldAlphanum while
        // RuleFailure receives an IMessageField<?>.
        ruleResult = new RuleFailure(this, (IMessageField<?>)getSubject(context), context, "Vous avez déclaré une prime, gratification ou indemnité de type \"007 - Indemnité légale de licenciement\", \"008 - Indemnité légale supplémentaire de licenciement\", \"009 - Indemnité légale spéciale de licenciement\" ou \"010 - Indemnité légale spécifique de licenciement\" et un bloc \"Fin du contrat - S21.G00.62\" avec un motif de fin de contrat différent de \"011 - licenciement suite à liquidation judiciaire ou à redressement judiciaire\", \"012 - licenciement suite à fermeture définitive de l'établissement\", \"014 - licenciement pour motif économique\", \"015 - licenciement pour fin de chantier\", \"020 - licenciement pour autre motif\", \"025 - autre fin de contrat pour motif économique\", \"026 - rupture pour motif économique dans le cadre d'un contrat de sécurisation professionnelle CSP\", \"082 - résiliation judiciaire du contrat de travail\", \"086 - licenciement convention CATS\", \"087 - licenciement pour faute grave\", \"089 - licenciement pour force majeure\", \"091 - licenciement pour inaptitude physique d'origine non professionnelle\", \"092 - licenciement pour inaptitude physique d'origine professionnelle\", \"093 - licenciement suite à décision d'une autorité administrative\", \"098 - retrait d'enfant\", \"099 - Annulation\", \"111 - Rupture amiable dans le cadre d’un congé de mobilité\", \"112 - Rupture dans le cadre d’un accord de performance collective\", \"113 - licenciement pour motif spécifique\", \"114 - rupture d’un commun accord pour entrée en PAP\" ou \"115 - Licenciement au titre des articles 18 et 19 de la loi n° 2017-1339 du 15 septembre 2017\". Ceci n'est pas admis.");
        
      }
    }
    return ruleResult;
  }
  
  @Override
  public RuleCriticity getCriticity() {
    // Always BLOCKING, as set in the constructor.
    return ruleCriticity;
  }
  
  @Override
  public String getCode() {
    // The code combines the subject field id with the rule's tag and is separate from the numeric
    // ID.
    return "S21.G00.52.001/CCH-24";
  }
  
  @Override
  public List<FieldDescription> getUsedData() {
    // Every call throws, so nothing may depend on this method to list the fields the rule reads.
    throw new UnsupportedOperationException("shouldn't be used");
  }
  
  public MessageElementDescription getDeepestAncestor() {
    // Returns the description resolved in the constructor from "S21.G00.30"; unlike the getters
    // above, it carries no @Override.
    return deepestAncestor;
  }
}
