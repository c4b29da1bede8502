/*
 * Rejects an S89.G00.91 block whose alphanumeric field at index 0 matches the pattern of a 1 or a
 * 2 followed by twelve 9s. The constructor registers that field as the subject S89.G00.91.001. run
 * reads the field through a stream of zero or one element, negates the pattern match, and returns
 * a blocking RuleFailure with MESSAGE when the match holds. The failure points at the field, or at
 * a placeholder on the block's first line when the field cannot be read again.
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

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class RuleS89_G00_91_001_CCH_12 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Same value as the literal 627 that getUniqueId returns, so the two must be changed together.
   */
  public static final int ID = 627;

  public static final String MESSAGE =
      "Pour ce salarié, vous avez renseigné un NIR dont les 12 derniers chiffre sont à '9'. Ceci est interdit.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS89_G00_91_001_CCH_12(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S89.G00.91");
    this.subject = modelAccessor.getFieldDescription("S89.G00.91.001");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.91");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return 627;
  }

  public BlockDescription getContext() {
    return context;
  }

  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * Reads field index 0 again so a failure can point at it; a null block, a missing field or a
   * non-alphanumeric field all give null.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageFieldAlphanum s89_G00_91_001 = null;
    Stream<? extends IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s89_G00_91_001Stream =
        ctxtStream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    s89_G00_91_001 = s89_G00_91_001Stream.findFirst().orElse(null);
    return s89_G00_91_001;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    // Turning a possibly null block into a stream of zero or one element avoids a null check
    // before reading the field.
    Stream<? extends IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s89_G00_91_001Stream =
        ctxtStream
            .map(b -> b.getField(0))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    IMessageFieldAlphanum s89_G00_91_001 = s89_G00_91_001Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    // A match means failure: '1999999999999', a 1 followed by twelve 9s, is rejected, while
    // '1999999999998' and '3999999999999' both pass.
    result = BuiltinFunctions.matchesString(s89_G00_91_001, "(1|2)[9]{12}")==false;
    if (result) {
      ruleResult = IRule.SUCCESS;
    } else if (getSubject(context) == null) {
      IMessageField<?> subject =
          (IMessageField<?>) messageElementFactory.createMessageField(
              getSubject().getFullQualifiedId(), null, new SequentialLocalizer(getSubjectBestLineNumber(context)));
      ruleResult = new RuleFailure(this, subject, context, MESSAGE);
    } else {
      ruleResult
          = new RuleFailure(this, getSubject(context), context, MESSAGE);
    }
    return ruleResult;
  }

  public RuleCriticity getCriticity() {
    return ruleCriticity;
  }

  public String getCode() {
    return "S89.G00.91.001/CCH-12";
  }

  /**
   * Always throws UnsupportedOperationException; the field read by run is not listed through this
   * method.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
