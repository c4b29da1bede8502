/*
 * Checks that the declared count in S90.G00.90.001 (field index 0) equals the line number of
 * S90.G00.90.002 (field index 1) in the same block. run takes that line number from field 1's
 * localizer. If field 0 or its localizer cannot be reached, it passes. A differing or unobtainable
 * line number yields a blocking RuleFailure with MESSAGE2, pointed at field 0.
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

public class RuleS90_G00_90_001_CST_11 implements IRuleWithId, StructureConstants {
  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  public static final int ID = 32;

  public static final String MESSAGE = "Error";

  private MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  /**
   * Text used by every failure run returns.
   */
  public static final String MESSAGE2 = "Votre envoi contient un nombre de rubriques différents du nombre déclaré. Ceci n'est pas admis.";

  public static final String[] USED_DATA = {"S90.G00.90.001", "S90.G00.90.002"};

  public RuleS90_G00_90_001_CST_11(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S90.G00.90");
    this.subject = modelAccessor.getFieldDescription("S90.G00.90.001");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return 32;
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
    return "S90.G00.90.001/CST-11";
  }

  @Override
  public FieldDescription getSubject() {
    return subject;
  }

  private IMessageFieldNum getSubject(IMessageBlock context) {
    IMessageBlock root = context;
    IMessageFieldNum s90_G00_90_001 = null;
    
    		
    Stream<IMessageBlock> ctxtStream = (root == null ? Stream.empty() : Stream.of(root));

    
    Stream<IMessageFieldNum>s90_G00_90_001Stream = ctxtStream
    .map(
    	b -> 	b.getField(0)
    )
    .filter(IMessageFieldNum.class::isInstance)
    .map(IMessageFieldNum.class::cast)
    .filter(Objects::nonNull);
        
    
    s90_G00_90_001 = s90_G00_90_001Stream.findFirst().orElse(null);
        
    
    return s90_G00_90_001;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(IMessageBlock block) {
    // Both casts throw ClassCastException if a present field is not numeric; a missing field
    // simply gives null.
    IMessageFieldNum nbRub = (IMessageFieldNum) block.getField(0);
    IMessageFieldNum nbDsn = (IMessageFieldNum) block.getField(1);

    // -1 marks "no line number found"; it stays -1 when field 1 is missing, which forces the
    // failure further down.
    int rubriqueNbr = -1;

    if(nbDsn != null) {
      rubriqueNbr = nbDsn.getFieldLocalizer().getLineNumber();
    }

    // Skip the check when the first field or its localizer is missing
    try {
      // Any exception here, including a NullPointerException when field 0 or its localizer is
      // missing, ends the check with success.
      block.getField(0).getFieldLocalizer().getLineNumber();
    } catch(Exception e) {
      return IRule.SUCCESS;
    }

    if(nbRub == null) {
      SequentialLocalizer fieldLocalizer = new SequentialLocalizer(block.getFirstLine());
      IMessageField<?> triggerField = (IMessageField<?>) messageElementFactory.createMessageField(getSubject().getFullQualifiedId(), null, fieldLocalizer);
      return new RuleFailure(this, triggerField, block, MESSAGE2);
    }
    if(rubriqueNbr == -1 || nbRub.neq(BigDecimal.valueOf(rubriqueNbr))) {
      return new RuleFailure(this, nbRub, block, MESSAGE2);
    }

    return IRule.SUCCESS;
  }
}
