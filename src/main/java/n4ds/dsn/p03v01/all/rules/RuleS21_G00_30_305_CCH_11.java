/*
 * Enforces that an S21.G00.30 block carries no S21.G00.30.305 value. run reads field 31 of the
 * block as an IMessageFieldNum and returns IRule.SUCCESS when BuiltinFunctions.isAbsent reports it
 * absent. Otherwise it returns a RuleFailure carrying MESSAGE, attached either to the numeric
 * field found or to a placeholder field placed at the block's first line. The constructor resolves
 * the descriptions once from the StandardAccessor, and the other methods just return them with the
 * ID, code and BLOCKING criticity.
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
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

@SuppressWarnings("unused")
public class RuleS21_G00_30_305_CCH_11
  implements IRuleWithId, StructureConstants {

  /**
   * Set to BLOCKING by the constructor and returned unchanged by getCriticity.
   */
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 160;

  public static final String MESSAGE = "Rubrique interdite";

  /**
   * Resolved via getFieldDescription with the block identifier S21.G00.30; read only by
   * getDeepestAncestor.
   */
  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public  RuleS21_G00_30_305_CCH_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S21.G00.30");
    this.subject = modelAccessor.getFieldDescription("S21.G00.30.305");
    // Used only in run, to build the placeholder field when the lookup finds nothing.
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    deepestAncestor = modelAccessor.getFieldDescription("S21.G00.30");
    ruleCriticity = RuleCriticity.BLOCKING;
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

  @SuppressWarnings("PMD")
  private IMessageFieldNum getSubject(final IMessageBlock context) {
    IMessageFieldNum s21_G00_30_305 = null;
    
    Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
    
    Stream<IMessageFieldNum> s21_G00_30_305Stream = blockStream.map(b -> b.getField(31)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    
    s21_G00_30_305 = s21_G00_30_305Stream.findFirst().orElse(null);
    
    return s21_G00_30_305;
  }

  @SuppressWarnings("PMD")
  private int getSubjectBestLineNumber(final IMessageBlock context) {
    return context.getFirstLine();
  }

  public IRuleResult run(final IMessageBlock context) {
    
    Stream<IMessageBlock> blockStream = context == null ? Stream.empty() : Stream.of(context);
    
    Stream<IMessageFieldNum> s21_G00_30_305Stream = blockStream.map(b -> b.getField(31)).filter(IMessageFieldNum.class::isInstance).map(IMessageFieldNum.class::cast).filter(Objects::nonNull);
    
    IMessageFieldNum s21_G00_30_305 = s21_G00_30_305Stream.findFirst().orElse(null);
    
    IRuleResult ruleResult = null;
    
    Boolean result = false;
    // Only absence passes; every other outcome below is a RuleFailure.
    result = BuiltinFunctions.isAbsent(s21_G00_30_305);
    if ( result ) {
      ruleResult = IRule.SUCCESS;
    }
      else if( (getSubject(context) == null)) {
      IMessageField<?> subject = (IMessageField<?>) messageElementFactory.createMessageField(this.getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    }
      else {
      ruleResult = new RuleFailure(this, getSubject(context), context, MESSAGE);
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  public String getCode() {
    return "S21.G00.30.305/CCH-11";
  }

  @Override
  public List<FieldDescription> getUsedData() {
    // Always throws UnsupportedOperationException; this rule supplies no list of used data.
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
