/*
 * Checks the month-and-year text in an S89.G00.93 block's first field against the date in field
 * index 4 of the block three parent levels up. run reads both values through null-tolerant
 * streams, so a missing block, parent or field only yields null. The rule fails only when the
 * subject is present, passes ExternalFunctions.isDateMMYYYY, the date is present and
 * ExternalFunctions.isDateMMAAAALaterOrEqual returns true. A failure is a blocking RuleFailure on
 * the subject field, or on a value-less field built at the block's first line when the block has
 * no subject.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldAlphanum;
import fr.brisalor.saturne.validator.message.api.IMessageFieldDate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

public class RuleS89_G00_93_001_CCH_12 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * The unique identifier of this rule
   */
  public static final int ID = 681;

  /**
   * The same text that run passes to every RuleFailure it builds.
   */
  public static final String MESSAGE = "Vous avez déclaré un « Mois de l’erreur - S89.G00.93.001 » postérieur au mois principal déclaré (S20.G00.05.005). Ceci n’est pas admis.";

  /**
   * Set to the S20.G00.05 description, the level that the three-step parent walk in run reaches.
   */
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS89_G00_93_001_CCH_12(final StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S89.G00.93");
    this.subject = modelAccessor.getFieldDescription("S89.G00.93.001");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S20.G00.05");
    // Every failure this rule returns is blocking; the criticity never changes after construction.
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
   * Returns the block's field at index 0 only when it is an IMessageFieldAlphanum. A null block, a
   * missing field or a field of another type all give null.
   */
  private IMessageFieldAlphanum getSubject(final IMessageBlock context) {
    // Valeur par defaut : null
    final IMessageBlock ctxt = context;
    IMessageFieldAlphanum s89_G00_93_001 = null;
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s89_G00_93_001Stream = ctxtStream.map(b -> b.getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
    s89_G00_93_001 = s89_G00_93_001Stream.findFirst().orElse(null);
    return s89_G00_93_001;
  }

  /**
   * The context must be non-null, since its first line is read directly. The result places a built
   * subject field where the block starts.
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
    // Wrapping the block in a zero-or-one stream lets a null context flow through as empty instead
    // of throwing. Field indexes are zero-based, so index 0 holds the .001 field.
    Stream<IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s89_G00_93_001Stream = ctxtStream.map(b -> b.<IMessageField<?>>getField(0)).filter(IMessageFieldAlphanum.class::isInstance).map(IMessageFieldAlphanum.class::cast).filter(Objects::nonNull);
     final IMessageFieldAlphanum s89_G00_93_001 = s89_G00_93_001Stream.findFirst().orElse(null);
    // A stream can be consumed only once, so a fresh one is built before the parent walk.
    ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageBlock> _s89_G00_92Stream = ctxtStream.map(b -> b.getParent()).filter(Objects::nonNull);
    Stream<IMessageBlock> _s89_G00_91Stream = _s89_G00_92Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    // Three getParent steps climb from the S89.G00.93 block to the block that holds the reference
    // date. A null at any level empties the stream and leaves the date null.
    Stream<IMessageBlock> _s20_G00_05Stream = _s89_G00_91Stream.map(b -> b.getParent()).filter(Objects::nonNull);
    // Index 4 is the fifth field, .005. A value that is not an IMessageFieldDate counts as absent.
    Stream<IMessageFieldDate> s20_G00_05_005Stream = _s20_G00_05Stream.map(b -> b.<IMessageField<?>>getField(4)).filter(IMessageFieldDate.class::isInstance).map(IMessageFieldDate.class::cast).filter(Objects::nonNull);
     final IMessageFieldDate s20_G00_05_005 = s20_G00_05_005Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // A missing value, or a subject that fails the MMYYYY check, makes the rule pass. Otherwise
    // the date is reduced with monthAndYear, and the rule passes only when
    // isDateMMAAAALaterOrEqual on the subject and that month-year is false.
    result =  (BuiltinFunctions.isPresent(s89_G00_93_001) && ExternalFunctions.isDateMMYYYY((s89_G00_93_001 == null ? null : s89_G00_93_001)) && BuiltinFunctions.isPresent(s20_G00_05_005)) ? !ExternalFunctions.isDateMMAAAALaterOrEqual((s89_G00_93_001 == null ? null : s89_G00_93_001), BuiltinFunctions.monthAndYear(BuiltinFunctions.<String>getValueOfMessageFieldDate(s20_G00_05_005))):true;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      final IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null,
            new SequentialLocalizer( getSubjectBestLineNumber(context)));

      ruleResult = new RuleFailure(this, subject, context, "Vous avez déclaré un « Mois de l’erreur - S89.G00.93.001 » postérieur au mois principal déclaré (S20.G00.05.005). Ceci n’est pas admis.");
    } else {
      ruleResult = new RuleFailure(this, getSubject(context), context, "Vous avez déclaré un « Mois de l’erreur - S89.G00.93.001 » postérieur au mois principal déclaré (S20.G00.05.005). Ceci n’est pas admis.");
    }
    return ruleResult;
  }

  @Override
  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S89.G00.93.001/CCH-12";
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
