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
import java.util.stream.Stream;

/**
 * Type de contrôle: CRE
 *
 * Criticité: BLOQUANTE
 */
public class RuleS20_G00_08_001_CRE_11 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 42;

  public static final String MESSAGE = "La valeur renseignée n'est pas présente dans la table « ODRT - Identifiant Organisme de Protection Sociale - Déclaration absence de rattachement ». Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   *  Constructeur
   *
   * @param modelAccessor permettant d'accéder à la description de DSN
   */
  public RuleS20_G00_08_001_CRE_11(StandardAccessor modelAccessor) {
    // The rule is evaluated from an S20.G00.08 block and reports on its field S20.G00.08.001.
    this.context = modelAccessor.getBlockDescription("S20.G00.08");
    this.subject = modelAccessor.getFieldDescription("S20.G00.08.001");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.08");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  /**
   *  @inheritDoc
   */
  @Override
  public int getUniqueId() {
    return ID;
  }

  /**
   *  @inheritDoc
   */
  @Override
  public BlockDescription getContext() {
    return this.context;
  }

  /**
   *  @inheritDoc
   */
  @Override
  public FieldDescription getSubject() {
    return this.subject;
  }

  /**
   *  Trouve le premier champ "subject" à travers le contexte par défaut.
   * @param context ; le contexte source (ou racine)
   * @return le champ subject trouvé
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldAlphanum s20_G00_08_001 = null;
    Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    // Field position 0 of the block is S20.G00.08.001. The result is null when the field is absent
    // or not alphanumeric.
    Stream<IMessageFieldAlphanum> s20_G00_08_001Stream = ctxtStream.map((b)->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s20_G00_08_001 = s20_G00_08_001Stream.findFirst().orElse(null);
    return s20_G00_08_001;
  }

  /**
   *  Trouve le premier numéro de ligne "best" pour le champ "subject" à travers le contexte par défaut.
   * @param context ; le contexte source (ou racine)
   * @return l'index de ligne trouvé
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    // Reads the first line directly, so context must not be null here.
    return context.getFirstLine();
  }

  /**
   * Exécution de la règle, avec le contexte donné.
   *
   * @param context ; contexte à partir duquel exécuter la règle
   * @return le résultat d'exécution de la règle
   */
  @Override
  public IRuleResult run(IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    Stream<IMessageBlock> ctxtStream = ((ctxt == null) ? Stream.empty() : Stream.of(ctxt));
    Stream<IMessageFieldAlphanum> s20_G00_08_001Stream = ctxtStream.map((b)->b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s20_G00_08_001 = s20_G00_08_001Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // An absent field passes, since only the value is checked here and not its presence. A present
    // value must be found in the external reference named by this csv URI.
    result = BuiltinFunctions.isPresent(s20_G00_08_001) ? BuiltinFunctions.isInExternalRef(modelAccessor, "csv://NEODESP27-ODRT-P27V01#1", (s20_G00_08_001 == null) ? null : s20_G00_08_001) : true;
    if (result) {
    		ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
    	 final IMessageField<?> subject = messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
    	 ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    } else {
    	 // The failure is attached to the actual field so it is reported at that field's position.
    	 ruleResult = new RuleFailure(this, (IMessageField) getSubject(context), context, MESSAGE);
    }
    return ruleResult;
  }

  /**
   *  @inheritDoc
   */
  @Override
  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S20.G00.08.001/CRE-11";
  }

  /**
   *  @inheritDoc
   */
  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws; this rule does not list the data it uses.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  /**
   * Return the deepest ancestor element of a rule. For example a block rule will return its leaveBlock, a field rule will return the Field itself.
   *
   * @return the deepest ancestor element
   */
  @Override
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }

}
