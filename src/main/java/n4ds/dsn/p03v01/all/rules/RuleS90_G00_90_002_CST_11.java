/*
 * Checks that S90.G00.90.002 (field index 1) equals the number of child blocks in group 3 of the
 * first block in the parent's first child group. run reads that block through the parent's
 * getChildren list. When the parent has no children, or the first group is empty, nothing is
 * counted and the rule passes. A missing field or a differing value returns a blocking RuleFailure
 * with MESSAGE2.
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
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS90_G00_90_002_CST_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 65;

  public static final String MESSAGE = "Error";

  private MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * Failure text returned for both a missing field and a count mismatch.
   */
  public static final String MESSAGE2 = "Votre envoi contient un nombre de déclaration (structure S20) différent du nombre déclaré. Ceci n'est pas admis.";

  public static final String[] USED_DATA = {"S90.G00.90.002"};

  public RuleS90_G00_90_002_CST_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S90.G00.90");
    this.subject = modelAccessor.getFieldDescription("S90.G00.90.002");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return 65;
  }

  @Override
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  @Override
  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }

  @Override
  public BlockDescription getContext() {
    return context;
  }

  @Override
  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  @Override
  public String getCode() {
    return "S90.G00.90.002/CST-11";
  }

  @Override
  public FieldDescription getSubject() {
    return subject;
  }

  private IMessageFieldNum getSubject(IMessageBlock context) {
    IMessageBlock root = context;
    IMessageFieldNum s90_G00_90_002 = null;
    
    		
    Stream<IMessageBlock> ctxtStream = (root == null ? Stream.empty() : Stream.of(root));

    
    Stream<IMessageFieldNum>s90_G00_90_002Stream = ctxtStream
    .map(
    	b -> 	b.getField(1)
    )
    .filter(IMessageFieldNum.class::isInstance)
    .map(IMessageFieldNum.class::cast)
    .filter(Objects::nonNull);
        
    
    s90_G00_90_002 = s90_G00_90_002Stream.findFirst().orElse(null);
        
    
    return s90_G00_90_002;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock block) {
    // The cast throws ClassCastException if a present field is not numeric; a missing field gives
    // null.
    IMessageFieldNum nbDsn = (IMessageFieldNum) block.getField(1);
    int nbDeclr = 0;

    // getChildren is read as a list of groups, each itself a List, so both the outer list and its
    // first group must be non-empty before get(0) and next() can run. The block must have a
    // parent, or getParent() fails here.
    if(!block.getParent().getChildren().isEmpty() && !((List<?>) block.getParent().getChildren().get(0)).isEmpty()) {
      // For example, if the first block of group 0 has three blocks in group 3, field .002 must
      // hold 3.
      nbDeclr = ((IMessageBlock) ((List<?>) block.getParent().getChildren().get(0)).iterator().next()).getBlock(3).size();

      if(nbDsn == null) {
        SequentialLocalizer fieldLocalizer = new SequentialLocalizer(block.getFirstLine());
        // With no field present, a field holding null is created at the block's first line so the
        // failure still has a location.
        IMessageField<?> triggerField = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, fieldLocalizer);
        return new RuleFailure(this, triggerField, block, MESSAGE2);
      }
      // neq compares the numeric field against the count as a BigDecimal.
      if(nbDsn.neq(BigDecimal.valueOf(nbDeclr))) {
        return new RuleFailure(this, nbDsn, block, MESSAGE2);
      }
      return IRule.SUCCESS;
    }
    // Reached when the parent has no children or its first group is empty; the count is then not
    // checked.
    return IRule.SUCCESS;
  }
}
