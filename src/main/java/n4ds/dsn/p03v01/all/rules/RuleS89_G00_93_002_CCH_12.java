/*
 * Requires that an S89.G00.93 block whose field at index 1 equals "02" also carries the numeric
 * fields at indexes 4 and 10. run reads each field from the block through a fresh null-tolerant
 * stream. It then evaluates the condition and returns either IRule.SUCCESS or a blocking
 * RuleFailure with the MESSAGE text. The failure is reported on the index-1 field, or on a
 * value-less field placed at the block's first line when that field is missing. The "01" value of
 * the same field is checked by RuleS89_G00_93_002_CCH_11.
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

public class RuleS89_G00_93_002_CCH_12 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * The unique identifier of this rule
   */
  public static final int ID = 683;

  /**
   * The same text that run passes to both failure branches.
   */
  public static final String MESSAGE = "Vous n'avez pas déclaré les rubriques « Régularisation du taux de prélèvement à la source - S89.G00.93.005 » et « Montant soumis au prélèvement à la source déclaré le mois de l'erreur - S89.G00.93.013 » alors que vous avez renseigné  la rubrique « Type d’erreur – S89.G00.93.002 » avec la valeur « 02 - Rectification sur taux ». Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS89_G00_93_002_CCH_12(final StandardAccessor modelAccessor) {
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
    // Indexes are zero-based, so index 1 is .002, 4 is .005 and 10 is .013.
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s89_G00_93_002Stream = ctxtStream.map(b -> b.getField(1)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
     final IMessageFieldAlphanum s89_G00_93_002 = s89_G00_93_002Stream.findFirst().orElse(null);
    // A consumed stream cannot be reused, so each lookup rebuilds a stream over the same block.
    ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    // A field at that index that is not an IMessageFieldNum is filtered out and counts as absent.
    Stream<IMessageFieldNum> s89_G00_93_005Stream = ctxtStream.map(b -> b.getField(4)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
     final IMessageFieldNum s89_G00_93_005 = s89_G00_93_005Stream.findFirst().orElse(null);
    ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s89_G00_93_013Stream = ctxtStream.map(b -> b.getField(10)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
     final IMessageFieldNum s89_G00_93_013 = s89_G00_93_013Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // The requirement applies only when isPresent accepts index 1 and its value equals "02"; every
    // other case passes. Example: with "02", .005 present and .013 absent, the result is false and
    // the rule fails. With "01", this rule passes even if both fields are missing.
    result =  (BuiltinFunctions.isPresent(s89_G00_93_002) && Operators.eq(s89_G00_93_002,  "02")) ? BuiltinFunctions.isPresent(s89_G00_93_005) && BuiltinFunctions.isPresent(s89_G00_93_013):true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
            new SequentialLocalizer( getSubjectBestLineNumber(context)));

      ruleResult = new RuleFailure(this, subject, context, "Vous n'avez pas déclaré les rubriques « Régularisation du taux de prélèvement à la source - S89.G00.93.005 » et « Montant soumis au prélèvement à la source déclaré le mois de l'erreur - S89.G00.93.013 » alors que vous avez renseigné  la rubrique « Type d’erreur – S89.G00.93.002 » avec la valeur « 02 - Rectification sur taux ». Ceci n'est pas admis.");
    } else {
      // When the subject exists, the failure points at the actual index-1 field.
      ruleResult = new RuleFailure(this, getSubject(context), context, "Vous n'avez pas déclaré les rubriques « Régularisation du taux de prélèvement à la source - S89.G00.93.005 » et « Montant soumis au prélèvement à la source déclaré le mois de l'erreur - S89.G00.93.013 » alors que vous avez renseigné  la rubrique « Type d’erreur – S89.G00.93.002 » avec la valeur « 02 - Rectification sur taux ». Ceci n'est pas admis.");
    }
    return ruleResult;
  }

  @Override
  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S89.G00.93.002/CCH-12";
  }

  /**
   * Always throws, so callers must not ask this rule for its used data.
   */
  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  /**
   * Returns the block-level description set in the constructor, not the subject field.
   */
  @Override
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
