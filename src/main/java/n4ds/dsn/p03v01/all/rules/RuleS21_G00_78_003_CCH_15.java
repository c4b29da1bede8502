/*
 * Checks that the end date of an S21.G00.78 block is no later than the last day of the month given
 * in S20.G00.05.005, a field read five parent levels above the block. run reads both dates through
 * streams of zero or one element, so a missing block, parent or field gives null rather than an
 * exception. If a date is absent the rule passes. Otherwise the comparison yields either
 * IRule.SUCCESS or a RuleFailure that carries MESSAGE and points at the end-date field. The
 * descriptors looked up once in the constructor are what the engine reads through the getters.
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
import java.util.stream.Stream;

import n4ds.dsn.p03v01.common.ExternalFunctions;

/**
 * <p>Rule Implementation</p>
 * <p>Messages:</p>
 * <pre>
 * NOT_BLOCKING: null
 * BLOCKING    : La date renseignée n'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n'est pas admis.
 * </pre>
 * <p>Context :</p>
 * <pre>
 * ------
 * S21.G00.78
 * --&gt; S21.G00.78.003 [Date de fin de période rattachement]
 * S20.G00.05
 *   ...
 *   --&gt; S20.G00.05.005
 * ------
 * </pre>
 */
@SuppressWarnings("all")
public class RuleS21_G00_78_003_CCH_15 implements IRuleWithId, StructureConstants {
  /**
   * Set to BLOCKING in the constructor, so a failure of this rule is reported as blocking.
   */
  private final RuleCriticity ruleCriticity;
  
  private final BlockDescription context;
  
  private final FieldDescription subject;
  
  private final MessageElementFactory messageElementFactory;
  
  /**
   * Returned by getUniqueId; the neighbouring rule CCH-16 uses 490.
   */
  public final static int ID = 489;
  
  public final static String MESSAGE = "La date renseignée n\'est pas inférieure ou égale au dernier jour civil du mois principal déclaré (S20.G00.05.005). Ceci n\'est pas admis.";
  
  private final MessageElementDescription deepestAncestor;
  
  private final StandardAccessor modelAccessor;
  
  /**
   * needed data (not both contextual and deepest ancestor) : S20.G00.05.005<br />
   */
  public RuleS21_G00_78_003_CCH_15(final StandardAccessor modelAccessor) {
    // The block each run call receives; run reads its subject field, S21.G00.78.003 from the next
    // line, as getField(2).
    this.context = modelAccessor.<BlockDescription>getBlockDescription("S21.G00.78");
    this.subject = modelAccessor.<FieldDescription>getFieldDescription("S21.G00.78.003");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    // Descriptor of the block that holds the month date, the highest element this rule reads from
    // its context.
    this.deepestAncestor = modelAccessor.<MessageElementDescription>getFieldDescription("S20.G00.05");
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
   * Returns the block's field at index 2 if it is a date field. Returns null if the block is null,
   * or if that field is missing or of another type. run uses it to choose where a failure points.
   */
  private IMessageFieldDate getSubject(final IMessageBlock context) {
    IMessageBlock block = context;
    IMessageFieldDate endDate = null;
    Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
    Stream<IMessageFieldDate> endDateStream = blockStream.map(b -> b.getField(2)).<IMessageFieldDate>filter(IMessageFieldDate.class::isInstance).<IMessageFieldDate>map(IMessageFieldDate.class::cast).<IMessageFieldDate>filter(Objects::nonNull);
    endDate = endDateStream.findFirst().orElse(null);
    return endDate;
  }
  
  /**
   * Gives the line for a failure that has no end-date field; context must not be null here.
   */
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }
  
