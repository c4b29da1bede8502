/*
 * Enforces a blocking check: when a block's alphanumeric code field holds one of 24 listed values,
 * no child block in slot 3 may carry the alphanumeric field at index 15. Both run and getSubject
 * walk the children in order and take the first one that has that field. getSubjectBestLineNumber
 * supplies a line for failures when no such field exists. The constructor resolves the
 * descriptions once, and the remaining methods expose them to the engine with a fixed id, code and
 * BLOCKING criticity.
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
import java.util.stream.Stream;

public class RuleS21_G00_62_021_CCH_11 implements IRuleWithId, StructureConstants {

  private final fr.brisalor.saturne.RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Numeric identifier returned by getUniqueId; getCode returns a separate textual code.
   */
  public static final int ID = 441;

  /**
   * Lists the same 24 codes as the membership test in run, so any change to one must be mirrored
   * in the other.
   */
  public static final String MESSAGE = "Vous avez déclaré la nature de contrat « 01 - Contrat de travail à durée indéterminée de droit privé », « 07 - Contrat à durée indéterminée intermittent », « 08 - Contrat à durée indéterminée intérimaire », « 09 - Contrat de travail à durée indéterminée de droit public », « 10 - Contrat de travail à durée déterminée de droit public », « 20 - [FP] Détachement d’un agent d’une Fonction Publique donnant lieu à pension (ECP) », « 21 - [FP] Détachement d’un agent d’une Fonction Publique ne donnant pas lieu à pension (ENCP) », « 29 - Convention de stage (hors formation professionnelle) », « 32 - Contrat d’appui au projet d’entreprise », « 50 - Nomination dans la fonction publique (par arrêté, par décision,…) », « 51 - Contrat de mission d’un collaborateur occasionnel du service public (COSP) ou assimilé », « 52 - [FP] Cumul d’activité à titre accessoire », « 53 - Contrat d'emploi pénitentiaire », « 54 - Contrat d'emploi pénitentiaire en apprentissage », « 60 - Contrat d'engagement éducatif », « 70 - Contrat de soutien et d'aide par le travail », « 80 - Mandat social », « 81 - Mandat d'élu », « 82 - Contrat de travail à durée indéterminée de Chantier ou d'opération », « 89 - Volontariat de service civique », « 90 - Autre nature de contrat, convention, mandat (hors mandat social) », « 91 - Contrat d'engagement maritime à durée indéterminée », « 92 - Contrat d'engagement maritime à durée déterminée » ou « 93 - Ligne de service » avec la déclaration de la rubrique « Refus de la proposition d'un CDI suite à CDD ou contrat de mission - S21.G00.62.021 ». Ceci n'est pas permis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * All descriptions are looked up once here rather than on each run.
   */
  public RuleS21_G00_62_021_CCH_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.40");
    this.subject = modelAccessor.getFieldDescription("S21.G00.62.021");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S21.G00.40");
    this.ruleCriticity = fr.brisalor.saturne.RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return ID;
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
   * Flattens every child block in slot 3 and returns the first one's field 15. For example, with
   * children A lacking the field and B holding it, B's field is returned. It returns null when no
   * child holds it or the block is null.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    final IMessageBlock ctxt = context
;
    IMessageFieldAlphanum s21_G00_62_021 = null;
    Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    // getBlock(3) yields a collection, so flatMap visits every child in order instead of only the
    // first.
    Stream<IMessageBlock> s21_G00_62Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_62_021Stream = s21_G00_62Stream
            .map(b -> b.getField(15))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s21_G00_62_021 = s21_G00_62_021Stream.findFirst().orElse(null);
    return s21_G00_62_021;
  }

  /**
   * Precondition: context must be non-null, because getFirstLine is called on it before the stream
   * is built.
   */
  private int getSubjectBestLineNumber(IMessageBlock context) {
    final IMessageBlock ctxt = context
;
    int lineNumber = ctxt.getFirstLine();
    Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> s21_G00_62Stream = ctxtStream.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
    if (s21_G00_62Stream != null) {
      lineNumber =
              s21_G00_62Stream.map(b -> b.getFirstLine()).findFirst().orElse(lineNumber);
    }
    return lineNumber;
  }

  @Override
  public IRuleResult run(IMessageBlock context) {
    final IMessageBlock ctxt = context
;
    final IMessageBlock root = ctxt;
    Stream<IMessageBlock> ctxtStream = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    // Field 6 of the block itself is the code that is tested against the list.
    Stream<IMessageFieldAlphanum> s21_G00_40_007Stream = ctxtStream
            .map(b -> b.getField(6))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_40_007 = s21_G00_40_007Stream.findFirst().orElse(null);
    // A fresh stream is needed because the first one was consumed by findFirst.
    Stream<IMessageBlock> ctxtStream1 = (ctxt == null) ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> s21_G00_62Stream = ctxtStream1.map(b -> b.getBlock(3)).flatMap(Collection::stream).filter(Objects::nonNull);
    Stream<IMessageFieldAlphanum> s21_G00_62_021Stream = s21_G00_62Stream
            .map(b -> b.getField(15))
            .filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    IMessageFieldAlphanum s21_G00_62_021 = s21_G00_62_021Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // An absent code, or one outside the list, passes outright. For example, "01" passes only when
    // no child carries field 15, while "02" passes regardless.
    result = (
      BuiltinFunctions.isPresent(s21_G00_40_007) &&
      Operators.in(s21_G00_40_007, Arrays.asList("01","07","08","09","10","20","21","29","32","50","51","52","53","54","60","70","80","81","82","89","90","91","92","93")))
      ? BuiltinFunctions.isAbsent(s21_G00_62_021) : true;

    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) != null) {
      ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
    } else {
      // Otherwise a field with a null value is built under the subject id and placed by
      // getSubjectBestLineNumber.
      IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
      new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    }
    return ruleResult;
  }

  @Override
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S21.G00.62.021/CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Callers must not call this method; it throws on every call.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
          return deepestAncestor;
  }
}
