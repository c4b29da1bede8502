/*
 * Checks that the alphanumeric field at index 7 of an S89.G00.89 block contains no whitespace, and
 * returns a blocking RuleFailure with MESSAGE when it does. The constructor registers that field
 * as the subject S89.G00.89.008. run reads the field through a stream of zero or one element and
 * lets an absent field pass. A failure points either at the field itself or at a placeholder field
 * placed on the block's first line. All descriptions are resolved once in the constructor and are
 * never reassigned.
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

public class RuleS89_G00_89_008_CSL_12 implements IRuleWithId, StructureConstants {

  private final RuleCriticity ruleCriticity;

  private final BlockDescription context;

  private final FieldDescription subject;

  private final MessageElementFactory messageElementFactory;

  /**
   * Same value as the literal returned by getUniqueId, so the two must be changed together.
   */
  public static final int ID = 625;

  public static final String MESSAGE =
      "Le caractère « espace » est interdit dans la composition du numéro technique temporaire.";

  private final MessageElementDescription deepestAncestor;

  private final StandardAccessor modelAccessor;

  public RuleS89_G00_89_008_CSL_12(StandardAccessor modelAccessor) {
    this.context = modelAccessor.getBlockDescription("S89.G00.89");
    this.subject = modelAccessor.getFieldDescription("S89.G00.89.008");
    this.messageElementFactory = new MessageElementFactory(modelAccessor);
    this.modelAccessor = modelAccessor;
    this.deepestAncestor = modelAccessor.getFieldDescription("S89.G00.89");
    this.ruleCriticity = RuleCriticity.BLOCKING;
  }

  @Override
  public int getUniqueId() {
    return 625;
  }

  public BlockDescription getContext() {
    return context;
  }

  public FieldDescription getSubject() {
    return subject;
  }

  /**
   * Reads the subject again so a failure can point at it; a null block, a missing field or a
   * non-alphanumeric field at index 7 all give null.
   */
  private IMessageFieldAlphanum getSubject(IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageFieldAlphanum s89_G00_89_008 = null;
    Stream<? extends IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s89_G00_89_008Stream =
        ctxtStream
            .map(b -> b.getField(7))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    s89_G00_89_008 = s89_G00_89_008Stream.findFirst().orElse(null);
    return s89_G00_89_008;
  }

  private int getSubjectBestLineNumber(IMessageBlock context) {
    return context.getFirstLine();
  }

  @Override
  public IRuleResult run(final IMessageBlock context) {
    final IMessageBlock ctxt = context;
    IMessageBlock root = ctxt;
    // A null block becomes an empty stream, so the map/filter chain ends in a null field instead
    // of throwing.
    Stream<? extends IMessageBlock> ctxtStream = ctxt == null ? Stream.empty() : Stream.of(ctxt);
    Stream<IMessageFieldAlphanum> s89_G00_89_008Stream =
        ctxtStream
            .map(b -> b.getField(7))
            .filter(IMessageFieldAlphanum.class::isInstance)
            .map(IMessageFieldAlphanum.class::cast)
            .filter(Objects::nonNull);
    IMessageFieldAlphanum s89_G00_89_008 = s89_G00_89_008Stream.findFirst().orElse(null);
    IRuleResult ruleResult = null;
    Boolean result = false;
    boolean withoutSpace;
    // The pattern describes a whole value made only of non-whitespace characters, so 'AB12' fits
    // it and 'AB 12' does not; an empty value fits too.
    if (BuiltinFunctions.isPresent(s89_G00_89_008)) {
      withoutSpace = BuiltinFunctions.matchesString(s89_G00_89_008, "[^\\s]*");
    } else {
      // an absent field passes the check
      withoutSpace = true;
    }
    result = withoutSpace;
    // If the field cannot be read again, a placeholder is built from the subject's qualified id
    // with a null value, so the failure still carries the block's first line as its location.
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
    return "S89.G00.89.008/CSL-12";
  }

  /**
   * Always throws UnsupportedOperationException; the fields read by the check are not listed
   * through this method.
   */
  public List<FieldDescription> getUsedData() {
    throw new UnsupportedOperationException("shouldn't be used");
  }

  public MessageElementDescription getDeepestAncestor() {
    return deepestAncestor;
  }
}
