/*
 * Requires that an S89.G00.93 block whose field at index 1 equals "01" also carries the numeric
 * fields at indexes 2, 5 and 8. run reads each field from the same block through its own fresh
 * null-tolerant stream. It then evaluates the condition and returns either IRule.SUCCESS or a
 * blocking RuleFailure with the MESSAGE text. The failure is attached to the index-1 field, or to
 * a value-less field built at the block's first line when that field is absent.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_93_002_CCH_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * The unique identifier of this rule
   */
  public static final int ID = 682;

  /**
   * The same text that run passes to both failure branches.
   */
  public static final String MESSAGE = "Vous n'avez pas déclaré les  rubriques « Régularisation du montant net fiscal du revenu versé - S89.G00.93.003 », « Taux déclaré le mois de l’erreur – S89.G00.93.006 » et « Régularisation du montant soumis au PAS - S89.G00.93.009 » alors que vous avez renseigné  la rubrique « Type d’erreur – S89.G00.93.002 » avec la valeur « 01 - Rectification sur montant net fiscal du revenu versé ». Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS89_G00_93_002_CCH_11(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S89.G00.93");
    this.subject = modelAccessor.getFieldDescription("S89.G00.93.002");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    // Set to the S89.G00.93 description, the context block itself, since run reads no parent
    // blocks.
    this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.93");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return ID;
  }

  @Override
  public BlockDescription getContext() {
    return this.context;
  }

  @Override
  public FieldDescription getSubject() {
    return this.subject;
  }

  /**
   * Returns the block's field at index 1 only when it is an IMessageFieldAlphanum. A null block, a
   * missing field or a field of another type all give null.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    // Valeur par defaut : null
    final IMessageBlock ctxt = context;
    IMessageFieldAlphanum s89_G00_93_002 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s89_G00_93_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s89_G00_93_002 = s89_G00_93_002Stream.findFirst().orElse(null);
    return s89_G00_93_002;
  }

  /**
   * The context must be non-null, because its first line is read directly.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  /**
   * @param context the context block of this rule
   * @return the execution result of this rule
   */
  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    final IMessageBlock root = ctxt;
    // Indexes are zero-based, so each index is the field's last number minus one: 1 is .002, 2 is
    // .003, 5 is .006 and 8 is .009.
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s89_G00_93_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
     final IMessageFieldAlphanum s89_G00_93_002 = s89_G00_93_002Stream.findFirst().orElse(null);
    // A consumed stream cannot be reused, so each field lookup starts from a new stream over the
    // same block.
    ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    // A field at that index that is not an IMessageFieldNum is filtered out and counts as absent.
    Stream<IMessageFieldNum> s89_G00_93_003Stream = ctxtStream.map(b -> b.getField(2)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
     final IMessageFieldNum s89_G00_93_003 = s89_G00_93_003Stream.findFirst().orElse(null);
    ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s89_G00_93_006Stream = ctxtStream.map(b -> b.getField(5)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
     final IMessageFieldNum s89_G00_93_006 = s89_G00_93_006Stream.findFirst().orElse(null);
    ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s89_G00_93_009Stream = ctxtStream.map(b -> b.getField(8)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
     final IMessageFieldNum s89_G00_93_009 = s89_G00_93_009Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // The requirement applies only when isPresent accepts index 1 and its value equals "01"; every
    // other case passes. Example: with "01", .003 and .006 present and .009 absent, the result is
    // false and the rule fails. With "02", the rule passes whatever the other fields hold.
    result =  (BuiltinFunctions.isPresent(s89_G00_93_002) && Operators.eq(s89_G00_93_002,  "01")) ? BuiltinFunctions.isPresent(s89_G00_93_003) && BuiltinFunctions.isPresent(s89_G00_93_006) && BuiltinFunctions.isPresent(s89_G00_93_009):true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
            new SequentialLocalizer( getSubjectBestLineNumber(context)));

      ruleResult = new RuleFailure(this, subject, context, "Vous n'avez pas déclaré les  rubriques « Régularisation du montant net fiscal du revenu versé - S89.G00.93.003 », « Taux déclaré le mois de l’erreur – S89.G00.93.006 » et « Régularisation du montant soumis au PAS - S89.G00.93.009 » alors que vous avez renseigné  la rubrique « Type d’erreur – S89.G00.93.002 » avec la valeur « 01 - Rectification sur montant net fiscal du revenu versé ». Ceci n'est pas admis.");
    } else {
      // When the subject exists, the failure points at the actual index-1 field.
      ruleResult = new RuleFailure(this, getSubject(context), context, "Vous n'avez pas déclaré les  rubriques « Régularisation du montant net fiscal du revenu versé - S89.G00.93.003 », « Taux déclaré le mois de l’erreur – S89.G00.93.006 » et « Régularisation du montant soumis au PAS - S89.G00.93.009 » alors que vous avez renseigné  la rubrique « Type d’erreur – S89.G00.93.002 » avec la valeur « 01 - Rectification sur montant net fiscal du revenu versé ». Ceci n'est pas admis.");
    }
    return ruleResult;
  }

  @Override
  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S89.G00.93.002/CCH-11";
  }

  /**
   * Always throws, so callers must not ask this rule for its used data.
   */
  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