  public IRuleResult run(final IMessageBlock context) {
    // Setup init variables
    IMessageBlock block = context;
    IMessageBlock root = block;
    // Wrapping the block in a stream of zero or one element means a null block leaves the stream
    // empty, so the lookup ends as null instead of throwing.
    Stream<IMessageBlock> blockStream = block == null ? Stream.empty() : Stream.of(block);
    Stream<IMessageFieldDate> endDateStream = blockStream.map(b -> b.getField(2)).<IMessageFieldDate>filter(IMessageFieldDate.class::isInstance).<IMessageFieldDate>map(IMessageFieldDate.class::cast).<IMessageFieldDate>filter(Objects::nonNull);
    IMessageFieldDate endDate = endDateStream.findFirst().orElse(null);
    Stream<IMessageBlock> blockStream1 = block == null ? Stream.empty() : Stream.of(block);
    // Five getParent hops climb from the S21.G00.78 block to the block holding S20.G00.05.005. A
    // null parent at any level empties the stream, so monthDate becomes null and the rule passes.
    Stream<IMessageBlock> ancestorStream1 = blockStream1.<IMessageBlock>map(b -> b.getParent()).<IMessageBlock>filter(Objects::nonNull);
    Stream<IMessageBlock> ancestorStream2 = ancestorStream1.<IMessageBlock>map(b -> b.getParent()).<IMessageBlock>filter(Objects::nonNull);
    Stream<IMessageBlock> ancestorStream3 = ancestorStream2.<IMessageBlock>map(b -> b.getParent()).<IMessageBlock>filter(Objects::nonNull);
    Stream<IMessageBlock> ancestorStream4 = ancestorStream3.<IMessageBlock>map(b -> b.getParent()).<IMessageBlock>filter(Objects::nonNull);
    Stream<IMessageBlock> ancestorStream5 = ancestorStream4.<IMessageBlock>map(b -> b.getParent()).<IMessageBlock>filter(Objects::nonNull);
    // Index 4 is the fifth field of that ancestor, S20.G00.05.005, kept only if it is a date
    // field.
    Stream<IMessageFieldDate> monthDateStream = ancestorStream5.map(b -> b.getField(4)).<IMessageFieldDate>filter(IMessageFieldDate.class::isInstance).<IMessageFieldDate>map(IMessageFieldDate.class::cast).<IMessageFieldDate>filter(Objects::nonNull);
    IMessageFieldDate monthDate = monthDateStream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // Both dates must be present and pass ExternalFunctions.notEmptyDate before they are compared;
    // in every other case the result is true. Take a month date in February of a non-leap year,
    // where lastDayOfMonth gives the 28th: an end date on the 28th passes under le, and one on the
    // 1st of March fails.
    result = (BuiltinFunctions.isPresent(endDate) && BuiltinFunctions.isPresent(monthDate)) ? (ExternalFunctions.notEmptyDate((endDate == null ? null : endDate)) && ExternalFunctions.notEmptyDate((monthDate == null ? null : monthDate))) ? Operators.le(endDate, BuiltinFunctions.lastDayOfMonth((monthDate == null ? null : monthDate))) : true : true;
    if (result) {
      ruleResult = IRule.SUCCESS; 
    } else if (getSubject(context) == null) {
      // With no date field to point at, a field with no value is built for the S21.G00.78.003
      // descriptor, placed at the block's first line, so the failure still has a location.
      IMessageField<?> subject = messageElementFactory.<IMessageField<?>>createMessageField(getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE); 
    } else {
      // getSubject(context) repeats the lookup already done for endDate and returns the same
      // field.
      ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE); 
    }
    return ruleResult;
  }
  
  /**
   * Returns the level set in the constructor.
   */
  @SuppressWarnings("unused")
  @Override
  public RuleCriticity getCriticity() {
    return this.ruleCriticity;
  }
  
  @SuppressWarnings("unused")
  @Override
  public String getCode() {
    return "S21.G00.78.003/CCH-15";
  }
  
  /**
   * Callers must not ask this rule for its used data, because this method always throws.
   */
  @SuppressWarnings("unused")
  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }
  
  /**
   * Returns the S20.G00.05 descriptor looked up in the constructor.
   */
  @Override
  public MessageElementDescription getDeepestAncestor() {
    return this.deepestAncestor;
  }
}
