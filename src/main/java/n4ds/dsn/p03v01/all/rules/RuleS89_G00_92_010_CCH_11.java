/*
 * Checks one S89.G00.92 block: when the numeric fields at indexes 12, 9 and 6 (held in
 * s89_G00_92_013, s89_G00_92_010 and s89_G00_92_007) are all present, the amount at index 9 must
 * lie within 1 of index 12 times index 6 divided by 100. run reads the three fields from the block
 * it is given, evaluates that tolerance test and returns IRule.SUCCESS or a blocking RuleFailure.
 * The failure is attached to the index 9 field, or to a placeholder field at the block's first
 * line when that field is missing. The constructor resolves the block and field descriptions once
 * from the accessor.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_92_010_CCH_11 implements IRuleWithId, StructureConstants  {

  // Attributes
  private final RuleCriticity ruleCriticity;
  private final BlockDescription context;
  private final FieldDescription subject;
  private final MessageElementFactory messageElementFactory;

  // Constants
  public static final int ID = 672;
  /**
   * Sent unchanged with every failure this rule reports.
   */
  public static final String MESSAGE = "Vous avez déclaré un montant de prélèvement à la source qui n'est pas égal au montant présent dans la rubrique Montant soumis au PAS - S89.G00.92.013 », multiplié par le taux du prélèvement à la source en pourcentage présent dans la rubrique « Taux de prélèvement à la source - S89.G00.92.007 » avec une tolérance de plus ou moins 1 euro. Ceci n'est pas admis.";

  private final MessageElementDescription deepestAncestor;
  private final StandardAccessor modelAccessor;

  /**
   * The descriptions are looked up by their dotted codes once, and the criticity is fixed to
   * BLOCKING for every instance.
   */
  public RuleS89_G00_92_010_CCH_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S89.G00.92");
    this.subject = modelAccessor.getFieldDescription("S89.G00.92.010");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;

    this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.92");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }



  public int getUniqueId() {
    return ID;
  }

  public BlockDescription getContext() {
    return context;
  }

  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * Returns the index 9 field only when it is an IMessageFieldNum; a null block, a missing field
   * or a non-numeric field all give null, and run uses that null to decide whether to build a
   * placeholder.
   */
  private IMessageFieldNum getSubject(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageFieldNum s89_G00_92_010 = null;
    Stream<IMessageBlock> ctxtStream;
    ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s89_G00_92_010Stream = ctxtStream
      .map(b -> b.getField(9))
      .filter(IMessageFieldNum.class::isInstance)
      .map(IMessageFieldNum.class::cast)
      .filter(Objects::nonNull);
  
    s89_G00_92_010 = s89_G00_92_010Stream.findFirst().orElse(null);
  
    return s89_G00_92_010;
  }

  /**
   * context must not be null here; run calls this only after a failed check, and a failure needs
   * fields read from a non-null block.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
  
    Stream<IMessageBlock> ctxtStream;
    // A null block becomes an empty stream, so every field lookup below yields null instead of
    // throwing.
    ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s89_G00_92_013Stream = ctxtStream
      .map(b -> b.getField(12))
      .filter(IMessageFieldNum.class::isInstance)
      .map(IMessageFieldNum.class::cast)
      .filter(Objects::nonNull);
  
    // findFirst on a stream of at most one block gives that block's numeric field or null.
    IMessageFieldNum s89_G00_92_013 = s89_G00_92_013Stream.findFirst().orElse(null);
  
    ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s89_G00_92_010Stream = ctxtStream
      .map(b -> b.getField(9))
      .filter(IMessageFieldNum.class::isInstance)
      .map(IMessageFieldNum.class::cast)
      .filter(Objects::nonNull);
  
    IMessageFieldNum s89_G00_92_010 = s89_G00_92_010Stream.findFirst().orElse(null);
  
    ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldNum> s89_G00_92_007Stream = ctxtStream
      .map(b -> b.getField(6))
      .filter(IMessageFieldNum.class::isInstance)
      .map(IMessageFieldNum.class::cast)
      .filter(Objects::nonNull);
  
    IMessageFieldNum s89_G00_92_007 = s89_G00_92_007Stream.findFirst().orElse(null);
  
    IRuleResult ruleResult = null;
    Boolean result = false;
    // If any of the three fields is missing the check passes. Otherwise it passes when 010 + 1 >=
    // 013 * 007 / 100 and 010 - 1 <= 013 * 007 / 100, which means 010 lies within 1 of the
    // product, bounds included. Example: 013 = 2000 and 007 = 5.5 give 110, so 010 = 110.80
    // passes, while 010 = 111.20 fails because 111.20 - 1 = 110.20 exceeds 110.
    result = BuiltinFunctions.isPresent(s89_G00_92_013) && BuiltinFunctions.isPresent(s89_G00_92_010) && BuiltinFunctions.isPresent(s89_G00_92_007) ?(Operators.ge(s89_G00_92_010.add(BigDecimal.valueOf(1)), s89_G00_92_013.multiply(s89_G00_92_007).divide(BigDecimal.valueOf(100))) && Operators.le(s89_G00_92_010.subtract(BigDecimal.valueOf(1)), s89_G00_92_013.multiply(s89_G00_92_007).divide(BigDecimal.valueOf(100)))) : true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else {
      // When the subject field is missing, a field with a null value is created from the subject's
      // full id. It is located at the block's first line so the failure still points at a
      // position.
      if (getSubject(context) == null) {
        IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(
          getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
        ruleResult = new RuleFailure(this, subject, context, MESSAGE);
      } else {
        ruleResult = new RuleFailure(this, getSubject(context),
          context, MESSAGE);
      }
    }
    return ruleResult;
  }


  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S89.G00.92.010/CCH-11";
  }

  /**
   * Always throws UnsupportedOperationException, so callers must not rely on this list.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

}
